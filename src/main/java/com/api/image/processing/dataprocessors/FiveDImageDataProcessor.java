/*
 * Sets the contract for processors whose output is a rectangle of a FiveDImage's pixels. Callers
 * first ask for the destination image and the output bounds. They then size a buffer as bounds
 * width times row count times the image's pixel byte size, and request rows counted from the top
 * of the bounds. ImagePixelScalingProcessor reads a whole plane this way.
 */
package com.api.image.processing.dataprocessors;

import com.api.image.FiveDImage;

import java.awt.Rectangle;

/**
 * A processor whose output is pixel data of a FiveDImage (the image itself, or a part of it).
 * Its output covers a rectangle of the destination image and is read row by row, in the image's
 * pixel data type and byte order.
 */
public abstract class FiveDImageDataProcessor extends DataProcessor
{
    /**
     * @param name name used in log messages
     */
    protected FiveDImageDataProcessor(String name)
    {
        super(name);
    }

    /**
     * @return the image whose pixel values this processor's output holds (the quantitative image)
     */
    public abstract FiveDImage getDestinationImage();

    /**
     * @return the part of the destination image the output covers, in image pixels; null when
     *         there is no image
     */
    public abstract Rectangle getOutputBounds();

    /**
     * Reads output rows: rows y1 to y2 of the output bounds (0 is the top row of the bounds), each
     * the full bounds width, into the buffer from index 0.
     *
     * @return true when the rows were read
     */
    public abstract boolean readOutputRows(int channel, int zSection, int timePoint, int y1, int y2, byte[] buffer);
}
