/*
 * Protocol event carrying the new time schedule by reference to TimeScheduleListener, along with
 * the sender and the protocol.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.TimeSchedule;

/**
 * Sent when the protocol's time schedule changes.
 */
public class TimeScheduleEvent extends ProtocolPropertyEvent
{
    private TimeSchedule m_TimeSchedule;

    public TimeScheduleEvent(Object source, AcquisitionProtocol protocol, TimeSchedule timeSchedule)
    {
        super(source, protocol);
        // Kept by reference, so later edits to the schedule show through the event.
        m_TimeSchedule = timeSchedule;
    }

    public TimeSchedule getTimeSchedule()
    {
        return m_TimeSchedule;
    }
}
