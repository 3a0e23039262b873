package com.api.scripting;

/**
 * A field of a well as scripts see it: its offset from the well centre.
 */
public interface IJyField
{
    /**
     * Writes this object to the log, indented by the given number of spaces.
     */
    void print(int indent);
}
