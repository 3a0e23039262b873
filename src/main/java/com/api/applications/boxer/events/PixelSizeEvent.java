/*
 * Event telling PixelSizeListener the camera pixel size changed, built with the new size as a
 * Double.
 */
package com.api.applications.boxer.events;


import java.util.EventObject;

/**
 * Sent when the camera pixel size changes.
 */
public class PixelSizeEvent extends EventObject
{
    public PixelSizeEvent(Double pixelSize)
    {
        // EventObject rejects a null source; the sender is not identified.
        super(Boolean.TRUE);
    }
}
