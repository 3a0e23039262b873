package com.api.applications.boxer.events;

import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;

/**
 * Sent when the protocol's plate or slide changes.
 */
public class DeviceEvent extends ProtocolPropertyEvent
{
    private IDevice m_OldDevice;
    private IDevice m_NewDevice;
    private boolean m_IsMounted;

    public DeviceEvent(Object source, AcquisitionProtocol protocol, IDevice oldDevice, IDevice newDevice, boolean isMounted)
    {
        super(source, protocol);
        m_OldDevice = oldDevice;
        m_NewDevice = newDevice;
        m_IsMounted = isMounted;
    }

    public IDevice getOldDevice()
    {
        return m_OldDevice;
    }

    public IDevice getNewDevice()
    {
        return m_NewDevice;
    }

    public boolean isMounted()
    {
        return m_IsMounted;
    }
}
