/*
 * Holds one channel's imaging settings. Filters and exposure are fixed by the constructor; the
 * rest have setters and start at defaults: channel -1, one frame, DOF factor 1.0, zero Z offset,
 * zero laser power, zero aperture rows, and edge mode off. Every field is a primitive or an
 * immutable String, so clone gives a copy that can be changed without affecting the original.
 */
package com.api.icsconnector.data;

/**
 * What the instrument needs to image one channel: filters, exposure and, for confocal
 * instruments, laser power and aperture.
 */
public class ChannelSetupInfo implements Cloneable
{
    private String m_EmFilterName;
    private String m_ExFilterName;
    private double m_Exposure_sec;
    /**
     * ICSController adds this to the focus position before clipping when it takes a snapshot.
     */
    private double m_ZOffset;
    private double m_LaserPower_frac;
    private int m_ApertureRows;
    private boolean m_EdgeConfocalMode;
    private int m_ChannelIndex = -1;
    private int m_FramesToAvg = 1;
    private double m_DOF_Factor = 1.0;

    public ChannelSetupInfo(String emFilterName, String exFilterName, double exposure_sec)
    {
        m_EmFilterName = emFilterName;
        m_ExFilterName = exFilterName;
        m_Exposure_sec = exposure_sec;
    }

    @Override
    public ChannelSetupInfo clone()
    {
        try
        {
            // This cannot fail, because the class is Cloneable; the catch only satisfies the
            // checked exception.
            return (ChannelSetupInfo) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e.toString());
        }
    }

    public String getExFilterName()
    {
        return m_ExFilterName;
    }

    public String getEmFilterName()
    {
        return m_EmFilterName;
    }

    public double getExposure_sec()
    {
        return m_Exposure_sec;
    }

    /**
     * @return the protocol channel the image is of, or -1.
     */
    public int getChannelIndex()
    {
        return m_ChannelIndex;
    }

    public void setChannelIndex(int channelIndex)
    {
        m_ChannelIndex = channelIndex;
    }

    public int getFramesToAvg()
    {
        return m_FramesToAvg;
    }

    public void setFramesToAvg(int framesToAvg)
    {
        m_FramesToAvg = framesToAvg;
    }

    public double getDOF_Factor()
    {
        return m_DOF_Factor;
    }

    public void setDOF_Factor(double dof_Factor)
    {
        m_DOF_Factor = dof_Factor;
    }

    public double getZOffset()
    {
        return m_ZOffset;
    }

    public void setZOffset(double zOffset)
    {
        m_ZOffset = zOffset;
    }

    public double getLaserPower_frac()
    {
        return m_LaserPower_frac;
    }

    public void setLaserPower_frac(double laserPower_frac)
    {
        m_LaserPower_frac = laserPower_frac;
    }

    public int getApertureRows()
    {
        return m_ApertureRows;
    }

    public void setApertureRows(int apertureRows)
    {
        m_ApertureRows = apertureRows;
    }

    public boolean getEdgeConfocalMode()
    {
        return m_EdgeConfocalMode;
    }

    public void setEdgeConfocalMode(boolean edgeConfocalMode)
    {
        m_EdgeConfocalMode = edgeConfocalMode;
    }
}
