package com.api.image;

import java.util.EventListener;

/**
 * Told about changes of a FiveDImage.
 */
public interface ImageListener extends EventListener
{
    /**
     * Called after the image changed.
     *
     * @param event what changed
     */
    void imageChanged(ImageEvent event);
}
