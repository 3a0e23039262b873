package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.CurrentChannelEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when the current channel changes.
 */
public interface CurrentChannelListener extends EventListener
{
    /**
     * Called on the notifying thread.
     */
    void currentChannelChange(CurrentChannelEvent event);
}
