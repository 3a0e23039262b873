/*
 * Reads and writes greyscale TIFF files and exposes their tags. registerFileFormat sets the shared
 * s_FileFormat that getFileFormat returns. To read a file, call initializeDecoder, which makes a
 * TiffDecoder for the path, and then readMetaData. readMetaData copies the decoder's page frames
 * into m_TiffFrames and takes the file statistics from tag 65400. retrieveImageInfo and
 * getTiffFrame then work on those frames. The static writeImage goes the other way: it builds a
 * one-page 16-bit file and writes that same tag into it, so a file this class writes carries its
 * statistics when it is read back.
 */
package com.api.image.formats;

import com.api.framework.geometry.Region5D;
import com.api.framework.util.Debug;
import com.api.image.FileFormatManager;
import com.api.image.FiveDImage;
import com.api.image.exception.ErrorProcessingFileException;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.exception.InvalidFileFormatException;
import com.api.image.exception.InvalidRequestForDecoderTypeException;
import com.api.image.exception.UnsupportedDecoderTypeException;
import com.api.image.exception.UnsupportedFileFormatException;
import com.api.image.formats.codecs.IDecoder;
import com.api.image.formats.codecs.TiffDecoder;
import com.api.image.formats.tiff.IFDEntry;
import com.api.image.formats.tiff.TiffFrame;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A TIFF file read and written through javax.imageio: greyscale pages of 8 or 16 bits, each page a
 * z-section. The directory entries (tags) of every page are kept. Besides the resolution tags
 * (282/283, pixels per centimetre with denominator 1) the program keeps the statistics of a file
 * in its private tag 65400: three doubles, minimum, maximum and mean of the pixel values.
 */
public class TiffImage extends FiveDImage
{
    /** Text description of the format. */
    public static final String FILE_FORMAT_NAME = "TIFF Image File";

    /** Tag XResolution: pixels per resolution unit across. */
    public static final int TAG_X_RESOLUTION = 282;
    /** Tag YResolution: pixels per resolution unit down. */
    public static final int TAG_Y_RESOLUTION = 283;
    /** Private tag holding minimum, maximum and mean pixel value as doubles. */
    public static final int TAG_STATISTICS = 65400;

    /** Used to describe the image to the image API; set by registerFileFormat. */
    public static FileFormat s_FileFormat;

    /** Values of a tag listed before the rest is cut short. */
    private static final int MAX_LISTED_VALUES = 16;

    /** ResolutionUnit value for centimetres. */
    private static final int RESOLUTION_UNIT_CENTIMETER = 3;

    /**
     * Starts empty rather than null, so retrieveImageInfo lists nothing and readMetaData's loop
     * finds nothing before any file has been read.
     */
    private TiffFrame[] m_TiffFrames = new TiffFrame[0];

    /**
     * Registers this file format (".tif", ".tiff", readable and writeable) with the
     * FileFormatManager.
     */
    public static void registerFileFormat()
    {
        s_FileFormat = new FileFormat("com.api.image.formats.TiffImage", FILE_FORMAT_NAME, ".tif", new String[] {".tif", ".tiff"});
        s_FileFormat.setDataFormat(true);
        s_FileFormat.setPictureFormat(false);
        s_FileFormat.setReadable(true);
        s_FileFormat.setWriteable(true);
        // These flags declare both signed and unsigned 16-bit pixels. The static writeImage itself
        // accepts only unsigned 16-bit images.
        s_FileFormat.setUnsigned8BitDataSupported(true);
        s_FileFormat.setUnsigned16BitDataSupported(true);
        s_FileFormat.setSigned16BitDataSupported(true);
        FileFormatManager.getSharedInstance().registerFileFormat(s_FileFormat);
    }

