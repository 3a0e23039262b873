package com.api.scripting;

import java.util.Map;

/**
 * The plate or slide holder of a protocol as scripts see it.
 */
public interface IJyDevice
{
    /**
     * @return the wells by well ID (as ImageStack.makeIdFromLabel gives it)
     */
    Map<String, IJyWell> getWellMap();

    /**
     * Writes this object to the log, indented by the given number of spaces.
     */
    void print(int indent);
}
