/*
 * Names a polychroic mirror with an optional description; both are set only in the constructor.
 * ProtocolConfig saves only the name and rebuilds the mirror with a null description on loading.
 */
package com.api.applications.boxer.data.protocoldesign;

/**
 * The polychroic mirror a channel images through, by name.
 */
@SuppressWarnings("serial")
public class Polychroic extends ProtocolMember
{
    private String m_Name;
    private String m_Description;

    /**
     * @param name the mirror's name on the instrument.
     * @param description what the mirror is chosen for, or null.
     */
    public Polychroic(AcquisitionProtocol protocol, String name, String description)
    {
        super(protocol);
        m_Name = name;
        m_Description = description;
    }

    public String getName()
    {
        return m_Name;
    }

    public String getDescription()
    {
        return m_Description;
    }
}
