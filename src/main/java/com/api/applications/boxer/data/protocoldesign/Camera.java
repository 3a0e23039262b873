/*
 * Holds a protocol's camera settings: a binning factor, a region of interest and an optional image
 * size in sensor columns and rows. The size getters fall back to the full sensor of the camera
 * reached through the shared ICScanner whenever the stored value is not positive, so their result
 * depends on the hardware at call time.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.icsconnector.hardware.ICScanner;

/**
 * The camera settings of a protocol: binning, region of interest, and the sensor columns and rows
 * the images cover.
 */
@SuppressWarnings("serial")
public class Camera extends ProtocolMember
{
    private int m_Binning = 1;
    private CameraRoiSettings m_Roi = new CameraRoiSettings();
    /**
     * 0 or below means the full sensor; the getters never return such a value as it stands.
     */
    private int m_AdjustedCols = 0;
    private int m_AdjustedRows = 0;

    public Camera(AcquisitionProtocol protocol)
    {
        super(protocol);
    }

    /**
     * @return the binning, 1 for none.
     */
    public int getBinningValue()
    {
        return m_Binning;
    }

    /**
     * @return the binning, 1 for none; the same as getBinningValue.
     */
    public int getBinning()
    {
        return m_Binning;
    }

    /**
     * @param binning the binning, 1 for none.
     */
    public void setBinning(int binning)
    {
        m_Binning = binning;
    }

    public CameraRoiSettings getRoiValue()
    {
        return m_Roi;
    }

    /**
     * @return the sensor columns the images cover, unbinned: the size set, or else the whole
     *         sensor of the instrument's camera.
     */
    public int getAdjustedCols()
    {
        // Example: after setAdjustedSize(0, 512) this asks the scanner's camera for its column
        // count, while getAdjustedRows returns 512.
        return (m_AdjustedCols > 0) ? m_AdjustedCols : ICScanner.getSharedInstance().getCamera().getColumns();
    }

    /**
     * @return the sensor rows the images cover, unbinned: the size set, or else the whole sensor
     *         of the instrument's camera.
     */
    public int getAdjustedRows()
    {
        return (m_AdjustedRows > 0) ? m_AdjustedRows : ICScanner.getSharedInstance().getCamera().getRows();
    }

    /**
     * Sets the sensor columns and rows the images cover, unbinned, as an image stack records
     * them; 0 stands for the whole sensor.
     */
    public void setAdjustedSize(int cols, int rows)
    {
        m_AdjustedCols = cols;
        m_AdjustedRows = rows;
    }
}
