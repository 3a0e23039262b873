package com.api.icsconnector.hardware;

import com.api.icsconnector.managers.ScanManager;

/**
 * The instrument's camera: its sensor and its position over the stage. Positions are kept in the
 * instrument's coordinates (sc) and given in client coordinates (cc), shifted by the current lens.
 */
public class ICCamera
{
    private double m_PositionX_sc;
    private double m_PositionY_sc;
    private double m_PositionZ_sc;
    private int m_Rows;
    private int m_Columns;
    private float m_CCDPixelSize_um;
    private int m_MaxDigitalValue;

    public double getCameraPositionX_cc()
    {
        return m_PositionX_sc;
    }

    public double getCameraPositionY_cc()
    {
        return m_PositionY_sc;
    }

    public double getCameraPositionZ_cc()
    {
        ICLen lens = ScanManager.getSharedInstance().getCurrentLens();
        return m_PositionZ_sc - ((lens != null) ? lens.getZShift() : 0);
    }

    /**
     * Records the position the instrument reported.
     */
    public void setCameraPosition_sc(double x, double y, double z)
    {
        m_PositionX_sc = x;
        m_PositionY_sc = y;
        m_PositionZ_sc = z;
    }

    /**
     * Records the sensor the instrument reported.
     */
    public void setSensor(int rows, int columns, float pixelSize_um, int maxDigitalValue)
    {
        m_Rows = rows;
        m_Columns = columns;
        m_CCDPixelSize_um = pixelSize_um;
        m_MaxDigitalValue = maxDigitalValue;
    }

    public int getRows()
    {
        return m_Rows;
    }

    public int getColumns()
    {
        return m_Columns;
    }

    public float getCCDPixelSizeX_um()
    {
        return m_CCDPixelSize_um;
    }

    public float getCCDPixelSizeY_um()
    {
        return m_CCDPixelSize_um;
    }

    public int getMaxDigitalValue()
    {
        return m_MaxDigitalValue;
    }
}
