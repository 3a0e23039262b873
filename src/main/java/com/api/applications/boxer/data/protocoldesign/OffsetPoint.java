package com.api.applications.boxer.data.protocoldesign;

/**
 * The place of one field in a well: its offset from the well centre, in micrometres.
 */
public class OffsetPoint
{
    private final double m_X;
    private final double m_Y;

    /**
     * @param x offset from the well centre along X, in micrometres
     * @param y offset from the well centre along Y, in micrometres
     */
    public OffsetPoint(double x, double y)
    {
        m_X = x;
        m_Y = y;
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
