/*
 * Event carrying a performance setting's key and its new value to PerformancePropertyListener; the
 * value's type depends on the key, so listeners must cast it.
 */
package com.api.applications.boxer.events;


import java.util.EventObject;

/**
 * Sent when a performance setting changes.
 */
public class PerformancePropertyEvent extends EventObject
{
    private String m_Property;
    /**
     * Untyped, and may be null.
     */
    private Object m_Value;

    public PerformancePropertyEvent(String property, Object value)
    {
        // EventObject rejects a null source; the sender is not identified.
        super(Boolean.TRUE);
        m_Property = property;
        m_Value = value;
    }

    public String getProperty()
    {
        return m_Property;
    }

    public Object getValue()
    {
        return m_Value;
    }
}
