/*
 * Protocol event telling PolychroicListener the polychroic mirror changed; the changed protocol is
 * read through getProtocol.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Polychroic;

/**
 * Sent when the protocol's polychroic mirror changes.
 */
public class PolychroicEvent extends ProtocolPropertyEvent
{
    public PolychroicEvent(Object source, AcquisitionProtocol protocol, Polychroic polychroic)
    {
        super(source, protocol);
    }
}
