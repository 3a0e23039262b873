/*
 * Decodes an image file through a javax.imageio reader into a FiveDImage, one page and one band at
 * a time. readMetaData and readRows both go through _getReader, which opens the file and takes the
 * first reader registered for the format name the first time it is needed. The stream and reader
 * then stay open and are shared by later calls until closeDecoder releases them; the next call
 * after that reopens the file. readMetaData must run before readRows, because readRows takes its
 * output data type from the image that readMetaData fills.
 */
package com.api.image.formats.codecs;

import com.api.framework.util.InterfaceByteArrayIO;
import com.api.image.FiveDImage;
import com.api.image.FiveDImageConstants;
import com.api.image.exception.InvalidFileFormatException;

import java.awt.Rectangle;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Decodes an image file through a javax.imageio reader. Each page of the file is a z-section and
 * each band a channel; rows are decoded on request, so a band of rows costs only its own
 * decoding where the format allows it. The file is opened on first use and again after
 * closeDecoder.
 */
public class ImageIODecoder extends ImageDecoder
{
    /** The image the decoder describes and fills. */
    protected final FiveDImage m_Image;

    /**
     * Passed to ImageIO.getImageReadersByFormatName each time the file is opened; fixed for the
     * decoder's life.
     */
    private final String m_FormatName;
    /**
     * Non-null together with m_Reader: _getReader sets both and closeDecoder clears both.
     */
    private ImageInputStream m_Stream;
    /**
     * Null means the file is not open, which makes _getReader open it on the next call.
     */
    private ImageReader m_Reader;

    /**
     * @param image      the image to describe and fill
     * @param formatName the javax.imageio format name, e.g. "tiff" or "jpeg"
     * @param uri        path of the file
     */
    public ImageIODecoder(FiveDImage image, String formatName, String uri)
    {
        super(uri);
        m_Image = image;
        m_FormatName = formatName;
    }

    @Override
    public synchronized void closeDecoder()
    {
        // Clearing the field, not just disposing the reader, is what makes _getReader reopen the
        // file later.
        if (m_Reader != null)
        {
            m_Reader.dispose();
            m_Reader = null;
        }
        if (m_Stream != null)
        {
            try
            {
                // A failed close is ignored so the field is still cleared below and a later call
                // can reopen the file.
                m_Stream.close();
            }
            catch (IOException e)
            {
                // nothing more to release
            }
            m_Stream = null;
        }
    }

    /**
     * Reads size, page count, band count and pixel type of the file into the image: pages become
     * z-sections, bands channels (all enabled), one time point.
     *
     * @param headerData not used; the header is read from the file
     */
    @Override
    public synchronized boolean readMetaData(byte[] headerData) throws FileNotFoundException, IOException, InvalidFileFormatException
    {
        ImageReader reader = _getReader();
        // With true the reader may scan the whole file, so the count is exact; a 30-page file
        // gives 30 z-sections.
        int pages = reader.getNumImages(true);
        // Only page 0 is inspected for the data type and band count; the other pages are treated
        // as having the same.
        SampleModel sampleModel = reader.getRawImageType(0).getSampleModel();
        // Any DataBuffer type _toDataTypeID does not map, such as TYPE_INT, ends here with
        // InvalidFileFormatException.
        int dataType = _toDataTypeID(sampleModel.getDataType());
        int bands = sampleModel.getNumBands();
        // Checked before any setter runs, so a file with too many bands leaves the image
        // unchanged.
        if (bands > FiveDImageConstants.MAX_CHANNELS)
        {
            throw new InvalidFileFormatException(getUri() + " has " + bands + " bands; at most " + FiveDImageConstants.MAX_CHANNELS
                + " channels are supported");
        }

        File file = new File(getUri());
        m_Image.setFullFilename(getUri());
        m_Image.setFilename(file.getName());
        m_Image.setDisplayedImagePath(getUri());
        m_Image.setReferenceName(file.getAbsolutePath());
        m_Image.setImageWidth(reader.getWidth(0));
        m_Image.setImageHeight(reader.getHeight(0));
        m_Image.setNumChannels(bands);
        m_Image.setNumZSections(pages);
        m_Image.setNumTimePoints(1);
        m_Image.setDestinationDataType(dataType);
        // Every slot up to MAX_CHANNELS is written, so channels enabled for an earlier, wider
        // image are switched off; with 3 bands, channels 0 to 2 are enabled and the rest disabled.
        for (int i = 0; i < FiveDImageConstants.MAX_CHANNELS; i++)
        {
            m_Image.setChannelEnabled(i, i < bands);
        }
        return true;
    }

