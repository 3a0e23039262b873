/*
 * Base of the protocol events: it keeps the sender and the protocol concerned, and compares that
 * protocol with ProtocolConfig's current one.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;

import java.util.EventObject;

/**
 * Base of the events that tell of a change to a protocol.
 */
public class ProtocolPropertyEvent extends EventObject
{
    private AcquisitionProtocol m_Protocol;

    public ProtocolPropertyEvent(Object source, AcquisitionProtocol protocol)
    {
        super(source);
        m_Protocol = protocol;
    }

    /**
     * @return the protocol that changed.
     */
    public AcquisitionProtocol getProtocol()
    {
        return m_Protocol;
    }

    /**
     * @return true if the changed protocol is the current one, so listeners can ignore copies.
     */
    public boolean isFromCurrentProtocol()
    {
        // Identity, not equals: an equal copy gives false, and a null protocol gives false even
        // when none is current.
        return m_Protocol != null && m_Protocol == ProtocolConfig.getCurrentProtocol();
    }
}
