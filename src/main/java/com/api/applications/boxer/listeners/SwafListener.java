package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.SwafEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when the protocol's software autofocus changes.
 */
public interface SwafListener extends EventListener
{
    /**
     * Called on the notifying thread.
     */
    void swafChanged(SwafEvent event);
}
