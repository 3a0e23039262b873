/*
 * Event carrying the user interface mode now in force, a UIModeListener.UIMode value, to
 * UIModeListener.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.listeners.UIModeListener;

import java.util.EventObject;

/**
 * Sent when the user interface mode changes.
 */
public class UIModeEvent extends EventObject
{
    private UIModeListener.UIMode m_UIMode;

    public UIModeEvent(UIModeListener.UIMode uIMode)
    {
        // EventObject rejects a null source; the sender is not identified.
        super(Boolean.TRUE);
        // Null is accepted; listeners get whatever was passed.
        m_UIMode = uIMode;
    }

    public UIModeListener.UIMode getUIMode()
    {
        return m_UIMode;
    }
}
