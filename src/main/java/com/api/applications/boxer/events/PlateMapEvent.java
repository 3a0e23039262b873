/*
 * Protocol event for plate map changes, carrying a Reason to PlateMapListener alongside the sender
 * and the protocol.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;

/**
 * Sent when the protocol's plate map changes.
 */
public class PlateMapEvent extends ProtocolPropertyEvent
{
    /**
     * Why the event was sent.
     */
    public enum Reason { }

    private Reason m_Reason;

    public PlateMapEvent(Object source, AcquisitionProtocol protocol, Reason reason)
    {
        super(source, protocol);
        // Stored as given; null is accepted.
        m_Reason = reason;
    }

    public Reason getReason()
    {
        return m_Reason;
    }
}
