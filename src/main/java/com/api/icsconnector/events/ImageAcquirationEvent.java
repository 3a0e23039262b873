/*
 * Carries the end of an image, or the release of the acquisition lock, to each
 * ImageAcquirationEventListener. ScanManager fires EID_SNAP_SHOT_FINISHED with scan type 1 after
 * an image it keeps, and during a scan only for every refresh-rate-th image.
 */
package com.api.icsconnector.events;

import java.util.EventObject;

/**
 * Tells that the instrument finished an image, or released the acquisition lock.
 */
@SuppressWarnings("serial")
public class ImageAcquirationEvent extends EventObject
{
    public static final int EID_SNAP_SHOT_FINISHED = 1;
    public static final int EID_LOCK_RELEASE = 2;

    private int m_EventID;
    private int m_ScanType;

    /**
     * @param scanType 1 for a snapshot, 0 for other images.
     */
    public ImageAcquirationEvent(Object source, int eventID, int scanType)
    {
        super(source);
        m_EventID = eventID;
        m_ScanType = scanType;
    }

    public int getEventID()
    {
        return m_EventID;
    }

    public int getScanType()
    {
        return m_ScanType;
    }
}
