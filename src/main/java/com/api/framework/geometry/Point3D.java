package com.api.framework.geometry;

/**
 * Three numbers, as a point in space or as a range and its value.
 */
public class Point3D
{
    private double m_X;
    private double m_Y;
    private double m_Z;

    public Point3D(double x, double y, double z)
    {
        m_X = x;
        m_Y = y;
        m_Z = z;
    }

    public double getX()
    {
        return m_X;
    }

    public double getY()
    {
        return m_Y;
    }

    public double getZ()
    {
        return m_Z;
    }
}
