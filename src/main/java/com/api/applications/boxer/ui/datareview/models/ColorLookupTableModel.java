/*
 * Gives BaseTableModel fixed titles and classes for three columns: a Boolean enable flag, the
 * channel label and a ColorMapModel.
 */
package com.api.applications.boxer.ui.datareview.models;

import com.api.tools.color.ColorMapModel;

/**
 * One row per image channel for single-channel (color lookup) mode: enabled flag, channel label
 * and the color map the channel is shown with.
 */
@SuppressWarnings("serial")
public class ColorLookupTableModel extends BaseTableModel
{
    private static final int COLOR_MAP_COLUMN_INDEX = 2;

    /** Titles, in column order. */
    private static final String[] TITLES = {" ", "   Channel", "   Color Map"};

    private static final Class<?>[] COLUMN_CLASSES = {Boolean.class, String.class, ColorMapModel.class};

    /**
     * Creates an empty model.
     */
    public ColorLookupTableModel()
    {
        super(TITLES, COLUMN_CLASSES);
    }

    /**
     * Takes a copy of the rows of another model and tells the listeners.
     */
    public void copyFrom(ColorLookupTableModel template)
    {
        // Rows are copied, so edits here leave the template's rows alone, though both models share
        // the same ColorMapModel cells; a template without data leaves this model without data.
        setData(_copyRows(template.getData()));
    }

    /**
     * @return the color map of the row, or null
     */
    public ColorMapModel getColorMapModelAtRow(int row)
    {
        // Also null while no data is set.
        return (ColorMapModel) getValueAt(row, COLOR_MAP_COLUMN_INDEX);
    }
}
