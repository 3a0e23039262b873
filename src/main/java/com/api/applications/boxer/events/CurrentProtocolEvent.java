/*
 * Event announcing a change of the current protocol; it carries only the source and the protocol,
 * both held by the superclass.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;

/**
 * Sent when the current protocol changes.
 */
public class CurrentProtocolEvent extends ProtocolPropertyEvent
{

    public CurrentProtocolEvent(Object source, AcquisitionProtocol protocol)
    {
        super(source, protocol);
    }
}
