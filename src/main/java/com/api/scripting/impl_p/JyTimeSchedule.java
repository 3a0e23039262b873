/*
 * Presents a protocol's time schedule to scripts; print logs whether the schedule is enabled, then
 * nests one element for each of its time points.
 */
package com.api.scripting.impl_p;

import com.api.applications.boxer.data.protocoldesign.TimePoint;
import com.api.applications.boxer.data.protocoldesign.TimeSchedule;
import com.api.framework.util.Debug;
import com.api.scripting.IJyTimeSchedule;

/**
 * The time schedule of a protocol as scripts see it.
 */
public class JyTimeSchedule implements IJyTimeSchedule
{
    private final TimeSchedule m_Schedule;
    private final JySettings m_Settings;

    public JyTimeSchedule(TimeSchedule schedule, JySettings settings)
    {
        m_Schedule = schedule;
        m_Settings = settings;
    }

    @Override
    public void print(int indent)
    {
        Debug.info("<TimeSchedule enabled=\"" + m_Schedule.isEnabled() + "\">");
        for (TimePoint point : m_Schedule.getTimes().getTimePoints())
        {
            // A new JyTimePoint is made for each point on every print, and each shares this
            // schedule's settings, so nothing is cached between calls.
            new JyTimePoint(point, m_Settings).print(indent + 4);
        }
        Debug.info("</TimeSchedule>");
    }
}
