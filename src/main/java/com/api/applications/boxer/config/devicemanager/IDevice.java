package com.api.applications.boxer.config.devicemanager;

/**
 * A plate or slide holder that a protocol scans.
 */
public interface IDevice
{
    /**
     * @return the device's name, which identifies its definition.
     */
    String getName();
}
