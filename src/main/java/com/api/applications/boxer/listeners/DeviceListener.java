package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.DeviceEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when the protocol's plate or slide changes.
 */
public interface DeviceListener extends EventListener
{
    /**
     * Called on the notifying thread.
     */
    void deviceChanged(DeviceEvent event);
}
