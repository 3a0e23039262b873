package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.ZEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when the stage Z position changes.
 */
public interface ZListener extends EventListener
{
    /**
     * Called on the notifying thread.
     */
    void zChange(ZEvent event);
}
