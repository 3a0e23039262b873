/*
 * Singleton that holds the performance settings under its own monitor and announces each change
 * through EventNotifier after releasing it. Sizes are stored in private Dimension objects that are
 * updated in place and handed out only as copies, so no caller can change a stored size; counts
 * are clamped to at least 1.
 */
package com.api.applications.boxer.managers;

import com.api.applications.boxer.events.EventNotifier;

import java.awt.Dimension;

/**
 * The performance settings of the program, such as the size of the image thumbnails.
 */
public class PerformanceManager
{
    /** Thumbnails fit 128 x 128 pixels unless set otherwise. */
    private static final Dimension DEFAULT_ACQUISITION_THUMBNAIL_RESOLUTION = new Dimension(128, 128);

    /** The thumbnail size that turns the thumbnails of acquired images off. */
    public static final Dimension THUMBNAILS_OFF = new Dimension(0, 0);

    /** The data review thumbnail size offered when the configured default is THUMBNAILS_OFF. */
    public static final Dimension THUMBNAIL_FALLBACK = new Dimension(128, 128);

    /**
     * Built eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final PerformanceManager s_Instance = new PerformanceManager();

    /**
     * Copies the default, so changing this field never changes the constant.
     */
    private final Dimension m_AcquisitionThumbnailResolution = new Dimension(DEFAULT_ACQUISITION_THUMBNAIL_RESOLUTION);

    /**
     * Data review starts from the same 128 x 128 default as acquisition.
     */
    private final Dimension m_DataReviewThumbnailResolution = new Dimension(DEFAULT_ACQUISITION_THUMBNAIL_RESOLUTION);

    /** The acquisition display shows every m_RefreshRate-th image. */
    private int m_RefreshRate = 1;

    /** At most this many seconds pass between two writes of a running scan's XDCE file. */
    private int m_XDCEWriteInterval = 10;

    private PerformanceManager()
    {
    }

    /**
     * @return the one performance manager
     */
    public static PerformanceManager getSharedInstance()
    {
        return s_Instance;
    }

    /**
     * @return the size the thumbnails of acquired images fit; a copy
     */
    public synchronized Dimension getAcquisitionThumbnailResolution()
    {
        return new Dimension(m_AcquisitionThumbnailResolution);
    }

    /**
     * Sets the size the thumbnails of acquired images fit, THUMBNAILS_OFF for none, and tells the
     * "performance" listeners ("acq_thumbnails").
     */
    public void setAcquisitionThumbnailResolution(Dimension resolution)
    {
        synchronized (this)
        {
            // setSize copies width and height, so the caller's Dimension is not kept; a null
            // resolution throws here, before anything is sent.
            m_AcquisitionThumbnailResolution.setSize(resolution);
        }
        // Sent outside the monitor, so listeners run without this manager's lock and receive their
        // own copy of the size.
        EventNotifier.notifyPerformancePropertyChanged("acq_thumbnails", new Dimension(resolution));
    }

    /**
     * @return the size of the thumbnails made for data review; a copy
     */
    public synchronized Dimension getDataReviewThumbnailResolution()
    {
        return new Dimension(m_DataReviewThumbnailResolution);
    }

    /**
     * Sets the size of the thumbnails made for data review, THUMBNAILS_OFF for none, and tells the
     * "performance" listeners ("dr_thumbnails").
     */
    public void setDataReviewThumbnailResolution(Dimension resolution)
    {
        synchronized (this)
        {
            m_DataReviewThumbnailResolution.setSize(resolution);
        }
        EventNotifier.notifyPerformancePropertyChanged("dr_thumbnails", new Dimension(resolution));
    }

    /**
     * @return every how many acquired images the acquisition display is refreshed
     */
    public synchronized int getRefreshRate()
    {
        // Read under the monitor, so a value set on another thread is seen.
        return m_RefreshRate;
    }

    /**
     * Sets every how many acquired images the acquisition display is refreshed (at least 1), and
     * tells the "performance" listeners ("refresh_rate").
     */
    public void setRefreshRate(int refreshRate)
    {
        synchronized (this)
        {
            // 0 and -5 both become 1, meaning every image; 3 stays 3, meaning every third image.
            m_RefreshRate = Math.max(1, refreshRate);
        }
        // The clamped value is sent, the same one stored, so listeners never see a rate below 1.
        EventNotifier.notifyPerformancePropertyChanged("refresh_rate", Integer.valueOf(Math.max(1, refreshRate)));
    }

    /**
     * @return the most seconds between two writes of a running scan's XDCE file
     */
    public synchronized int getXDCEWriteInterval()
    {
        return m_XDCEWriteInterval;
    }

    /**
     * Sets the most seconds between two writes of a running scan's XDCE file (at least 1), and
     * tells the "performance" listeners ("xdce_write_interval").
     */
    public void setXDCEWriteInterval(int seconds)
    {
        synchronized (this)
        {
            // Clamped the same way: 0 seconds is stored and sent as 1.
            m_XDCEWriteInterval = Math.max(1, seconds);
        }
        EventNotifier.notifyPerformancePropertyChanged("xdce_write_interval", Integer.valueOf(Math.max(1, seconds)));
    }
}
