package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.TimeScheduleEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when the protocol's time schedule changes.
 */
public interface TimeScheduleListener extends EventListener
{
    /**
     * Called on the notifying thread.
     */
    void timeScheduleChanged(TimeScheduleEvent event);
}
