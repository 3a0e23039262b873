package com.api.scripting;

import com.api.icsconnector.hardware.ICCamera;

/**
 * The scanner as scripts see it.
 */
public interface IJyScanner
{
    /**
     * @return the scanner's camera sensor
     */
    ICCamera getCameraCCD();

    /**
     * Writes this object to the log, indented by the given number of spaces.
     */
    void print(int indent);
}
