package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.ObjectiveEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when the protocol's objective lens or SAC collar changes.
 */
public interface ObjectiveListener extends EventListener
{
    /**
     * Called on the notifying thread.
     */
    void objectiveChange(ObjectiveEvent event);
}
