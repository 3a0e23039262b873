package com.api.framework.util;

import java.awt.Cursor;

/**
 * The mouse cursors the program shows, shared so that every window uses the same objects.
 */
public final class Cursors
{
    /**
     * The cursor shown while the program is busy.
     */
    public static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

    /**
     * The normal arrow cursor.
     */
    public static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    /**
     * The cursor shown while something is dragged to a new place.
     */
    public static final Cursor MOVE_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);

    /**
     * The cursor for resizing at the top edge.
     */
    public static final Cursor NORTH_RESIZE_CURSOR = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);

    /**
     * The cursor for resizing at the bottom edge.
     */
    public static final Cursor SOUTH_RESIZE_CURSOR = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);

    /**
     * The cursor for resizing at the right edge.
     */
    public static final Cursor EAST_RESIZE_CURSOR = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);

    /**
     * The cursor for resizing at the left edge.
     */
    public static final Cursor WEST_RESIZE_CURSOR = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);

    /**
     * The cursor for resizing at the top right corner.
     */
    public static final Cursor NE_RESIZE_CURSOR = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);

    /**
     * The cursor for resizing at the top left corner.
     */
    public static final Cursor NW_RESIZE_CURSOR = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);

    /**
     * The cursor for resizing at the bottom right corner.
     */
    public static final Cursor SE_RESIZE_CURSOR = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);

    /**
     * The cursor for resizing at the bottom left corner.
     */
    public static final Cursor SW_RESIZE_CURSOR = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);

    /**
     * Only constants; no instances.
     */
    private Cursors()
    {
    }
}
