package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.BinningEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when the protocol's camera binning changes.
 */
public interface BinningListener extends EventListener
{
    /**
     * Called on the notifying thread.
     */
    void binningChange(BinningEvent event);
}
