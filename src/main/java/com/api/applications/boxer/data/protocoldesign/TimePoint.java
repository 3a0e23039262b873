/*
 * Immutable index of one scan in a time schedule; TimeSchedule.getTimePoints creates these
 * numbered from 0 upward.
 */
package com.api.applications.boxer.data.protocoldesign;

/**
 * One scan of the plate in a protocol's time schedule.
 */
public class TimePoint
{
    private final int m_Index;

    /**
     * @param index the time point's index, from 0
     */
    public TimePoint(int index)
    {
        // Not range-checked here.
        m_Index = index;
    }

    /**
     * @return the time point's index, from 0
     */
    public int getIndex()
    {
        return m_Index;
    }
}
