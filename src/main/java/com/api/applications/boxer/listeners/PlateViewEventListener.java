package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.PlateViewEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when the plate view generates an event.
 */
public interface PlateViewEventListener extends EventListener
{
    /**
     * Called on the notifying thread.
     */
    void plateViewEventGenerated(PlateViewEvent event);
}
