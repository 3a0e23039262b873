/*
 * Event holding just an integer stack key, stored as given and read back through getStackKey. Its
 * source is a fixed placeholder object, not the sender.
 */
package com.api.applications.boxer.events;


import java.util.EventObject;

/**
 * Sent when an image stack is opened, made current or acquired; the key says which.
 */
public class ImageStackConfigEvent extends EventObject
{
    private int m_StackKey;

    public ImageStackConfigEvent(int stackKey)
    {
        // EventObject rejects a null source; the sender is not identified.
        super(Boolean.TRUE);
        m_StackKey = stackKey;
    }

    public int getStackKey()
    {
        return m_StackKey;
    }
}
