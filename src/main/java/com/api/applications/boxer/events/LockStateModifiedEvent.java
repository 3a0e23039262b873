/*
 * Protocol event whose source is the protocol itself, carrying to LockStateModifiedListener why
 * that protocol's lock state changed.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;

/**
 * Sent when a protocol's lock state changes.
 */
public class LockStateModifiedEvent extends ProtocolPropertyEvent
{
    /**
     * Why the lock state changed.
     */
    public enum Reason { PROTOCOL_ACCESSED, ADMIN_LOCK_ON, ADMIN_LOCK_OFF }

    private Reason m_Reason;

    public LockStateModifiedEvent(AcquisitionProtocol protocol, Reason reason)
    {
        // The protocol serves as both source and changed protocol, so it must not be null.
        super(protocol, protocol);
        m_Reason = reason;
    }

    public Reason getReason()
    {
        return m_Reason;
    }
}
