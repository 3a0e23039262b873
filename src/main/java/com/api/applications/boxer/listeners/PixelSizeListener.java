package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.PixelSizeEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when the camera pixel size changes.
 */
public interface PixelSizeListener extends EventListener
{
    /**
     * Called on the notifying thread.
     */
    void pixelSizeChanged(PixelSizeEvent event);
}
