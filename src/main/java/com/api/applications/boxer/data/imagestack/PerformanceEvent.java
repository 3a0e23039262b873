/*
 * Holds the time of one named scan moment; readFile creates these only for times that parsed, so
 * its events never hold a negative time.
 */
package com.api.applications.boxer.data.imagestack;

/**
 * A moment of a scan that the stack records by name, such as PLATE_SCAN_STARTED.
 */
public class PerformanceEvent
{
    /** When it happened, in milliseconds since 1970-01-01 UTC. */
    public long m_Time;

    /**
     * @param time when it happened, in milliseconds since 1970-01-01 UTC
     */
    PerformanceEvent(long time)
    {
        m_Time = time;
    }
}
