package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.HwafEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when the protocol's laser autofocus changes, or when the autofocus
 * offset is enabled or disabled.
 */
public interface HwafListener extends EventListener
{
    /**
     * Called when the laser autofocus settings change.
     */
    void hwafChanged(HwafEvent event);

    /**
     * Called when the autofocus offset is enabled or disabled; the event gives the reason.
     */
    void hwafOffsetEnabled(HwafEvent event);
}
