package com.api.image.processing.dataprocessors;

import java.util.EventListener;

/**
 * Told about events of a data processor.
 */
public interface DataProcessingListener extends EventListener
{
    /**
     * @param event what happened
     */
    void handleDataProcessingEvent(DataProcessingEvent event);
}
