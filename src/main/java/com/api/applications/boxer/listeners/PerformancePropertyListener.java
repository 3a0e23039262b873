package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.PerformancePropertyEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when a performance setting changes.
 */
public interface PerformancePropertyListener extends EventListener
{
    /**
     * Called on the notifying thread.
     */
    void performancePropertyChange(PerformancePropertyEvent event);
}
