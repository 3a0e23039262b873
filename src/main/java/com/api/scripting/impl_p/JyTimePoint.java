/*
 * Pairs one time point of a protocol with the settings view it came from, for scripts. print
 * writes only the time point's index to the debug log as one element.
 */
package com.api.scripting.impl_p;

import com.api.applications.boxer.data.protocoldesign.TimePoint;
import com.api.framework.util.Debug;
import com.api.scripting.IJyTimePoint;

/**
 * A time point of a protocol as scripts see it, with the settings it is scanned with.
 */
public class JyTimePoint implements IJyTimePoint
{
    private final TimePoint m_TimePoint;
    private final JySettings m_Settings;

    public JyTimePoint(TimePoint timePoint, JySettings settings)
    {
        m_TimePoint = timePoint;
        m_Settings = settings;
    }

    @Override
    public void print(int indent)
    {
        Debug.info("<TimePoint index=\"" + m_TimePoint.getIndex() + "\"/>");
    }
}
