/*
 * Immutable event carrying the two ends a range slider was moved to, for RangeSliderEventListener;
 * they are stored as given, without checking their order.
 */
package com.api.applications.boxer.events;

import java.util.EventObject;

/**
 * The range a range slider was moved to.
 */
@SuppressWarnings("serial")
public class RangeSliderEvent extends EventObject
{
    private final int m_Min;
    private final int m_Max;

    /**
     * @param source the slider
     * @param min    the lower end of the range
     * @param max    the upper end of the range
     */
    public RangeSliderEvent(Object source, int min, int max)
    {
        super(source);
        m_Min = min;
        m_Max = max;
    }

    public int getRangeMinValue()
    {
        return m_Min;
    }

    public int getRangeMaxValue()
    {
        return m_Max;
    }
}
