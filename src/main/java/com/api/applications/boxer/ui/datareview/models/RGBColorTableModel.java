/*
 * Table model for the RGB colour mode, built on BaseTableModel with five fixed columns; copyFrom
 * swaps in copies of another model's rows.
 */
package com.api.applications.boxer.ui.datareview.models;

import java.awt.Color;

/**
 * One row per image channel for RGB color mode: enabled flag, channel label, and the blue, green
 * and red assignments (the color, or white when the channel does not feed that component).
 */
@SuppressWarnings("serial")
public class RGBColorTableModel extends BaseTableModel
{

    /** Titles, in column order. */
    private static final String[] TITLES = {" ", "   Channel", "   B", "   G", "   R"};

    /**
     * Matched to TITLES by position: the first column is a Boolean check box, and the B, G and R
     * columns hold a Color each.
     */
    private static final Class<?>[] COLUMN_CLASSES = {Boolean.class, String.class, Color.class, Color.class, Color.class};

    /**
     * Creates an empty model.
     */
    public RGBColorTableModel()
    {
        super(TITLES, COLUMN_CLASSES);
    }

    /**
     * Takes a copy of the rows of another model and tells the listeners.
     */
    public void copyFrom(RGBColorTableModel template)
    {
        setData(_copyRows(template.getData()));
    }
}
