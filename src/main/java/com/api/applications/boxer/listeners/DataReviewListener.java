package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.DataReviewEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when a data review request is sent.
 */
public interface DataReviewListener extends EventListener
{
    /**
     * Called on the notifying thread.
     */
    void dataReviewRequest(DataReviewEvent event);
}
