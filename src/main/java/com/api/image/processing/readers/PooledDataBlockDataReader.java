/*
 * A thin adapter that forwards row requests unchanged to a FiveDImageDataProcessor. Callers
 * reading through it get exactly that processor's output, with rows counted from the top of its
 * output bounds, and true only when the processor read them.
 */
package com.api.image.processing.readers;

import com.api.image.processing.dataprocessors.FiveDImageDataProcessor;

/**
 * Reads rows of a processor's output, which the processor serves from its pooled data blocks.
 */
public class PooledDataBlockDataReader
{
    private final FiveDImageDataProcessor m_Source;

    /**
     * @param source the processor to read from
     */
    public PooledDataBlockDataReader(FiveDImageDataProcessor source)
    {
        m_Source = source;
    }

    /**
     * Reads rows y1 to y2 of the source's output into the buffer from index 0.
     *
     * @return true when the rows were read
     */
    public boolean readRows(int channel, int zSection, int timePoint, int y1, int y2, byte[] buffer)
    {
        return m_Source.readOutputRows(channel, zSection, timePoint, y1, y2, buffer);
    }
}
