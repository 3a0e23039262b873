/*
 * Event carrying the laser autofocus settings and a reason code. The offset counts as enabled only
 * when the reason is NONE, so NORMAL and NO_OBJECTIVE both disable it.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.LaserAutoFocus;

/**
 * Sent when the protocol's laser autofocus changes or its offset is enabled or disabled.
 */
public class HwafEvent extends ProtocolPropertyEvent
{
    /**
     * Why the event was sent.
     */
    public enum DisabledReason { NONE, NORMAL, NO_OBJECTIVE }

    private LaserAutoFocus m_LaserAutoFocus;
    /**
     * A null reason makes getOffsetEnabled return false.
     */
    private DisabledReason m_Reason;

    public HwafEvent(Object source, AcquisitionProtocol protocol, LaserAutoFocus laserAutoFocus, DisabledReason reason)
    {
        super(source, protocol);
        m_LaserAutoFocus = laserAutoFocus;
        m_Reason = reason;
    }

    public LaserAutoFocus getLaserAutoFocus()
    {
        return m_LaserAutoFocus;
    }

    /**
     * @return true when the autofocus offset may be used: nothing disables it.
     */
    public boolean getOffsetEnabled()
    {
        // Compares against NONE only, so any reason added to the enum would also count as
        // disabling.
        return m_Reason == DisabledReason.NONE;
    }

    public DisabledReason getReason()
    {
        return m_Reason;
    }
}
