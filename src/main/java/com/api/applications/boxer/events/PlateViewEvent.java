package com.api.applications.boxer.events;

import java.util.EventObject;

/**
 * Sent when the plate view generates an event.
 */
public class PlateViewEvent extends EventObject
{
    /**
     * Why the event was sent.
     */
    public enum Reason { }

    private Object m_ChangeCode;
    private Reason m_Reason;
    private Object m_SourceObject;

    public PlateViewEvent(Object changeCode, Reason reason, Object sourceObject)
    {
        // EventObject rejects a null source; the sender travels as the source object.
        super(Boolean.TRUE);
        m_ChangeCode = changeCode;
        m_Reason = reason;
        m_SourceObject = sourceObject;
    }

    public Object getChangeCode()
    {
        return m_ChangeCode;
    }

    public Reason getReason()
    {
        return m_Reason;
    }

    public Object getSourceObject()
    {
        return m_SourceObject;
    }
}
