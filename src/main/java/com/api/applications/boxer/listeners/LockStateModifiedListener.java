package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.LockStateModifiedEvent;

import java.util.EventListener;

/**
 * Told through EventNotifier when a protocol's lock state changes.
 */
public interface LockStateModifiedListener extends EventListener
{
    /**
     * Called on the notifying thread.
     */
    void lockStateModified(LockStateModifiedEvent event);
}
