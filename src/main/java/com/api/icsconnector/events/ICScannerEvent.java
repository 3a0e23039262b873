/*
 * Carries a change of the instrument model to each ICScannerListener. The source is the part of
 * the model that changed: the camera, the load status or an Integer bottle constant. The id, one
 * of the EID_ constants, says which kind of change it is.
 */
package com.api.icsconnector.events;

import java.util.EventObject;

/**
 * Tells of a change of the instrument's state, by id: 0 camera position, 11 bottle volumes,
 * 15 door and load status.
 */
@SuppressWarnings("serial")
public class ICScannerEvent extends EventObject
{
    public static final int EID_CAMERA_POSITION = 0;
    public static final int EID_BOTTLE_VOLUME = 11;
    public static final int EID_LOAD_STATUS = 15;

    private int m_EventID;

    public ICScannerEvent(Object source, int eventID)
    {
        super(source);
        m_EventID = eventID;
    }

    public int getEventID()
    {
        return m_EventID;
    }

    /**
     * @return the part of the instrument model that changed.
     */
    public Object getSourceObject()
    {
        return getSource();
    }
}
