package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.ImageStackConfigEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when an image stack is opened, made current or acquired.
 */
public interface ImageStackConfigListener extends EventListener
{
    /**
     * Called on the notifying thread.
     */
    void imageStackConfigChanged(ImageStackConfigEvent event);
}
