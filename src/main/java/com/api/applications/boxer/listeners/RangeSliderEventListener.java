package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.RangeSliderEvent;

import java.util.EventListener;

/**
 * Told when a range slider's range changes.
 */
public interface RangeSliderEventListener extends EventListener
{
    /**
     * @param event the new range
     */
    void rangeChanged(RangeSliderEvent event);
}
