/*
 * Wraps one 16-bit image plane that the scanner returned, without reading a file. The constructor
 * takes the size from the reply's meta lines and checks the byte count against it. It then sets
 * the size and data type, makes a memory reader over the pixel bytes, and last computes the
 * plane's minimum, maximum and mean. getMemoryReader hands that reader to the image API. The
 * setters record where the image was taken, and toString reports it.
 */
package com.api.image.formats;

import com.api.framework.util.Debug;
import com.api.image.FiveDImage;
import com.api.image.analysis.MinMaxMean;
import com.api.image.exception.InvalidFileFormatException;
import com.api.image.processing.readers.FiveDImageMemoryReader;

/**
 * An image the scanner returned: one plane of unsigned 16-bit little-endian pixels held in
 * memory, with the size given by its meta lines ("Width:value", "Height:value"), and where it was
 * taken (well, field, stage Z). Its file minimum, maximum and mean are computed when it is made.
 */
public class ScannerImage extends FiveDImage
{
    private final FiveDImageMemoryReader m_MemoryReader;
    /**
     * The field index -1 and the stage Z NaN mean "not set", and toString prints them that way
     * until the setters run.
     */
    private int m_FieldIndex = -1;
    private String m_WellID;
    private float m_StagePositionZ_cc = Float.NaN;

    /**
     * Makes an image from a scanner reply.
     *
     * @param metaLines the reply's "tag:value" lines; Width and Height are required
     * @param pixels    the reply's pixels, width x height unsigned 16-bit little-endian values, row
     *                  by row; kept, not copied
     * @throws InvalidFileFormatException when Width or Height is missing or the pixel count does
     *                                    not match them
     */
    public ScannerImage(String[] metaLines, byte[] pixels) throws InvalidFileFormatException
    {
        // _metaValue returns -1 for a missing tag, so a missing Width or Height fails the check
        // below. A value that is not a number throws a NumberFormatException from the lookup
        // instead.
        int width = _metaValue(metaLines, "Width");
        int height = _metaValue(metaLines, "Height");
        // Two bytes per pixel are required. For example, a 640 x 480 image needs exactly 614400
        // bytes; 614399 or 614401 bytes throw an exception.
        if ((width <= 0) || (height <= 0) || (pixels.length != width * height * 2))
        {
            throw new InvalidFileFormatException("Scanner image of " + width + " x " + height + " pixels cannot have " + pixels.length
                + " bytes of 16-bit pixels");
        }
        setReferenceName("ScannerImage:" + System.nanoTime());
        setImageWidth(width);
        setImageHeight(height);
        // The size and data type are set before the memory reader is made and before the
        // statistics are read through this image.
        setDestinationDataType(DATA_TYPE_UNSIGNED_16BIT);
        m_MemoryReader = new FiveDImageMemoryReader(this, pixels);

        MinMaxMean statistics = new MinMaxMean(1, 1, 1);
        try
        {
            // Reads the pixels through this image, so m_MemoryReader must already be set, which it
            // is on the line above.
            statistics.computeMinMaxMeanValues(this, 0);
            setFileChannelMinValue(0, statistics.getChannelMin(0));
            setFileChannelMaxValue(0, statistics.getChannelMax(0));
            setFileChannelMeanValue(0, statistics.getChannelMean(0));
        }
        catch (Exception e)
        {
            // A failure here only logs a warning. The image is still made, but its file minimum,
            // maximum and mean are left unset.
            Debug.warn(this, "ScannerImage() - statistics not computed", e);
        }
    }

    /**
     * @return reads the pixels held in memory
     */
    @Override
    public FiveDImageMemoryReader getMemoryReader()
    {
        return m_MemoryReader;
    }

    /**
     * @param fieldIndex index of the field of the well the image was taken in
     */
    public void setFieldIndex(int fieldIndex)
    {
        m_FieldIndex = fieldIndex;
    }

    /**
     * @param wellID identifier of the well the image was taken in
     */
    public void setWellID(String wellID)
    {
        m_WellID = wellID;
    }

    /**
     * @param z stage Z position of the image, in client coordinates
     */
    public void setStagePositionZ_cc(float z)
    {
        m_StagePositionZ_cc = z;
    }

    @Override
    public String toString()
    {
        return getReferenceName() + " " + getImageWidth() + "x" + getImageHeight() + " well " + m_WellID + " field " + m_FieldIndex
            + " z " + m_StagePositionZ_cc;
    }

    /**
     * @return the integer value of the first "tag:value" line with the tag, or -1 when none
     */
    private static int _metaValue(String[] metaLines, String tag)
    {
        // Only the first line carrying the tag counts, so a later duplicate is ignored.
        for (String line : metaLines)
        {
            int colon = line.indexOf(':');
            // The tag is trimmed and compared with case. A line that starts with a colon is
            // skipped, because colon > 0 rules it out. For example, " Width : 640" gives 640, but
            // "width:640" does not match "Width".
            if ((colon > 0) && line.substring(0, colon).trim().equals(tag))
            {
                return Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        return -1;
    }
}
