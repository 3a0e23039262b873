/*
 * Exposes a protocol's plate to scripts; it prints under the element name Plate.
 */
package com.api.scripting.impl_p;

import com.api.applications.boxer.config.devicemanager.Plate;

/**
 * A plate of a protocol as scripts see it.
 */
public class JyPlate extends JyDevice
{
    public JyPlate(Plate device)
    {
        super(device, "Plate");
    }
}
