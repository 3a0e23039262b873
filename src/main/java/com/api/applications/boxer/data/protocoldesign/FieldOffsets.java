package com.api.applications.boxer.data.protocoldesign;

/**
 * The placement of the fields in a well: a mode such as "standard", or "custom" for fields the
 * user placed.
 */
public class FieldOffsets
{
    private String m_Mode = "standard";

    public String getMode()
    {
        return m_Mode;
    }
}
