package com.api.scripting;

/**
 * A channel of the protocol as scripts see it.
 */
public interface IJyChannel
{
    /**
     * Writes this object to the log, indented by the given number of spaces.
     */
    void print(int indent);
}
