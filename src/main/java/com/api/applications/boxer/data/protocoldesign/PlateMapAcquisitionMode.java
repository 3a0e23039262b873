/*
 * Wraps one FieldOffsets, created with the object and returned by reference for in-place changes.
 */
package com.api.applications.boxer.data.protocoldesign;

/**
 * How the fields of each well are placed.
 */
public class PlateMapAcquisitionMode
{
    private FieldOffsets m_FieldOffsets = new FieldOffsets();

    public FieldOffsets getFieldOffsets()
    {
        return m_FieldOffsets;
    }
}
