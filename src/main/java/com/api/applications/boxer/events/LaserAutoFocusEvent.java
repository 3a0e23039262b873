/*
 * Event that tells LaserAutoFocusListener a laser autofocus setting changed, naming the sender as
 * its source.
 */
package com.api.applications.boxer.events;

import java.util.EventObject;

/**
 * Sent when a laser autofocus setting changes, such as its laser power.
 */
@SuppressWarnings("serial")
public class LaserAutoFocusEvent extends EventObject
{
    /**
     * @param type what changed; 0 for the laser power
     */
    public LaserAutoFocusEvent(Object source, int type)
    {
        // EventObject throws IllegalArgumentException when the source is null.
        super(source);
    }
}
