package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.ZStepEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when the Z step changes.
 */
public interface ZStepListener extends EventListener
{
    /**
     * Called on the notifying thread.
     */
    void zstepChange(ZStepEvent event);
}
