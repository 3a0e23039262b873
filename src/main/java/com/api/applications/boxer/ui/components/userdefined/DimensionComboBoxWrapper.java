/*
 * Wraps a Dimension as a combo box item shown as "WxH", or "Off" when either side is zero.
 * Equality and hash code follow the size, so a new wrapper, or a bare Dimension given to equals,
 * matches one already in the box.
 */
package com.api.applications.boxer.ui.components.userdefined;

import java.awt.Dimension;

/**
 * A thumbnail size as a combo box item: shown as "WxH", or "Off" for a size with a zero side.
 * Two wrappers are equal when their sizes are, so a size can be selected by a new wrapper.
 */
public class DimensionComboBoxWrapper
{
    /** The wrapped size. */
    public Dimension m_Dim;

    /**
     * @param dim the size to show
     */
    public DimensionComboBoxWrapper(Dimension dim)
    {
        m_Dim = dim;
    }

    @Override
    public boolean equals(Object other)
    {
        // A bare object is compared with the size directly, so wrapper.equals(dimension) holds for
        // an equal Dimension.
        Object dim = (other instanceof DimensionComboBoxWrapper) ? ((DimensionComboBoxWrapper) other).m_Dim : other;
        return m_Dim.equals(dim);
    }

    @Override
    public int hashCode()
    {
        return m_Dim.hashCode();
    }

    @Override
    public String toString()
    {
        // A 128 by 96 size shows as 128x96; 0 by 96 or 128 by 0 shows as Off.
        return (m_Dim.width != 0 && m_Dim.height != 0) ? m_Dim.width + "x" + m_Dim.height : "Off";
    }
}
