package com.api.scripting;

/**
 * A time point of the protocol's time schedule as scripts see it.
 */
public interface IJyTimePoint
{
    /**
     * Writes this object to the log, indented by the given number of spaces.
     */
    void print(int indent);
}
