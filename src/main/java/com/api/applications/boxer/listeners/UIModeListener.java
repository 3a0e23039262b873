package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.UIModeEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when the user interface mode changes.
 */
public interface UIModeListener extends EventListener
{
    /**
     * The user interface modes.
     */
    enum UIMode { NORMAL, POINTLIST_SETUP_ON }

    /**
     * Called on the notifying thread.
     */
    void uiModeChange(UIModeEvent event);
}
