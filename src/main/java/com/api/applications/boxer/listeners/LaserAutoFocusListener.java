/*
 * Callback interface for LaserAutoFocusEvent, implemented by code that reacts to changes of laser
 * autofocus settings.
 */
package com.api.applications.boxer.listeners;

import com.api.applications.boxer.events.LaserAutoFocusEvent;

import java.util.EventListener;

/**
 * Told when a laser autofocus setting changes.
 */
public interface LaserAutoFocusListener extends EventListener
{
    void laserAutoFocusStateChange(LaserAutoFocusEvent event);
}
