/*
 * Immutable row and column counts for the sensor region read; both fields are final, so a
 * different region needs a new object.
 */
package com.api.applications.boxer.data.protocoldesign;

/**
 * A part of an acquisition protocol: the region of the camera sensor that is read, as a number of
 * sensor rows and columns centred on the sensor. A region of no rows or columns stands for the
 * whole sensor.
 */
public class CameraRoiSettings
{
    /**
     * Rows come first in the constructor and columns second, the reverse of
     * Camera.setAdjustedSize.
     */
    private final int m_Rows;
    private final int m_Columns;

    /**
     * Creates the region of the whole sensor.
     */
    public CameraRoiSettings()
    {
        this(0, 0);
    }

    /**
     * @param rows    sensor rows read, centred on the sensor
     * @param columns sensor columns read, centred on the sensor
     */
    public CameraRoiSettings(int rows, int columns)
    {
        // No range check is made, so negative or oversized counts are stored as given.
        m_Rows = rows;
        m_Columns = columns;
    }

    /**
     * @return the sensor rows read; 0 for the whole sensor
     */
    public int getRows()
    {
        return m_Rows;
    }

    /**
     * @return the sensor columns read; 0 for the whole sensor
     */
    public int getColumns()
    {
        return m_Columns;
    }
}
