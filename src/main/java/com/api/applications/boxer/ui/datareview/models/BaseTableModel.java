/*
 * Holds table cells as one Object array per row, with titles and column classes given by the
 * subclass, and treats column 1 as the only read-only column. Cell edits and whole-data
 * replacement notify table listeners through AbstractTableModel's fire methods. Equality and hash
 * code follow the cells, so a model's hash changes whenever a cell or its data changes.
 */
package com.api.applications.boxer.ui.datareview.models;

import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * A table model whose rows are an array of cell arrays, column 1 holding the read-only channel
 * label. Two models of one class are equal when their cells are.
 */
@SuppressWarnings("serial")
public abstract class BaseTableModel extends AbstractTableModel
{
    private static final int WAVELENGTH_COLUMN_INDEX = 1;

    /** The rows; null until data is set. */
    protected Object[][] m_Data;

    private final String[] m_Titles;
    private final Class<?>[] m_ColumnClasses;

    /**
     * For models that give their own columns.
     */
    protected BaseTableModel()
    {
        // Leaves titles and column classes null, so such a subclass must override getColumnCount,
        // getColumnName and getColumnClass, which read them.
        this(null, null);
    }

    /**
     * @param titles the column titles, in order
     * @param columnClasses the class of each column's cells
     */
    protected BaseTableModel(String[] titles, Class<?>[] columnClasses)
    {
        m_Titles = titles;
        m_ColumnClasses = columnClasses;
    }

    @Override
    public int getColumnCount()
    {
        return m_Titles.length;
    }

    @Override
    public int getRowCount()
    {
        return (m_Data != null) ? m_Data.length : 0;
    }

    @Override
    public String getColumnName(int column)
    {
        return m_Titles[column];
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
        return m_ColumnClasses[column];
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        // Returns null rather than throwing while no data is set.
        return (m_Data != null) ? m_Data[row][column] : null;
    }

    /**
     * Only the channel label is read-only.
     */
    @Override
    public boolean isCellEditable(int row, int column)
    {
        return column != WAVELENGTH_COLUMN_INDEX;
    }

    /**
     * Replaces a cell and tells the listeners; negative indexes are ignored.
     */
    @Override
    public void setValueAt(Object value, int row, int column)
    {
        // A negative index is dropped silently; data must already be set, and an index past the
        // rows or the row's length throws.
        if ((row >= 0) && (column >= 0))
        {
            m_Data[row][column] = value;
            fireTableCellUpdated(row, column);
        }
    }

    /**
     * @return the rows, the model's own array; null until data is set
     */
    public Object[][] getData()
    {
        return m_Data;
    }

    /**
     * Replaces the rows, keeping the given array, and tells the listeners.
     */
    public void setData(Object[][] data)
    {
        m_Data = data;
        fireTableDataChanged();
    }

    /**
     * @return true for a model of the same class with equal cells
     */
    @Override
    public boolean equals(Object other)
    {
        // The classes must match exactly, so a subclass model never equals a base-class one; two
        // models without data are equal.
        return (other == this)
            || ((other != null) && (other.getClass() == getClass()) && Arrays.deepEquals(m_Data, ((BaseTableModel) other).m_Data));
    }

    @Override
    public int hashCode()
    {
        // Matches equals; the deepHashCode of null data is 0.
        return Arrays.deepHashCode(m_Data);
    }

    /**
     * @return a copy of the rows of another model, each row copied; null for none
     */
    protected static Object[][] _copyRows(Object[][] rows)
    {
        if (rows == null)
        {
            return null;
        }
        Object[][] copy = new Object[rows.length][];
        for (int i = 0; i < rows.length; i++)
        {
            // Each row array is new but the cells are shared, so a cell object such as a color map
            // is the same in both models.
            copy[i] = rows[i].clone();
        }
        return copy;
    }
}
