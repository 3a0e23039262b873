package com.api.applications.boxer.data;

/**
 * A galvo calibration entry of the instrument: when it was measured.
 */
public class GalvoCoords
{
    /** When the calibration was measured, in seconds. */
    public double time;
}
