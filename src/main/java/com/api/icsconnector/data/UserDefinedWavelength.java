/*
 * Stores a named pair of filters with optional imaging settings. The name and filters are fixed at
 * construction, while the polychroic, laser power, confocal flag and slit rows start at null, 50,
 * false and 0 and can be changed.
 */
package com.api.icsconnector.data;

/**
 * A named wavelength of the wavelength manager: the excitation and emission filters a channel of
 * that name uses.
 */
public class UserDefinedWavelength
{
    private String m_Name;
    private String m_ExFilterName;
    private String m_EmFilterName;
    private String m_SelectedPolychroic = null;
    private int m_LaserPower_pct = 50;
    private boolean m_IsConfocal = false;
    /**
     * Zero rows until set; the value is stored whether or not isConfocal is true.
     */
    private int m_SlitRows = 0;

    public UserDefinedWavelength(String name, String exFilterName, String emFilterName)
    {
        m_Name = name;
        m_ExFilterName = exFilterName;
        m_EmFilterName = emFilterName;
    }

    public String getName()
    {
        return m_Name;
    }

    public String getExFilterName()
    {
        return m_ExFilterName;
    }

    public String getEmFilterName()
    {
        return m_EmFilterName;
    }

    /**
     * @return the name of the polychroic mirror the wavelength images through, or null for the
     *         protocol's.
     */
    public String getSelectedPolychroic()
    {
        return m_SelectedPolychroic;
    }

    public void setSelectedPolychroic(String selectedPolychroic)
    {
        m_SelectedPolychroic = selectedPolychroic;
    }

    /**
     * @return the illumination laser power of confocal products, in percent.
     */
    public int getLaserPower_pct()
    {
        return m_LaserPower_pct;
    }

    public void setLaserPower_pct(int laserPower_pct)
    {
        // Stored as given, with no check that it lies between 0 and 100.
        m_LaserPower_pct = laserPower_pct;
    }

    /**
     * @return true when the wavelength images through a closed confocal aperture of getSlitRows
     *         rows, false for an open aperture.
     */
    public boolean isConfocal()
    {
        return m_IsConfocal;
    }

    public void setConfocal(boolean isConfocal)
    {
        m_IsConfocal = isConfocal;
    }

    /**
     * @return the confocal aperture, in sensor rows.
     */
    public int getSlitRows()
    {
        return m_SlitRows;
    }

    public void setSlitRows(int slitRows)
    {
        m_SlitRows = slitRows;
    }
}
