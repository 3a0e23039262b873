package com.api.scripting;

/**
 * The camera as scripts see it.
 */
public interface IJyCamera
{
    /**
     * Writes this object to the log, indented by the given number of spaces.
     */
    void print(int indent);
}
