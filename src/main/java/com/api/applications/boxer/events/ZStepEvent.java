/*
 * Event carrying the new Z step size as a Double to ZStepListener.
 */
package com.api.applications.boxer.events;


import java.util.EventObject;

/**
 * Sent when the Z step changes.
 */
public class ZStepEvent extends EventObject
{
    private Double m_ZStep;

    public ZStepEvent(Double zStep)
    {
        // EventObject rejects a null source; the sender is not identified.
        super(Boolean.TRUE);
        // Boxed, so it may be null; no range is checked.
        m_ZStep = zStep;
    }

    public Double getZStep()
    {
        return m_ZStep;
    }
}
