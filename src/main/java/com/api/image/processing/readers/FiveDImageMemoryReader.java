/*
 * Locates rows of one plane inside a single byte array that holds every plane of an image, and
 * copies them out. Offsets come only from the image's width, height, channel and z-section counts
 * and pixel byte size, so the array must follow that layout.
 */
package com.api.image.processing.readers;

import com.api.framework.geometry.Region5D;
import com.api.image.FiveDImage;

/**
 * Reads rows from pixel data an image holds in memory: every plane one after the other, channel
 * fastest, then z-section, then time point, each plane row by row in the image's data type and
 * byte order.
 */
public class FiveDImageMemoryReader
{
    private final FiveDImage m_Image;
    private final byte[] m_Pixels;

    /**
     * @param image  the image the pixels belong to; its size, counts and data type give the layout
     * @param pixels the pixel data
     */
    public FiveDImageMemoryReader(FiveDImage image, byte[] pixels)
    {
        m_Image = image;
        m_Pixels = pixels;
    }

    /**
     * Copies rows of one plane into a buffer.
     *
     * @param region the plane and rows to copy
     * @param buffer where the rows go
     * @param offset index in the buffer of the first byte
     * @return true when the rows lie inside the pixel data and were copied
     */
    public boolean readRows(Region5D region, byte[] buffer, int offset)
    {
        int lineBytes = m_Image.getImageWidth() * m_Image.getDestinationDataTypeByteSize();
        // The plane index puts channel fastest. With 3 channels and 5 z-sections, time 1, z 2,
        // channel 1 is plane (1*5+2)*3+1 = 22.
        int plane = (region.getTimepoint() * m_Image.getNumZSections() + region.getZSection()) * m_Image.getNumChannels()
            + region.getChannel();
        // The offset is computed in long, so offsets beyond the int range fail the bounds check
        // instead of wrapping to a wrong index.
        long start = ((long) plane * m_Image.getImageHeight() + region.getY1()) * lineBytes;
        int length = region.getNumRows() * lineBytes;
        // Only the source array is checked. The buffer must have room for length bytes from
        // offset, or arraycopy throws.
        if ((start < 0) || (start + length > m_Pixels.length))
        {
            return false;
        }
        System.arraycopy(m_Pixels, (int) start, buffer, offset, length);
        return true;
    }
}
