/*
 * Event for a changed camera region. Only the source and protocol reach the superclass; the region
 * settings argument is not kept by this class.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;

/**
 * Sent when the protocol's camera region of interest changes.
 */
public class CameraRoiEvent extends ProtocolPropertyEvent
{
    public CameraRoiEvent(Object source, AcquisitionProtocol protocol, CameraRoiSettings cameraRoiSettings)
    {
        super(source, protocol);
    }
}
