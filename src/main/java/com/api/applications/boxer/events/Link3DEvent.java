/*
 * Protocol event for linked 3-D changes whose source is the protocol itself.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ZDimensionParameters;

/**
 * Sent when the protocol's linked 3-D parameters change.
 */
public class Link3DEvent extends ProtocolPropertyEvent
{
    public Link3DEvent(AcquisitionProtocol protocol)
    {
        super(protocol, protocol);
    }

    /**
     * @return the protocol's linked Z stack parameters.
     */
    public ZDimensionParameters getZDimensionParameters()
    {
        // Read through the plate map on each call, so it gives the current Z settings, not those
        // in force when the event was sent.
        return getProtocol().getPlateMap().getZdimensionsParameters();
    }
}
