package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.Link3DEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when the protocol's linked 3-D parameters change.
 */
public interface Link3DListener extends EventListener
{
    /**
     * Called on the notifying thread.
     */
    void link3DChanged(Link3DEvent event);
}
