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

    private static final PerformanceManager s_Instance = new PerformanceManager();

    private final Dimension m_AcquisitionThumbnailResolution = new Dimension(DEFAULT_ACQUISITION_THUMBNAIL_RESOLUTION);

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
            m_AcquisitionThumbnailResolution.setSize(resolution);
        }
        EventNotifier.notifyPerformancePropertyChanged("acq_thumbnails", new Dimension(resolution));
    }
}
