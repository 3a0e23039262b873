/*
 * Carries one field-finder result for an image. The cell count and focus position are fixed at
 * construction, while the sub-field list starts empty and is filled by whoever holds the object,
 * since getFields hands out the live list rather than a copy.
 */
package com.api.scripting.impl;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * What the field finder found in an image: the centres of the sub-fields to scan, in um, and the
 * cells counted.
 */
public class JyFieldFinderResults
{
    /**
     * Starts empty; entries are added and removed through getFields.
     */
    private final List<Point2D.Double> m_Fields = new ArrayList<Point2D.Double>();
    private final int m_CellCount;
    private final double m_FocusPosition;

    public JyFieldFinderResults(int cellCount, double focusPosition)
    {
        m_CellCount = cellCount;
        m_FocusPosition = focusPosition;
    }

    /**
     * @return the sub-field centres, in um in the image's frame; changed in place
     */
    public List<Point2D.Double> getFields()
    {
        return m_Fields;
    }

    /**
     * @return the cells counted in the image
     */
    public int getCellCount()
    {
        return m_CellCount;
    }

    /**
     * @return the focus position the sub-fields are scanned at, in um
     */
    public double getFocusPosition()
    {
        return m_FocusPosition;
    }
}
