/*
 * Holds the camera state the instrument last reported, together with the settings staged for the
 * next image (shutter rows and edge confocal mode). ICScanner.updateStatus and ScanManager's
 * CONFIG read write it. Positions are stored exactly as reported. Only the Z getter subtracts the
 * current lens's Z shift; X and Y come back unchanged, so their sc and cc values are the same
 * numbers. Moving Z goes through ICSController and leaves the stored position alone, so the stored
 * Z changes only when the next status answer arrives.
 */
package com.api.icsconnector.hardware;

import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.icsconnector.ICSController;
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
    /**
     * This default holds only until the first status answer, because updateStatus overwrites the
     * exposure on every refresh.
     */
    private double m_Exposure_sec = 0.1;
    private int m_Binning = 1;
    private int m_MaxBinning = 1;
    private int m_ShutterRows;
    private boolean m_EdgeConfocalMode;
    /**
     * The whole-sensor default comes from the no-argument constructor. It is replaced only when a
     * status answer carries a binning key.
     */
    private CameraRoiSettings m_Roi = new CameraRoiSettings();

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
        // The lens is looked up on every call, so the result follows a lens change as soon as
        // ScanManager has refreshed the current lens id. With no matching lens the shift is 0.
        // Example: a stored Z of 3000 and a lens shift of 200 give 2800.
        ICLen lens = ScanManager.getSharedInstance().getCurrentLens();
        return m_PositionZ_sc - ((lens != null) ? lens.getZShift() : 0);
    }

    /**
     * Records the position the instrument reported.
     * @return true when the position differs from the one recorded before.
     */
    public boolean setCameraPosition_sc(double x, double y, double z)
    {
        // Doubles are compared exactly, so any difference counts as a move and makes updateStatus
        // fire a camera position event. The first report differs from the initial 0, 0, 0 unless
        // the stage is at the origin.
        boolean moved = x != m_PositionX_sc || y != m_PositionY_sc || z != m_PositionZ_sc;
        m_PositionX_sc = x;
        m_PositionY_sc = y;
        m_PositionZ_sc = z;
        return moved;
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

    public double getExposure_sec()
    {
        return m_Exposure_sec;
    }

    /**
     * Records the exposure the instrument reported, in seconds.
     */
    public void setExposure_sec(double exposure_sec)
    {
        m_Exposure_sec = exposure_sec;
    }

    public int getBinning()
    {
        return m_Binning;
    }

    /**
     * Records the binning and the region of the sensor the instrument reported.
     */
    public void setBinningAndRoi(int binning, CameraRoiSettings roi)
    {
        m_Binning = binning;
        // The region object is kept as given, not copied, and getRoiValue returns this same
        // object.
        m_Roi = roi;
    }

    /**
     * @return the largest binning the camera offers.
     */
    public int getMaxBinningX()
    {
        return m_MaxBinning;
    }

    public void setMaxBinning(int maxBinning)
    {
        m_MaxBinning = maxBinning;
    }

    /**
     * Moves the camera to the Z position, in client coordinates; the next image is taken there.
     */
    public void setCameraPositionZ_cc(double z_cc)
    {
        ICSController.getSharedInstance().moveToZ(z_cc);
    }

    /**
     * @return the region of the sensor that is read, the whole sensor by default.
     */
    public CameraRoiSettings getRoiValue()
    {
        return m_Roi;
    }

    /**
     * @return the open sensor rows of the confocal aperture for the next image.
     */
    public int getShutterRows()
    {
        return m_ShutterRows;
    }

    public void setShutterRows(int shutterRows)
    {
        m_ShutterRows = shutterRows;
    }

    public boolean getEdgeConfocalMode()
    {
        return m_EdgeConfocalMode;
    }

    public void setEdgeConfocalMode(boolean edgeConfocalMode)
    {
        m_EdgeConfocalMode = edgeConfocalMode;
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

    /**
     * The sensor is reported with a single pixel size, so the X and Y getters return the same
     * value.
     */
    public float getCCDPixelSizeY_um()
    {
        return m_CCDPixelSize_um;
    }

    public int getMaxDigitalValue()
    {
        return m_MaxDigitalValue;
    }
}
