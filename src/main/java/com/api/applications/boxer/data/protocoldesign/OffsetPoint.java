/*
 * An immutable X and Y offset with an optional index. equals is not overridden, so sets compare
 * points by identity and keep two points at the same place.
 */
package com.api.applications.boxer.data.protocoldesign;

/**
 * The place of one field in a well: its offset from the well centre, in micrometres.
 */
public class OffsetPoint
{
    private final double m_X;
    private final double m_Y;
    /**
     * Stays -1 when the two-argument constructor is used, as for points ProtocolConfig reads from
     * a file, which stores only x and y.
     */
    private int m_Index = -1;

    /**
     * @param x offset from the well centre along X, in micrometres
     * @param y offset from the well centre along Y, in micrometres
     */
    public OffsetPoint(double x, double y)
    {
        m_X = x;
        m_Y = y;
    }

    /**
     * @param index the field's index, from 0
     * @param x     offset from the well centre along X, in micrometres
     * @param y     offset from the well centre along Y, in micrometres
     */
    public OffsetPoint(int index, double x, double y)
    {
        this(x, y);
        m_Index = index;
    }

    /**
     * @return the field's index, from 0; -1 when the point was made without one
     */
    public int getIndex()
    {
        return m_Index;
    }

    public double getX()
    {
        return m_X;
    }

    public double getY()
    {
        return m_Y;
    }
}
