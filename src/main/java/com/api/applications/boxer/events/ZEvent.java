/*
 * Event carrying the new stage Z position as a Double to ZListener.
 */
package com.api.applications.boxer.events;


import java.util.EventObject;

/**
 * Sent when the stage Z position changes.
 */
public class ZEvent extends EventObject
{
    private Double m_Z;

    public ZEvent(Double z)
    {
        // EventObject rejects a null source; the sender is not identified.
        super(Boolean.TRUE);
        // Boxed, so it may be null.
        m_Z = z;
    }

    public Double getZ()
    {
        return m_Z;
    }
}
