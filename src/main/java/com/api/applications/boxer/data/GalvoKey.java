/*
 * Builds the string keys, in the form lensId.filterIndex, under which galvo coordinates are
 * stored, and picks the key to use for each acquisition channel. An instance pairs a lens id with
 * an excitation filter wheel index. The index is either given directly or looked up by filter name
 * on the shared scanner's filter set, where "RGB" stands for the blue filter ("488" on BlueFin
 * systems). getGalvoIds checks each channel against a caller-supplied map of such keys through a
 * fallback chain, and getEmFilter maps an excitation filter name to an emission filter name.
 */
package com.api.applications.boxer.data;

import com.api.applications.boxer.events.EventNotifier;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.hardware.ICFilterSet;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class GalvoKey
{
    private int     m_LensId;
    /**
     * Position on the excitation filter wheel, not a wavelength in nanometres.
     */
    private int     m_WvIndex;
    /**
     * Stays null when the instance is built from a numeric index, so getColorPossiblyRGB then
     * falls back to the wheel's filter name.
     */
    private String  m_ColorPossiblyRGB  = null;

    /**
     * lensId must be a decimal integer string; Integer.valueOf throws NumberFormatException
     * otherwise.
     */
    public GalvoKey(String lensId, String color)
    {
        this(Integer.valueOf(lensId), color);
    }

    /**
     * color must be non-null, because color.equals is called on it.
     */
    public GalvoKey(int lensId, String color)
    {
        m_ColorPossiblyRGB = color;
    	m_LensId = lensId;
        ICFilterSet filterSet = ICScanner.getSharedInstance().getFilterSet();
        String usingColor = "Blue";
        if (BaseApplication.isBlueFin())
        {
        	usingColor = "488";
        }
        // The index is stored exactly as the wheel returns it; getGalvoIds treats a negative
        // lookup result as a name that was not found.
        m_WvIndex = filterSet.getExFilterWheel().getFilterIndexByName((color.equals("RGB"))?usingColor:color);
    }

    public GalvoKey(int lensId, int wvIndex)
    {
        m_LensId = lensId;
        m_WvIndex = wvIndex;
    }

    public int getLensId() { return m_LensId; }

    public int getWvIndex() { return m_WvIndex; }

    /**
     * Returns the name given at construction, which may be the literal "RGB", rather than the
     * resolved filter name.
     */
    public String getColorPossiblyRGB()
    {
        if (m_ColorPossiblyRGB == null)
        {
            return this.getExName();
        }

        return m_ColorPossiblyRGB;
    }

    public String getExName()
    {
        String filterName;

        filterName = ICScanner.getSharedInstance().getFilterSet().getExFilterWheel().getFilterAt(m_WvIndex).getFilterName();

        return filterName;
    }
    
    /**
     * Lens 3 with wheel index 2 gives "3.2"; getGalvoIds looks up exactly this string in its map.
     */
    public String toString() { return String.valueOf(m_LensId) + "." + m_WvIndex; }

    /**
     * Names not listed keep the default "Blue". When currentModel contains the given digit string,
     * only the colour names are mapped and UV maps to FITC instead of DAPI. Otherwise the colour
     * names and the numeric laser names are both mapped, for example "561" gives "Orange".
     */
    public static String getEmFilter(int wvIndex, String currentModel)
    {
        String emFilterName;
        String excitationFilterName = ICScanner.getSharedInstance().getFilterSet().getExFilterWheel().getFilterAt(wvIndex).getFilterName();
        
        
        emFilterName = "Blue";
        if(currentModel!=null&&currentModel.contains("29003369")){
        	if(excitationFilterName.equals("UV")){emFilterName = "FITC";}
            else if(excitationFilterName.equals("Blue")){emFilterName = "FITC";}
            else if(excitationFilterName.equals("Green")){emFilterName = "dsRed";}
            else if(excitationFilterName.equals("Red")){emFilterName = "Cy5";}
        }
        else{
        	if(excitationFilterName.equals("UV")){emFilterName = "DAPI";}
            else if(excitationFilterName.equals("Blue")){emFilterName = "FITC";}
            else if(excitationFilterName.equals("Green")){emFilterName = "dsRed";}
            else if(excitationFilterName.equals("Red")){emFilterName = "Cy5";}

            else if(excitationFilterName.equals("405")){emFilterName = "Blue";}
            else if(excitationFilterName.equals("488")){emFilterName = "Green";}
            else if(excitationFilterName.equals("561")){emFilterName = "Orange";}
            else if(excitationFilterName.equals("562")){emFilterName = "Orange";}
            else if(excitationFilterName.equals("642")){emFilterName = "FarRed";}
        }
        return emFilterName;
    }

    /**
     * Returns one key per channel, in channel order. For each channel it tries the exact
     * lens/filter key, then any primary colour on the same lens, then the first 10X lens, and
     * finally the literal "0 0".
     */
    public static List<String> getGalvoIds(HashMap<String, GalvoCoords> map, int lensId, Vector<ChannelSetupInfo> channels)
    {
        ArrayList<String> ret = new ArrayList<String> ();
        int filterIndex, tenXLensId;
        boolean flag;

        try
        {
            ICFilterSet filterSet = ICScanner.getSharedInstance().getFilterSet();

            for (ChannelSetupInfo channel : channels)
            {
                filterIndex = filterSet.getExFilterWheel().getFilterIndexByName(channel.getExFilterName());

                // A filter name the wheel does not know still adds an entry, so the result stays
                // aligned with the channels.
                if (filterIndex < 0)
                {
                    String msg;

                    msg = String.format("Wavelength %s not found. Using default Galvo ID.", channel.getExFilterName());

                    EventNotifier.notifyMainFrameRequest(2, msg, null);

                    Debug.warn(msg);
                    ret.add("0 0");
                    continue;
                }

                GalvoKey gKey = new GalvoKey(lensId, filterIndex);

                if (map.containsKey(gKey.toString()))
                {
                    ret.add(gKey.toString());
                    continue;
                }

                // try the color possibly RGB
                flag = false;
                // Tried in order; the first colour whose key is in the map wins. For example, if
                // "2.0" is missing but "2.1" (Green) is present, "2.1" is used.
                String[] possibilities = {"Blue", "Green", "Red", "UV"}; 
                if (BaseApplication.isBlueFin())
                {
                	possibilities = new String[] {"488", "561", "642", "405"}; 
                }
                for (String s : possibilities)
                {
                    GalvoKey galvoKey = (new GalvoKey(lensId, s));

                    if (map.containsKey(galvoKey.toString()))
                    {
                        ret.add(galvoKey.toString());
                        flag = true;
                        break;
                    }
                }

                if (flag)
                {
                    continue;
                }

                // try a 10X lens
                tenXLensId = -1;
                for (ICLen lens : ICScanner.getSharedInstance().getICLenList().getLensList())
                {
                    // Magnification is a float, so it is compared within 1e-4 of 10 rather than
                    // with ==.
                    if (Math.abs(lens.getMagnification() - 10.0f) < 0.0001f)
                    {
                        tenXLensId = lens.getId();
                        break;
                    }
                }

                if (tenXLensId == -1)
                {
                    Debug.warn("No 10X lens found. Using default key.");
                    ret.add("0 0");
                    continue;
                }

                gKey = new GalvoKey(tenXLensId, filterIndex);

                // On the 10X lens the channel's own filter index is reused only if that filter is
                // named UV or 405.
                if (gKey.getExName().equals("UV") && map.containsKey(gKey.toString()))
                {
                    ret.add(gKey.toString());
                    continue;
                }

                gKey = new GalvoKey(tenXLensId, filterIndex);

                if (gKey.getExName().equals("405") && map.containsKey(gKey.toString()))
                {
                    ret.add(gKey.toString());
                    continue;
                }

                // Last lens-based fallback: the blue filter, or 488 on BlueFin, on the 10X lens.
                String usingColor = "Blue";
                if (BaseApplication.isBlueFin())
                {
                	usingColor = "488";
                }
                gKey = new GalvoKey(tenXLensId, usingColor);

                if (map.containsKey(gKey.toString()))
                {
                    ret.add(gKey.toString());
                    continue;
                }

                ret.add("0 0");
            }

        }
        catch (Exception e)
        {
            // An exception ends the loop early, so ret can hold fewer keys than there are
            // channels; the size check below reports that.
            e.printStackTrace();
        }

        Debug.info(String.format("Generated %d galvo ids", ret.size()));

        if (ret.size() != channels.size())
        {
            Debug.warn(String.format("Number of Galvo IDS (%d) != Number of Channels (%d)",
                    ret.size(), channels.size()));
            for (String s : ret)
            {
                Debug.warn("Galvo ID = " + s);
            }
        }

        return ret;
    }
}
