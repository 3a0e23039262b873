package com.api.icsconnector.events;

import java.util.EventListener;

/**
 * Told when the instrument finishes an image.
 */
public interface ImageAcquirationEventListener extends EventListener
{
    /**
     * Called on the thread that took the image.
     */
    void imageAcquirationStatusChanged(ImageAcquirationEvent event);
}
