package com.api.applications.boxer.data.protocoldesign;

/**
 * A channel of an acquisition protocol: its name and its excitation and emission filters.
 */
@SuppressWarnings("serial")
public class Wavelength extends ProtocolMember implements IProtocolParameter
{
    private String m_Name = "";
    private String m_ExFilterName = "";
    private String m_EmFilterName = "";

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
}
