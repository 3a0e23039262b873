package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.icsconnector.hardware.ICFilter;
import com.api.icsconnector.hardware.ICScanner;

/**
 * A channel of an acquisition protocol: its name, filters, image mode, exposure and focus offset.
 */
@SuppressWarnings("serial")
public class Wavelength extends ProtocolMember implements IProtocolParameter
{
    private String m_Name = "";
    private String m_Label = "";
    private String m_ExFilterName = "";
    private String m_EmFilterName = "";
    private String m_ImageModeName = "2D";
    private double m_Exposure_sec = 0.1;
    private double m_FocusOffset_um = 0;
    private int m_Aperture_rows = 0;
    private int m_FramesToAvg = 1;
    private int m_NumZ_steps = 1;
    private double m_DOF_Factor = 1.0;

    public Wavelength(AcquisitionProtocol protocol)
    {
        super(protocol);
    }

    /**
     * @return a new channel, belonging to no protocol yet, with the default filters.
     */
    public static Wavelength getDefaultWavelength()
    {
        Wavelength wavelength = new Wavelength(null);
        wavelength.m_Name = "DAPI";
        wavelength.m_ExFilterName = "DAPI";
        wavelength.m_EmFilterName = "DAPI";
        return wavelength;
    }

    @Override
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e.toString());
        }
    }

    public String getName()
    {
        return m_Name;
    }

    public void setName(String name)
    {
        m_Name = name;
    }

    /**
     * @param nameWhenEmpty true to get the channel's name when it has no label.
     * @return the label the user gave the channel, such as "Nuclei"; empty when none.
     */
    public String getLabel(boolean nameWhenEmpty)
    {
        return (nameWhenEmpty && (m_Label == null || m_Label.isEmpty())) ? m_Name : m_Label;
    }

    /**
     * @param label the label the user gives the channel; empty for none.
     */
    public void setLabel(String label)
    {
        m_Label = label;
    }

    /**
     * @param withLabel true to add the label, when there is one, in brackets.
     * @return the excitation and emission filter names, such as "DAPI - DAPI"; no slash, which
     *         the HTML of Swing labels would take for a line break.
     */
    /**
     * @return the filter pair, with the channel's label when it has one
     */
    public String wavelengthPairAsStrings1()
    {
        return wavelengthPairAsStrings1(true);
    }

    public String wavelengthPairAsStrings1(boolean withLabel)
    {
        String pair = m_ExFilterName + " - " + m_EmFilterName;
        return (withLabel && m_Label != null && !m_Label.isEmpty()) ? pair + " (" + m_Label + ")" : pair;
    }

    public String getExFilterName()
    {
        return m_ExFilterName;
    }

    public void setExFilterName(String exFilterName)
    {
        m_ExFilterName = exFilterName;
    }

    public String getEmFilterName()
    {
        return m_EmFilterName;
    }

    public void setEmFilterName(String emFilterName)
    {
        m_EmFilterName = emFilterName;
    }

    /**
     * @return the channel's position in its protocol, or -1.
     */
    public int getIndex()
    {
        return (m_Protocol != null) ? m_Protocol.getWavelengthIndex(this) : -1;
    }

    public String getImageModeName()
    {
        return m_ImageModeName;
    }

    public void setImageModeName(String imageModeName)
    {
        m_ImageModeName = imageModeName;
    }

    public double getExposure_sec()
    {
        return m_Exposure_sec;
    }

    public void setExposure_sec(double exposure_sec)
    {
        m_Exposure_sec = exposure_sec;
    }

    /**
     * @return the exposure clipped to the limits of the settings; the lower limit may depend on
     *         the excitation filter.
     */
    public double validateExposure(double exposure_sec)
    {
        BoxerApplicationConfigInfo settings = BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo();
        return Math.max(settings.getMinExposureTime_secs(m_ExFilterName), Math.min(settings.getMaxExposureTime_secs(), exposure_sec));
    }

    public double getFocusOffset_um()
    {
        return m_FocusOffset_um;
    }

    public void setFocusOffset_um(double focusOffset_um)
    {
        m_FocusOffset_um = focusOffset_um;
    }

    /**
     * @return how many frames each image averages.
     */
    public int getFramesToAvg()
    {
        return m_FramesToAvg;
    }

    /**
     * @param imagedPlanes true for the z-sections the channel's images keep: 1 for a 2D channel.
     * @return the number of Z steps the channel is acquired in, at least 1.
     */
    public int getNumZ_steps(boolean imagedPlanes)
    {
        return (imagedPlanes && "2D".equals(m_ImageModeName)) ? 1 : m_NumZ_steps;
    }

    /**
     * @param numZ_steps the number of Z steps the channel is acquired in, at least 1.
     */
    public void setNumZ_steps(int numZ_steps)
    {
        m_NumZ_steps = Math.max(1, numZ_steps);
    }

    /**
     * @return the factor of the depth of field that spaces the Z sections.
     */
    public double getDOF_Factor()
    {
        return m_DOF_Factor;
    }

    /**
     * @return the confocal aperture, in open sensor rows.
     */
    public int getAperture_rows()
    {
        return m_Aperture_rows;
    }

    /**
     * @return the wavelength of the excitation filter on the instrument, or 0 when it has none of
     *         that name.
     */
    public float getExFilterWavelength_nm()
    {
        ICFilter filter = ICScanner.getSharedInstance().getFilterSet().getExFilterWheel().getFilterByName(m_ExFilterName);
        return (filter != null) ? filter.getWaveLength_nm() : 0;
    }

    /**
     * @return the excitation and emission filter names, such as "DAPI - DAPI", without the label
     */
    public String wavelengthPairAsStrings()
    {
        return wavelengthPairAsStrings1(false);
    }

    /**
     * @return true for the modes that image a volume: 3D and 3D deconvolution
     */
    public boolean is3D()
    {
        return ImageModeConfig.isMatchingAndValid(getImageModeName(), ImageModeConfig.IMAGE_TYPE_3D)
            || ImageModeConfig.isMatchingAndValid(getImageModeName(), ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION);
    }
}
