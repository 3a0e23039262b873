package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.ChannelsEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when the protocol's list of channels changes.
 */
public interface ChannelsListener extends EventListener
{
    /**
     * Called on the notifying thread.
     */
    void channelsChange(ChannelsEvent event);
}
