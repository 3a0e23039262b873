/*
 * Exposes a protocol's slide holder to scripts; it prints under the element name Slide.
 */
package com.api.scripting.impl_p;

import com.api.applications.boxer.config.devicemanager.Slide;

/**
 * A slide holder of a protocol as scripts see it.
 */
public class JySlide extends JyDevice
{
    public JySlide(Slide device)
    {
        super(device, "Slide");
    }
}
