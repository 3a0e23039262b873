package com.api.scripting;

/**
 * The protocol's time schedule as scripts see it.
 */
public interface IJyTimeSchedule
{
    /**
     * Writes this object to the log, indented by the given number of spaces.
     */
    void print(int indent);
}
