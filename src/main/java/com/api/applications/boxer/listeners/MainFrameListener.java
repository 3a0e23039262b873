package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.MainFrameEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when a request is sent to the main window.
 */
public interface MainFrameListener extends EventListener
{
    /**
     * Called on the notifying thread.
     */
    void mainFrameRequest(MainFrameEvent event);
}
