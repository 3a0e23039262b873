/*
 * Holds whether time-lapse scanning is on and how many time points it has, and builds a numbered
 * TimePoint array from that count. The setter clamps the count to at least one. The count is kept
 * and used even while the schedule is disabled.
 */
package com.api.applications.boxer.data.protocoldesign;

/**
 * The time schedule of a protocol: whether the plate is scanned at several time points, and how
 * many.
 */
public class TimeSchedule
{
    private boolean m_Enabled = false;
    /**
     * Defaults to a single time point.
     */
    private int m_NumberOfTimePoints = 1;

    /**
     * @return true when the plate is scanned at several time points.
     */
    public boolean isEnabled()
    {
        return m_Enabled;
    }

    /**
     * @param enabled true when the plate is scanned at several time points.
     */
    public void setEnabled(boolean enabled)
    {
        m_Enabled = enabled;
    }

    /**
     * @return the number of time points, at least 1.
     */
    public int findNumberOfTimePoints()
    {
        return m_NumberOfTimePoints;
    }

    /**
     * @param numberOfTimePoints the number of time points, at least 1.
     */
    public void setNumberOfTimePoints(int numberOfTimePoints)
    {
        // Clamped so getTimePoints never builds an empty array: 0 or -3 become 1, and 5 stays 5.
        m_NumberOfTimePoints = Math.max(1, numberOfTimePoints);
    }

    /**
     * @return the schedule's times
     */
    public TimeSchedule getTimes()
    {
        // Returns this same object, not a copy.
        return this;
    }

    /**
     * @return a time point for each scan of the plate, in order
     */
    public TimePoint[] getTimePoints()
    {
        // Creates new TimePoint objects on every call, indexed 0 to count-1, so a count of 3 gives
        // points 0, 1 and 2; the enabled flag is not consulted.
        TimePoint[] points = new TimePoint[m_NumberOfTimePoints];
        for (int i = 0; i < points.length; i++)
        {
            points[i] = new TimePoint(i);
        }
        return points;
    }
}
