package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.ImageViewLayoutSetupEvent;

import java.util.EventListener;

/**
 * Told when rows and columns of viewers are chosen in an image view layout panel.
 */
public interface ImageViewLayoutSetupEventListener extends EventListener
{
    /**
     * @param event the rows and columns chosen
     */
    void layoutChanged(ImageViewLayoutSetupEvent event);
}
