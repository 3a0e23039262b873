/*
 * Holds one imaging channel's settings in a protocol: filter names, label, image mode, exposure, Z
 * stack, aperture, laser power and related flags. Its setters just store and record no change
 * codes in the owner. Several getters reach outside the object. The index comes from the owning
 * protocol's list, the exposure limits from the shared BoxerConfigEngine settings, the excitation
 * wavelength from the scanner's filter wheel, and the mode checks from ImageModeConfig. clone
 * makes a shallow copy that keeps the same owner.
 */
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
    /**
     * Null and empty both mean no label to getLabel(true) and to wavelengthPairAsStrings1.
     */
    private String m_Label = "";
    private String m_ExFilterName = "";
    private String m_EmFilterName = "";
    /**
     * getNumZ_steps(true) reports a single plane only for this exact string.
     */
    private String m_ImageModeName = "2D";
    /**
     * Not clipped until validateExposure() is called.
     */
    private double m_Exposure_sec = 0.1;
    private double m_FocusOffset_um = 0;
    private int m_Aperture_rows = 0;
    private int m_FramesToAvg = 1;
    /**
     * The setter keeps this at 1 or more.
     */
    private int m_NumZ_steps = 1;
    private double m_DOF_Factor = 1.0;
    /**
     * Fallback returned by getIndex only when there is no owner or the owner gives a negative
     * position.
     */
    private int m_Index = 0;
    private boolean m_User_defined = false;
    /**
     * Zero means not stored; getExFilterWavelength_nm then looks the filter up on the scanner.
     */
    private float m_ExFilterWavelength_nm = 0;
    private float m_EmFilterWavelength_nm = 0;
    /**
     * Starts as the first entry of TargetType.TARGET_TYPES.
     */
    private String m_TargetType = TargetType.getDefaultTargetType();
    private boolean m_OpenAperture = true;
    private boolean m_EdgeConfocalMode = false;
    /**
     * Stored as given by the setter, with no clamp to 0..100.
     */
    private int m_Laser_power_pct = 50;
    private Polychroic m_Wave_polychroic = null;
    private double m_HwafOffset_um = 0;
    private boolean m_Show = true;
    private Object m_Visuals = null;
    private double m_Z_step_um = 0.5;
    private int m_Z_start_index = 0;

    public Wavelength(AcquisitionProtocol protocol)
    {
        super(protocol);
    }

    /**
     * @return a new channel, belonging to no protocol yet, with the default filters.
     */
    public static Wavelength getDefaultWavelength()
    {
        // Built with no owner, so getIndex falls back to m_Index and allowsEdgeConfocalMode uses
        // the current protocol.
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
            // Object.clone copies every field shallowly, so the copy shares the owning protocol,
            // the Polychroic and the visuals object with the original.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Turned into an unchecked error so callers of clone need not catch a checked
            // exception.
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
        // Example: with label "" and name "DAPI", getLabel(true) gives "DAPI" and getLabel(false)
        // gives "". A null label with false returns null.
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
        // Same as the boolean overload with the label included.
        return wavelengthPairAsStrings1(true);
    }

    public String wavelengthPairAsStrings1(boolean withLabel)
    {
        String pair = m_ExFilterName + " - " + m_EmFilterName;
        // Example: filters DAPI and DAPI with label "Nuclei" give "DAPI - DAPI (Nuclei)"; with no
        // label, or with withLabel false, the result is "DAPI - DAPI".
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
        // The owner's answer is used when it is 0 or more. With no owner, or with a negative
        // answer, the stored m_Index is returned instead.
        int index = (m_Protocol != null) ? m_Protocol.getWavelengthIndex(this) : -1;
        return (index >= 0) ? index : m_Index;
    }

    /**
     * @param index the channel's position, kept for a channel that is not in its protocol's list.
     */
    public void setIndex(int index)
    {
        m_Index = index;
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
        // Stored unchecked; call validateExposure() to clip it.
        m_Exposure_sec = exposure_sec;
    }

    /**
     * @return the exposure clipped to the limits of the settings; the lower limit may depend on
     *         the excitation filter.
     */
    public double validateExposure(double exposure_sec)
    {
        // The settings are fetched on each call, so the limits follow the configuration in force
        // at that moment.
        BoxerApplicationConfigInfo settings = BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo();
        // The value is capped at the maximum first and then raised to the filter's minimum. With
        // limits 0.001 to 10 s, 20 becomes 10, 0.0001 becomes 0.001 and 0.5 stays. If the minimum
        // exceeds the maximum, the minimum wins.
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
        // Example: mode "2D" with 5 stored steps gives 1 when imagedPlanes is true and 5 when it
        // is false; any other mode always gives the stored count.
        return (imagedPlanes && "2D".equals(m_ImageModeName)) ? 1 : m_NumZ_steps;
    }

    /**
     * @param numZ_steps the number of Z steps the channel is acquired in, at least 1.
     */
    public void setNumZ_steps(int numZ_steps)
    {
        // Zero or negative counts become 1.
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
        // A stored positive wavelength wins. Otherwise the excitation wheel is searched by filter
        // name on every call, and the result is not stored.
        if (m_ExFilterWavelength_nm > 0)
        {
            return m_ExFilterWavelength_nm;
        }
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
        // The maximum intensity projection is excluded here but included by is3DorProjection.
        return ImageModeConfig.isMatchingAndValid(getImageModeName(), ImageModeConfig.IMAGE_TYPE_3D)
            || ImageModeConfig.isMatchingAndValid(getImageModeName(), ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION);
    }

    public void setExFilterWavelength_nm(float exFilterWavelength_nm)
    {
        m_ExFilterWavelength_nm = exFilterWavelength_nm;
    }

    public float getEmFilterWavelength_nm()
    {
        return m_EmFilterWavelength_nm;
    }

    public void setEmFilterWavelength_nm(float emFilterWavelength_nm)
    {
        m_EmFilterWavelength_nm = emFilterWavelength_nm;
    }

    /**
     * @return the label shown in the channel's name field: the user's label, empty when none.
     */
    public String getLabel_Em()
    {
        // Never null, unlike getLabel(false).
        return (m_Label != null) ? m_Label : "";
    }

    /**
     * @return true when the channel was configured from a wavelength of the wavelength manager
     *         and its filters were not changed since.
     */
    public boolean isUser_defined()
    {
        return m_User_defined;
    }

    public void setUser_defined(boolean user_defined)
    {
        m_User_defined = user_defined;
    }

    public String getTargetType()
    {
        return m_TargetType;
    }

    public void setTargetType(String targetType)
    {
        m_TargetType = targetType;
    }

    /**
     * @return true when the confocal aperture is fully open, as for a wide-field image.
     */
    public boolean getOpenAperture()
    {
        return m_OpenAperture;
    }

    public void setOpenAperture(boolean openAperture)
    {
        m_OpenAperture = openAperture;
    }

    public void setAperture_rows(int aperture_rows)
    {
        m_Aperture_rows = aperture_rows;
    }

    public boolean getEdgeConfocalMode()
    {
        return m_EdgeConfocalMode;
    }

    public void setEdgeConfocalMode(boolean edgeConfocalMode)
    {
        m_EdgeConfocalMode = edgeConfocalMode;
    }

    /**
     * @return true when the protocol's lens allows edge confocal imaging (the current protocol's
     *         for a channel of none) and the channel is not brightfield.
     */
    public boolean allowsEdgeConfocalMode()
    {
        // A channel with no owner uses the current protocol's lens; when neither protocol exists,
        // edge confocal mode is not allowed.
        AcquisitionProtocol protocol = (m_Protocol != null) ? m_Protocol : ProtocolConfig.getCurrentProtocol();
        // Brightfield is recognised only by an exact match of the excitation filter name.
        return protocol != null && protocol.getObjectiveLensInfo() != null && protocol.getObjectiveLensInfo().allowsConfocalEdgeMode()
            && !"Brightfield".equals(m_ExFilterName);
    }

    /**
     * @return the illumination laser power, in percent.
     */
    public int getLaser_power_pct()
    {
        return m_Laser_power_pct;
    }

    public void setLaser_power_pct(int laser_power_pct)
    {
        m_Laser_power_pct = laser_power_pct;
    }

    /**
     * @return the polychroic mirror of the channel, or null for the protocol's.
     */
    public Polychroic getWave_polychroic()
    {
        return m_Wave_polychroic;
    }

    public void setWave_polychroic(Polychroic wave_polychroic)
    {
        m_Wave_polychroic = wave_polychroic;
    }

    public void setHwafOffset_um(double hwafOffset_um)
    {
        m_HwafOffset_um = hwafOffset_um;
    }

    public void setShow(boolean show)
    {
        m_Show = show;
    }

    public void setVisuals(Object visuals)
    {
        m_Visuals = visuals;
    }

    /**
     * Clips the channel's exposure to the limits of the settings.
     */
    public void validateExposure()
    {
        // Clips using the excitation filter set at the time of the call, so when both change, set
        // the filter first.
        m_Exposure_sec = validateExposure(m_Exposure_sec);
    }

    /**
     * @return the number of Z steps the channel is acquired in.
     */
    public int getNumZ_steps()
    {
        // The raw stored count, the same value as getNumZ_steps(false).
        return m_NumZ_steps;
    }

    public void setFramesToAvg(int framesToAvg)
    {
        m_FramesToAvg = framesToAvg;
    }

    public void setDOF_Factor(double dof_Factor)
    {
        m_DOF_Factor = dof_Factor;
    }

    /**
     * @return the distance between the Z sections, in micrometres.
     */
    public double getZ_step_um()
    {
        return m_Z_step_um;
    }

    public void setZ_step_um(double z_step_um)
    {
        m_Z_step_um = z_step_um;
    }

    /**
     * @return the index of the section at the focus plane; the stack starts that many sections
     *         below it.
     */
    public int getZ_start_index()
    {
        return m_Z_start_index;
    }

    public void setZ_start_index(int z_start_index)
    {
        m_Z_start_index = z_start_index;
    }

    /**
     * @return true for the modes that image a Z stack: 3D, 3D deconvolution and the maximum
     *         intensity projection.
     */
    public boolean is3DorProjection()
    {
        // Adds the maximum intensity projection to the modes is3D accepts.
        return ImageModeConfig.isMatchingAndValid(m_ImageModeName, ImageModeConfig.IMAGE_TYPE_3D)
            || ImageModeConfig.isMatchingAndValid(m_ImageModeName, ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION)
            || ImageModeConfig.isMatchingAndValid(m_ImageModeName, ImageModeConfig.IMAGE_TYPE_MAX_INTENSITY);
    }

    /**
     * @return true when the product offers the mode and the channel's excitation suits it: the
     *         transmitted-light modes (DIC, phase contrast, flat phase) image in brightfield, the
     *         others with a fluorescence filter.
     */
    public static boolean isImagingModeValid(String modeName, Wavelength wavelength)
    {
        // A null or unknown mode name is rejected before any type check.
        if (modeName == null || !ImageModeConfig.getImageModeNames().contains(modeName))
        {
            return false;
        }
        // True for the DIC, phase contrast and flat phase modes.
        boolean transmitted = ImageModeConfig.isMatchingAndValid(modeName, ImageModeConfig.IMAGE_TYPE_DIC)
            || ImageModeConfig.isMatchingAndValid(modeName, ImageModeConfig.IMAGE_TYPE_PHASE_CONTRAST)
            || ImageModeConfig.isMatchingAndValid(modeName, ImageModeConfig.IMAGE_TYPE_FLAT_PHASE);
        // With a null channel, a known mode is enough. Otherwise transmitted modes need a
        // Brightfield excitation filter and the other modes need any other filter, so DIC on a
        // DAPI channel gives false and DIC on Brightfield gives true.
        return wavelength == null || transmitted == "Brightfield".equals(wavelength.getExFilterName());
    }
}
