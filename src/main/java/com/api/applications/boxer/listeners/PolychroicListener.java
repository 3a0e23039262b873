package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.PolychroicEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when the protocol's polychroic mirror changes.
 */
public interface PolychroicListener extends EventListener
{
    /**
     * Called on the notifying thread.
     */
    void polychroicChange(PolychroicEvent event);
}