    /**
     * Decodes rows y1 to y2 of one band of one page into the buffer from index 0, in the image's
     * data type, little-endian.
     *
     * @return true when decoded
     */
    public synchronized boolean readRows(int band, int page, int y1, int y2, byte[] buffer) throws IOException
    {
        ImageReader reader = _getReader();
        int width = reader.getWidth(page);
        // Both ends are inclusive: y1 = 10 and y2 = 19 give 10 rows.
        int rows = y2 - y1 + 1;
        ImageReadParam param = reader.getDefaultReadParam();
        // Only the requested rows are decoded, at full width; the returned raster starts at (0, 0)
        // for row y1, which is why getSamples below reads from (0, 0).
        param.setSourceRegion(new Rectangle(0, y1, width, rows));
        Raster raster = reader.read(page, param).getRaster();

        InterfaceByteArrayIO io = m_Image.getByteArrayIOObject();
        // The type recorded by readMetaData decides the encoding and the bytes per sample: 1, 2 or
        // 4.
        int dataType = m_Image.getDestinationDataType();
        int index = 0;
        if (dataType == FiveDImageConstants.DATA_TYPE_FLOAT)
        {
            // Floats are read as floats to keep fractions; 4 bytes each, so sample 3 is written at
            // byte 12.
            float[] samples = raster.getSamples(0, 0, width, rows, band, (float[]) null);
            for (float sample : samples)
            {
                io.writeFloat(sample, index * 4, buffer);
                index++;
            }
            return true;
        }

        // Samples come in row order, width times rows of them: width 512 and 10 rows give 5120
        // samples, 10240 bytes for a 16-bit type, which the buffer must hold.
        int[] samples = raster.getSamples(0, 0, width, rows, band, (int[]) null);
        for (int sample : samples)
        {
            switch (dataType)
            {
                case FiveDImageConstants.DATA_TYPE_UNSIGNED_8BIT:
                case FiveDImageConstants.DATA_TYPE_SIGNED_8BIT:
                    // The cast keeps the low 8 bits; an unsigned 200 is stored as the byte -56,
                    // with the same bits.
                    buffer[index] = (byte) sample;
                    break;
                case FiveDImageConstants.DATA_TYPE_SIGNED_16BIT:
                    io.writeShort((short) sample, index * 2, buffer);
                    break;
                case FiveDImageConstants.DATA_TYPE_UNSIGNED_16BIT:
                    // The int sample, up to 65535, is handed over without a cast to short.
                    io.writeUShort(sample, index * 2, buffer);
                    break;
                default:
                    // An unhandled type returns false at the first sample, before anything is
                    // written.
                    return false;
            }
            index++;
        }
        return true;
    }

    /**
     * @return the open reader, opening the file first when needed
     */
    protected ImageReader _getReader() throws IOException
    {
        // Callers in this class hold the decoder's lock, so two threads cannot open the file at
        // once.
        if (m_Reader == null)
        {
            File file = new File(getUri());
            // A missing path or a directory is rejected with FileNotFoundException before any
            // stream is opened.
            if (!file.isFile())
            {
                throw new FileNotFoundException(getUri());
            }
            m_Stream = ImageIO.createImageInputStream(file);
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(m_FormatName);
            if (!readers.hasNext())
            {
                // Closing here leaves both fields null after a failed open, so the next call tries
                // again from the start.
                m_Stream.close();
                m_Stream = null;
                throw new IOException("No javax.imageio reader for " + m_FormatName);
            }
            m_Reader = readers.next();
            // seekForwardOnly false allows pages to be read in any order and more than once;
            // ignoreMetadata false keeps the page metadata TiffDecoder reads.
            m_Reader.setInput(m_Stream, false, false);
        }
        return m_Reader;
    }

    /**
     * @return the pixel data type ID for a java.awt.image.DataBuffer type
     */
    private int _toDataTypeID(int dataBufferType) throws InvalidFileFormatException
    {
        // TYPE_BYTE is taken as unsigned, as Java rasters treat it, so this mapping never yields a
        // signed 8-bit type.
        switch (dataBufferType)
        {
            case DataBuffer.TYPE_BYTE:
                return FiveDImageConstants.DATA_TYPE_UNSIGNED_8BIT;
            case DataBuffer.TYPE_USHORT:
                return FiveDImageConstants.DATA_TYPE_UNSIGNED_16BIT;
            case DataBuffer.TYPE_SHORT:
                return FiveDImageConstants.DATA_TYPE_SIGNED_16BIT;
            case DataBuffer.TYPE_FLOAT:
                return FiveDImageConstants.DATA_TYPE_FLOAT;
            default:
                throw new InvalidFileFormatException(getUri() + " has pixels of an unsupported type (" + dataBufferType + ")");
        }
    }
}
