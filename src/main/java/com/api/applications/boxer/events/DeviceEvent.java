/*
 * Event for a changed plate or slide. Only the source and protocol reach the superclass; the old
 * and new devices and the mount flag are not kept.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;

/**
 * Sent when the protocol's plate or slide changes.
 */
public class DeviceEvent extends ProtocolPropertyEvent
{
    public DeviceEvent(Object source, AcquisitionProtocol protocol, IDevice oldDevice, IDevice newDevice, boolean isMounted)
    {
        super(source, protocol);
    }
}
