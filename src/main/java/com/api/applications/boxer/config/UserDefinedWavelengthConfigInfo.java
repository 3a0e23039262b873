/*
 * Collects wavelength definitions from two XML files into one list, the application file and then
 * the user file when called in that order. Lookups scan the whole list and keep the last match, so
 * that load order is what lets a user entry override an application entry of the same name.
 * clearUserDefinedWavelengthList must run before reloading, or entries pile up as duplicates.
 */
package com.api.applications.boxer.config;

import com.api.framework.util.Debug;
import com.api.icsconnector.data.UserDefinedWavelength;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The wavelengths of the wavelength manager: those the application defines and those the user
 * added. Each file holds wavelength elements with the attributes name, excitation and emission,
 * and optionally polychroic (a mirror name), laserPower (percent) and slitRows (the rows of a
 * closed confocal aperture; without it the aperture is open).
 */
public class UserDefinedWavelengthConfigInfo
{
    /**
     * Holds every parsed entry in load order, including duplicates of a name.
     */
    private List<UserDefinedWavelength> m_Wavelengths = new ArrayList<>();

    public void clearUserDefinedWavelengthList()
    {
        m_Wavelengths.clear();
    }

    /**
     * Adds the wavelengths of the application's wavelength manager file.
     */
    public void loadApplicationDefinedWavelengths()
    {
        _load(PreferenceConfigInfo.getSharedInstance().getApplicationWavelengthManagerFilePath());
    }

    /**
     * Adds the wavelengths of the user's wavelength manager file.
     */
    public void loadUserDefinedWavelengths()
    {
        _load(PreferenceConfigInfo.getSharedInstance().getUserWavelengthManagerFilePath());
    }

    /**
     * @return the wavelength of the given name, the user's before the application's, or null.
     */
    public UserDefinedWavelength getUserDefinedWavelengthByName(String name)
    {
        // The loop does not stop at the first match, so the last one loaded wins.
        UserDefinedWavelength found = null;
        for (UserDefinedWavelength wavelength : m_Wavelengths)
        {
            if (wavelength.getName().equals(name))
            {
                found = wavelength;
            }
        }
        return found;
    }

    /**
     * @return the wavelengths by name, in the order first listed; the user's wavelength of a name
     *         replaces the application's.
     */
    public List<UserDefinedWavelength> getUserDefinedWavelengthList()
    {
        List<UserDefinedWavelength> list = new ArrayList<>();
        for (UserDefinedWavelength wavelength : m_Wavelengths)
        {
            UserDefinedWavelength named = getUserDefinedWavelengthByName(wavelength.getName());
            // named is the same object for every entry of one name, so the contains check keeps
            // each name once, at the place it first appears. For example, application A and B
            // followed by user A give [user A, B].
            if (!list.contains(named))
            {
                list.add(named);
            }
        }
        return list;
    }

    private void _load(String path)
    {
        File file = new File(path);
        // A missing path, or one naming a folder, adds nothing and logs nothing.
        if (!file.isFile())
        {
            return;
        }
        try
        {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("wavelength");
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Element element = (Element) nodes.item(i);
                // DOM getAttribute returns an empty string for an absent attribute, so name,
                // excitation and emission may be empty rather than null.
                UserDefinedWavelength wavelength = new UserDefinedWavelength(element.getAttribute("name"), element.getAttribute("excitation"),
                    element.getAttribute("emission"));
                if (element.hasAttribute("polychroic"))
                {
                    wavelength.setSelectedPolychroic(element.getAttribute("polychroic"));
                }
                if (element.hasAttribute("laserPower"))
                {
                    wavelength.setLaserPower_pct(Integer.parseInt(element.getAttribute("laserPower")));
                }
                if (element.hasAttribute("slitRows"))
                {
                    // A slitRows attribute marks the wavelength confocal; without it setConfocal
                    // is never called.
                    wavelength.setConfocal(true);
                    wavelength.setSlitRows(Integer.parseInt(element.getAttribute("slitRows")));
                }
                m_Wavelengths.add(wavelength);
            }
        }
        catch (Exception e)
        {
            // Any failure, including a bad number in laserPower or slitRows, stops reading at that
            // element. Entries added before it stay in the list.
            Debug.warn(this, "Cannot read the wavelengths of " + path, e);
        }
    }
}
