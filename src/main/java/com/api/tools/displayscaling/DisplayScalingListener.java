package com.api.tools.displayscaling;

import java.util.EventListener;

/**
 * Told by a DisplayScalingModel when its display scaling state changes.
 */
public interface DisplayScalingListener extends EventListener
{
    /**
     * Called on the thread that changed the model, in the order the listeners were added.
     *
     * @param event what changed
     */
    void handleDisplayScalingEvent(DisplayScalingEvent event);
}
