/*
 * Protocol event telling SwafListener the software autofocus changed; like other protocol events,
 * it exposes the sender and the changed protocol.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.SoftwareAutoFocus;

/**
 * Sent when the protocol's software autofocus changes.
 */
public class SwafEvent extends ProtocolPropertyEvent
{
    public SwafEvent(Object source, AcquisitionProtocol protocol, SoftwareAutoFocus softwareAutoFocus)
    {
        super(source, protocol);
    }
}
