/*
 * Names a data block's band of rows by channel, z-section, time point and first and last row,
 * passing these straight to Region5D. FiveDImage creates one for each pooled block.
 */
package com.api.image;

import com.api.framework.geometry.Region5D;

/**
 * The part of an image a data block holds: rows y1 to y2 of one channel, z-section and time
 * point.
 */
public class FiveDDataBlockDomain extends Region5D
{
    /**
     * @param channel   channel index
     * @param zSection  z-section index
     * @param timepoint time point index
     * @param y1        first row
     * @param y2        last row, inclusive
     */
    public FiveDDataBlockDomain(int channel, int zSection, int timepoint, int y1, int y2)
    {
        super(channel, zSection, timepoint, y1, y2);
    }
}