    /**
     * Writes channel 0, z-section 0, time point 0 of an unsigned 16-bit image (such as a
     * ScannerImage) as a one-page 16-bit greyscale TIFF file, with its resolution, an optional
     * description and its statistics (tag 65400).
     *
     * @param image        the image to write
     * @param path         path of the file; an existing file is replaced
     * @param umPerPixelX  pixel width in micrometres; 0 or NaN writes no resolution
     * @param umPerPixelY  pixel height in micrometres; 0 or NaN writes no resolution
     * @param description  text for the ImageDescription tag (270), or null for none
     * @throws IOException when the image is not unsigned 16-bit, its pixels cannot be read, or the
     *                     file cannot be written
     */
    public static void writeImage(FiveDImage image, String path, float umPerPixelX, float umPerPixelY, String description)
        throws IOException
    {
        // The check comes before any buffer is allocated, so an image of another type costs no
        // work before the IOException.
        if (image.getDestinationDataType() != DATA_TYPE_UNSIGNED_16BIT)
        {
            throw new IOException("Only unsigned 16-bit images are written as TIFF, not " + getDataTypeAsString(image.getDestinationDataType()));
        }
        int width = image.getImageWidth();
        int height = image.getImageHeight();
        // Two bytes per pixel. For example, a 1024 x 1024 plane uses a 2097152-byte buffer.
        byte[] plane = new byte[width * height * 2];
        if (!image.getDataAtDomain(new Region5D(0, 0, 0, 0, height - 1), "TiffImage.writeImage", 0, plane))
        {
            throw new IOException("Cannot read the pixels of " + image.getReferenceName());
        }

        // copy the pixels into a 16-bit grey picture, taking the statistics on the way
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
        // This array is the raster's own storage, so values stored into it become the picture's
        // pixels.
        short[] samples = ((DataBufferUShort) picture.getRaster().getDataBuffer()).getData();
        // The minimum and maximum start at the int extremes, so the first pixel sets both. If the
        // plane has no pixels, the loop never runs. Then min and max keep these extremes and the
        // mean becomes 0/0, which is NaN.
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        double sum = 0;
        for (int i = 0; i < samples.length; i++)
        {
            // The image's own ByteArrayIOObject reads the two bytes at offset i*2, so the byte
            // order is the image's own.
            int value = image.getByteArrayIOObject().readUShort(i * 2, plane);
            // The cast keeps the low 16 bits. For example, 40000 is stored as the short -25536,
            // which the USHORT raster reads back as 40000.
            samples[i] = (short) value;
            min = Math.min(min, value);
            max = Math.max(max, value);
            sum += value;
        }

        // next() throws NoSuchElementException when no TIFF writer is installed.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // The directory starts from the writer's default metadata for this picture's type, so the
        // baseline tags that describe 16-bit grey are already present before the tags below are
        // added.
        TIFFDirectory directory = TIFFDirectory.createFromMetadata(writer.getDefaultImageMetadata(new ImageTypeSpecifier(picture), param));
        BaselineTIFFTagSet baseline = BaselineTIFFTagSet.getInstance();
        // A NaN size fails both comparisons, just as 0 does, so neither writes resolution tags.
        if ((umPerPixelX > 0) && (umPerPixelY > 0))
        {
            // 10000 micrometres make a centimetre, so this gives pixels per centimetre over a
            // denominator of 1. For example, 0.65 µm per pixel gives round(15384.6), which is
            // 15385.
            directory.addTIFFField(new TIFFField(baseline.getTag(TAG_X_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1,
                new long[][] {{Math.round(10000.0 / umPerPixelX), 1}}));
            directory.addTIFFField(new TIFFField(baseline.getTag(TAG_Y_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1,
                new long[][] {{Math.round(10000.0 / umPerPixelY), 1}}));
            directory.addTIFFField(new TIFFField(baseline.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT), RESOLUTION_UNIT_CENTIMETER));
        }
        if (description != null)
        {
            directory.addTIFFField(new TIFFField(baseline.getTag(BaselineTIFFTagSet.TAG_IMAGE_DESCRIPTION), TIFFTag.TIFF_ASCII, 1,
                new String[] {description}));
        }
        // The bit mask lets the tag hold only TIFF_DOUBLE values. The tag is built here because
        // the baseline tag set does not list this private tag number.
        TIFFTag statisticsTag = new TIFFTag("Statistics", TAG_STATISTICS, 1 << TIFFTag.TIFF_DOUBLE);
        // The mean is the unweighted average of all pixels. For example, pixels 0, 100 and 200
        // write min 0, max 200 and mean 100.0.
        directory.addTIFFField(new TIFFField(statisticsTag, TIFFTag.TIFF_DOUBLE, 3,
            new double[] {min, max, sum / samples.length}));

        // an existing file is removed first, as the output stream does not shorten it
        File file = new File(path);
        if (file.exists() && !file.delete())
        {
            throw new IOException("Cannot replace " + path);
        }
        // The try block closes the stream and the finally block disposes the writer, even when
        // write throws.
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file))
        {
            writer.setOutput(out);
            // No stream metadata is passed (null); all the tags travel in the image metadata built
            // from the directory.
            writer.write(null, new IIOImage(picture, null, directory.getAsMetadata()), param);
        }
        finally
        {
            writer.dispose();
        }
    }

    /**
     * @param tag     a tag number
     * @param entries the directory entries of a page
     * @return the entry with the tag, or null when the page has none
     */
    public static IFDEntry findTag(int tag, IFDEntry[] entries)
    {
        for (IFDEntry entry : entries)
        {
            // Scans the entries in order and returns the first one with the tag, so a repeated tag
            // yields only its first entry.
            if (entry.getTag() == tag)
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * Creates an empty TIFF image; call initializeDecoder and readMetaData to read a file.
     */
    public TiffImage()
    {
        setReferenceName("TiffImage:" + System.nanoTime());
        setDataReader(0, new DecodedImageReader(this, "TiffImage"));
    }

    @Override
    public FileFormat getFileFormat()
    {
        return s_FileFormat;
    }

    /**
     * Only URI_DECODER is accepted, with the file path as attribute.
     */
    @Override
    public void initializeDecoder(IDecoder.DECODER_TYPE decoderType, Object decoderAttribute) throws UnsupportedDecoderTypeException
    {
        if (decoderType != IDecoder.DECODER_TYPE.URI_DECODER)
        {
            throw new UnsupportedDecoderTypeException("initializeDecoder() - TiffImage reads files only, not " + decoderType);
        }
        close();
        // Reads only from a path. Any attribute that is not a String throws a ClassCastException
        // here.
        m_Decoder = new TiffDecoder(this, (String) decoderAttribute);
    }

    /**
     * Reads the description and the page directories. When pages carry the statistics tag, the
     * file minimum, maximum and mean of channel 0 are taken from it (minimum and maximum over the
     * pages, the mean of the means).
     */
    @Override
    public boolean readMetaData() throws ErrorProcessingFileException, FileNotFoundException, FailedToAllocateMemoryException,
        InvalidFileFormatException, InvalidRequestForDecoderTypeException, IOException, UnsupportedDecoderTypeException,
        UnsupportedFileFormatException
    {
        // The parent runs first; only afterwards are the frames taken from the decoder. The cast
        // below needs initializeDecoder to have set a TiffDecoder.
        boolean success = super.readMetaData();
        m_TiffFrames = ((TiffDecoder) m_Decoder).getTiffFrames();

        // NaN means "no page seen yet". The first page with the tag seeds min and max, and later
        // pages only narrow or widen them.
        float min = Float.NaN;
        float max = Float.NaN;
        double meanSum = 0;
        int count = 0;
        for (TiffFrame frame : m_TiffFrames)
        {
            IFDEntry statistics = findTag(TAG_STATISTICS, frame.getIFDArray());
            // Entries with fewer than three values are skipped, so the three reads of getAsDouble
            // below stay in range.
            if ((statistics != null) && (statistics.getCount() >= 3))
            {
                min = Float.isNaN(min) ? (float) statistics.getAsDouble(0) : Math.min(min, (float) statistics.getAsDouble(0));
                max = Float.isNaN(max) ? (float) statistics.getAsDouble(1) : Math.max(max, (float) statistics.getAsDouble(1));
                // The mean is the average of the page means, each page counting the same. For
                // example, page means 100 and 200 give 150, whatever the pages' sizes.
                meanSum += statistics.getAsDouble(2);
                count++;
            }
        }
        // When no page carries the tag, the file values set by the parent are left as they are,
        // and only a debug line is logged.
        if (count > 0)
        {
            setFileChannelMinValue(0, min);
            setFileChannelMaxValue(0, max);
            setFileChannelMeanValue(0, (float) (meanSum / count));
        }
        else
        {
            Debug.debug("TiffImage.readMetaData() - " + getFullFilename() + " carries no statistics tag");
        }
        return success;
    }

    /**
     * Lists the file's tags under a tree node, read by readMetaData: one child per tag, "Name
     * (number): values", under one child per page when the file has several pages. A node that
     * has children already is left as it is, so listing again adds nothing.
     *
     * @param node the node to list the tags under
     */
    public void retrieveImageInfo(DefaultMutableTreeNode node)
    {
        // Any existing child counts, including ones added by the caller, so a node that is not
        // empty is never filled.
        if (node.getChildCount() > 0)
        {
            return;
        }
        for (int page = 0; page < m_TiffFrames.length; page++)
        {
            DefaultMutableTreeNode pageNode = node;
            // With a single page, the tags hang straight under the given node, with no "Page 0"
            // level in between.
            if (m_TiffFrames.length > 1)
            {
                pageNode = new DefaultMutableTreeNode("Page " + page);
                node.add(pageNode);
            }
            for (IFDEntry entry : m_TiffFrames[page].getIFDArray())
            {
                pageNode.add(new DefaultMutableTreeNode(_describe(entry)));
            }
        }
    }

    /**
     * @return the page directory of a plane; every channel of a page shares its directory
     */
    public TiffFrame getTiffFrame(int channel, int zSection, int timePoint)
    {
        // Channels are ignored and pages run z-section first within each time point. For example,
        // with 5 z-sections, time point 2 and z-section 3 give page 13. An index past the frames
        // read throws ArrayIndexOutOfBoundsException.
        return m_TiffFrames[timePoint * getNumZSections() + zSection];
    }

    /**
     * @return "Name (number): values" of a tag, the values cut short after MAX_LISTED_VALUES
     */
    private static String _describe(IFDEntry entry)
    {
        // The private statistics tag is given its name here, and every other tag takes the entry's
        // own name.
        String name = (entry.getTag() == TAG_STATISTICS) ? "Statistics (min, max, mean)" : entry.getTagName();
        StringBuilder text = new StringBuilder(name).append(" (").append(entry.getTag()).append("): ");
        // For example, an entry with 20 values lists the first 16 and then ", ... (20 values)". An
        // entry with 16 or fewer values lists them all and has no suffix.
        int count = Math.min(entry.getCount(), MAX_LISTED_VALUES);
        for (int i = 0; i < count; i++)
        {
            text.append((i > 0) ? ", " : "").append(entry.getValueAsString(i));
        }
        if (entry.getCount() > count)
        {
            text.append(", ... (").append(entry.getCount()).append(" values)");
        }
        return text.toString();
    }
}
