package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.UIModeEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when the user interface mode changes.
 */
public interface UIModeListener extends EventListener
{
    /**
     * The user interface modes: the main window's views, and point-list setup within them.
     */
    enum UIMode { NORMAL, POINTLIST_SETUP_ON, ASSAY_DEVELOPMENT, ACQUISITION, DATA_REVIEW }

    /**
     * Called on the notifying thread.
     */
    void uiModeChange(UIModeEvent event);
}
