package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.NameEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when the protocol's name changes.
 */
public interface NameListener extends EventListener
{
    /**
     * Called on the notifying thread.
     */
    void nameChange(NameEvent event);
}
