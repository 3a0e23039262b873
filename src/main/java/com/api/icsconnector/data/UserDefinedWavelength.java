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
}
