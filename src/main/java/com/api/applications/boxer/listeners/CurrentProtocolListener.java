package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.CurrentProtocolEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when the current protocol changes.
 */
public interface CurrentProtocolListener extends EventListener
{
    /**
     * Called on the notifying thread.
     */
    void protocolChange(CurrentProtocolEvent event);
}
