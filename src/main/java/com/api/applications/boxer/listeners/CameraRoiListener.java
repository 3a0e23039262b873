package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.CameraRoiEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when the protocol's camera region of interest changes.
 */
public interface CameraRoiListener extends EventListener
{
    /**
     * Called on the notifying thread.
     */
    void cameraRoiChange(CameraRoiEvent event);
}
