package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.ChannelModifiedEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when a channel of a protocol is modified.
 */
public interface ChannelModifiedListener extends EventListener
{
    /**
     * Called on the notifying thread.
     */
    void channelModified(ChannelModifiedEvent event);
}
