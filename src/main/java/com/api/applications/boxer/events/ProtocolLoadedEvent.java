/*
 * Protocol event with no extra data, telling ProtocolLoadedListener which protocol was loaded and
 * who sent it.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;

/**
 * Sent when a protocol has been loaded.
 */
public class ProtocolLoadedEvent extends ProtocolPropertyEvent
{

    public ProtocolLoadedEvent(Object source, AcquisitionProtocol protocol)
    {
        super(source, protocol);
    }
}
