package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.ProtocolLoadedEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when a protocol has been loaded.
 */
public interface ProtocolLoadedListener extends EventListener
{
    /**
     * Called on the notifying thread.
     */
    void protocolLoaded(ProtocolLoadedEvent event);
}
