package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.PlateMapEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when the protocol's plate map changes.
 */
public interface PlateMapListener extends EventListener
{
    /**
     * Called on the notifying thread.
     */
    void plateMapChanged(PlateMapEvent event);
}
