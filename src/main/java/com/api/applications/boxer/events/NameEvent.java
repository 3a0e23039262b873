/*
 * Protocol event carrying the name the protocol changed to, for NameListener; the sender and the
 * protocol may differ.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;

/**
 * Sent when the protocol's name changes.
 */
public class NameEvent extends ProtocolPropertyEvent
{
    private String m_Name;

    public NameEvent(Object source, AcquisitionProtocol protocol, String name)
    {
        super(source, protocol);
        m_Name = name;
    }

    public String getName()
    {
        return m_Name;
    }
}
