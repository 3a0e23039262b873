/*
 * Event telling PlateViewEventListener that the plate view produced something, built from a change
 * code, a reason and the object concerned.
 */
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

    public PlateViewEvent(Object changeCode, Reason reason, Object sourceObject)
    {
        // EventObject rejects a null source; the sender is not identified.
        super(Boolean.TRUE);
    }
}
