/*
 * Carries which aspect of a FiveDImage changed, as an int ID, so that listeners can tell redraw
 * causes apart; the image is the event source.
 */
package com.api.image;

import java.util.EventObject;

/**
 * A change of a FiveDImage that listeners may need to redraw for.
 */
public class ImageEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    /** The current z-section changed. */
    public static final int Z_SECTION_CHANGED = 3;
    /** The current time point changed. */
    public static final int TIME_POINT_CHANGED = 4;
    /** The enabled channels changed. */
    public static final int CHANNELS_ENABLED_CHANGED = 5;
    /** The channel colours changed. */
    public static final int CHANNEL_COLOR_CHANGED = 6;

    /**
     * Fixed at construction; the constructor does not check it against the constants, so any int
     * is kept as given.
     */
    private final int m_ID;

    /**
     * @param source the image that changed
     * @param id     one of the constants of this class
     */
    public ImageEvent(FiveDImage source, int id)
    {
        super(source);
        m_ID = id;
    }

    /**
     * @return what changed, one of the constants of this class
     */
    public int getID()
    {
        return m_ID;
    }
}
