/*
 * Immutable event carrying the grid size picked in an image view layout panel to
 * ImageViewLayoutSetupEventListener; both counts are stored as given, with no range check.
 */
package com.api.applications.boxer.events;

import java.util.EventObject;

/**
 * The rows and columns of viewers chosen in an image view layout panel, counted from 1.
 */
@SuppressWarnings("serial")
public class ImageViewLayoutSetupEvent extends EventObject
{
    /**
     * Final, so the chosen grid cannot change after the event is built.
     */
    private final int m_Row;
    private final int m_Col;

    /**
     * @param source the layout panel
     * @param row    the rows chosen
     * @param col    the columns chosen
     */
    public ImageViewLayoutSetupEvent(Object source, int row, int col)
    {
        super(source);
        m_Row = row;
        m_Col = col;
    }

    /**
     * @return the rows of viewers chosen
     */
    public int getSelectedRow()
    {
        return m_Row;
    }

    /**
     * @return the columns of viewers chosen
     */
    public int getSelectedCol()
    {
        return m_Col;
    }
}
