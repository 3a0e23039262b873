package com.api.applications.boxer.config.devicemanager;

/**
 * A plate or slide holder that a protocol scans.
 */
public interface IDevice
{
}
