/*
 * Describes an image and serves its pixels to processing chains. Size, counts and data type are
 * set first, by a decoder's readMetaData or by setters; each such change goes through _touch,
 * which issues a new stamp and empties the block pool. getDataAtDomain checks the requested rows
 * and reads from the memory reader when there is one. Otherwise it splits the rows into bands of
 * _getBlockHeight rows, fetches or creates each band's pooled block, has data reader 0 fill it and
 * copies the wanted rows out. The pool is a least-recently-used map capped at 64 MiB. Changes are
 * announced to listeners as ImageEvents.
 */
package com.api.image;

import com.api.framework.geometry.Region5D;
import com.api.framework.util.ByteArrayIOSwapped;
import com.api.framework.util.Debug;
import com.api.framework.util.InterfaceByteArrayIO;
import com.api.image.caching.PooledDataBlock;
import com.api.image.exception.ErrorProcessingFileException;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.exception.InvalidFileFormatException;
import com.api.image.exception.InvalidRequestForDecoderTypeException;
import com.api.image.exception.UnsupportedDecoderTypeException;
import com.api.image.exception.UnsupportedFileFormatException;
import com.api.image.formats.FileFormat;
import com.api.image.formats.codecs.IDecoder;
import com.api.image.formats.codecs.ImageDecoder;
import com.api.image.processing.dataprocessors.DataProcessingAttributes;
import com.api.image.processing.dataprocessors.DataProcessorDataBlockReader;
import com.api.image.processing.dataprocessors.FiveDImageDataProcessor;
import com.api.image.processing.dataprocessors.FiveDImageProcessingAttributes;
import com.api.image.processing.readers.FiveDImageMemoryReader;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An image with X and Y, z-sections, time points and channels. Its pixels (8-bit, 16-bit or
 * float, little-endian in every buffer) are read in bands of rows: each band is a data block that
 * the image's data reader fills, usually through a decoder of the image's file, and that the image
 * keeps in its block pool until the pool is full. The image is the source processor of a
 * processing chain; it also holds per-channel state for display: enabled flags, colours, labels
 * and the file minimum, maximum and mean.
 */
public abstract class FiveDImage extends FiveDImageDataProcessor implements FiveDImageConstants
{
    /** Most bytes of data blocks one image keeps. */
    private static final long BLOCK_POOL_LIMIT_BYTES = 64L * 1024 * 1024;

    /** Colours given to channels by position when none is assigned. */
    private static final Color[] DEFAULT_CHANNEL_COLORS = {Color.blue, Color.green, Color.red, Color.cyan, Color.magenta,
        Color.yellow, Color.orange, Color.pink, Color.white};

    /** Pixel buffers of every image are little-endian. */
    private static final InterfaceByteArrayIO s_ByteArrayIO = new ByteArrayIOSwapped();

    /** Source of modification stamps; every stamp is new. */
    private static final AtomicLong s_LastStamp = new AtomicLong(System.currentTimeMillis());

    /** Reads the image's file; null for images that have none. */
    protected ImageDecoder m_Decoder;

    /**
     * Empty until set. It appears in warnings and is given to every pooled block this image
     * creates.
     */
    private String m_ReferenceName = "";
    private String m_Filename;
    private String m_FullFilename;
    private String m_DisplayedImagePath;
    private int m_ImageWidth;
    private int m_ImageHeight;
    private int m_NumChannels = 1;
    private int m_NumZSections = 1;
    private int m_NumTimePoints = 1;
    private int m_CurrentZSection;
    private int m_CurrentTimePoint;
    /**
     * -1 means this image does not stand for a z-section of a larger stack.
     */
    private int m_DummyZSectionIndex = -1;
    /**
     * -1 means this image does not stand for a time point of a larger stack.
     */
    private int m_DummyTimePointIndex = -1;
    /**
     * Decides the bytes per pixel used for row lengths in getDataAtDomain and how readPixelValue
     * decodes a pixel.
     */
    private int m_DestinationDataType = DATA_TYPE_UNSIGNED_16BIT;
    private ImagePhotometricInterp m_PhotometricInterpretation = ImagePhotometricInterp.PHOTOMETRIC_INTERP_MONOCHROME;
    private boolean m_MultiFileImagesSupported;
    /**
     * NaN means unknown. It is the fallback when no enabled channel has its own minimum, and
     * m_FileMaxValue plays the same role for the maximum.
     */
    private float m_FileMinValue = Float.NaN;
    private float m_FileMaxValue = Float.NaN;
    /**
     * Sized MAX_CHANNELS regardless of m_NumChannels and filled with NaN, so every channel starts
     * with an unknown minimum.
     */
    private float[] m_FileChannelMin = _nanArray(MAX_CHANNELS);
    private float[] m_FileChannelMax = _nanArray(MAX_CHANNELS);
    private float[] m_FileChannelMean = _nanArray(MAX_CHANNELS);
    /**
     * All false except channel 0, which the constructor enables.
     */
    private boolean[] m_ChannelEnabled = new boolean[MAX_CHANNELS];
    private String[] m_ChannelLabel = new String[MAX_CHANNELS];
    private int[] m_ChannelWavelength = new int[MAX_CHANNELS];
    private Color[] m_AssignedChannelColor = new Color[MAX_CHANNELS];
    private float[] m_PixelDimension_um = _nanArray(3);
    /**
     * May hold null gaps after setDataReader pads it. getDataAtDomain only ever uses index 0.
     */
    private Vector<DataProcessorDataBlockReader> m_DataReaders = new Vector<DataProcessorDataBlockReader>();
    /**
     * The stamp comes from the shared counter, so it differs from every other image's stamp in
     * this process.
     */
    private FiveDImageProcessingAttributes m_ProcessingAttributes = new FiveDImageProcessingAttributes(s_LastStamp.incrementAndGet());
    private Vector<ImageListener> m_ImageListeners = new Vector<ImageListener>();
    /**
     * Access order is on, so every get moves an entry to the end and iteration starts at the least
     * recently used block. Keys have the form channel:z:time:firstRow.
     */
    private LinkedHashMap<String, PooledDataBlock> m_DataBlocks = new LinkedHashMap<String, PooledDataBlock>(16, 0.75f, true);
    /**
     * The sum of the buffer lengths of the pooled blocks. It is changed only while m_DataBlocks is
     * locked, alongside the map.
     */
    private long m_DataBlockBytes;

    /**
     * Creates an empty image: one channel (enabled), one z-section, one time point, size 0 x 0,
     * unsigned 16-bit.
     */
    protected FiveDImage()
    {
        super("FiveDImage");
        // A new image shows its one channel. Without this it would have no enabled channel, and
        // getFirstEnabledChannel would return -1.
        m_ChannelEnabled[0] = true;
        // -1 marks the wavelength as not known for every channel.
        Arrays.fill(m_ChannelWavelength, -1);
    }

    // ---------------------------------------------------------------- file and decoder

    /**
     * @return the file format of the image, or null for images that are not read from a file
     */
    public FileFormat getFileFormat()
    {
        return null;
    }

    /**
     * Prepares the decoder that reads the image. This base image has no decoder; formats that
     * read files override this.
     *
     * @param decoderType      the kind of decoder
     * @param decoderAttribute what the decoder reads, e.g. the file path for URI_DECODER
     * @throws UnsupportedDecoderTypeException when the image cannot be read with that kind
     */
    public void initializeDecoder(IDecoder.DECODER_TYPE decoderType, Object decoderAttribute) throws UnsupportedDecoderTypeException
    {
        throw new UnsupportedDecoderTypeException("initializeDecoder() - " + getClass().getSimpleName() + " has no decoder of type "
            + decoderType);
    }

    /**
     * @return the decoder set up by initializeDecoder, or null
     */
    public ImageDecoder getDecoder()
    {
        return m_Decoder;
    }

    /**
     * Reads the image's size, counts, pixel type and file statistics through its decoder. Blocks
     * read before are dropped.
     *
     * @return true when the metadata was read
     */
    public boolean readMetaData() throws ErrorProcessingFileException, FileNotFoundException, FailedToAllocateMemoryException,
        InvalidFileFormatException, InvalidRequestForDecoderTypeException, IOException, UnsupportedDecoderTypeException,
        UnsupportedFileFormatException
    {
        if (m_Decoder == null)
        {
            throw new UnsupportedDecoderTypeException("readMetaData() - initializeDecoder() has not been called");
        }
        // The decoder parses its own header data. _touch follows even when parsing reports false,
        // so blocks read under the earlier layout are never reused; if parsing throws, _touch is
        // skipped.
        boolean success = m_Decoder.readMetaData(m_Decoder.getHeaderData());
        _touch();
        return success;
    }

    /**
     * Releases the file the decoder holds open. Reading pixels later opens it again.
     */
    public void close()
    {
        if (m_Decoder != null)
        {
            // The decoder stays set, so the image can be read again without calling
            // initializeDecoder.
            m_Decoder.closeDecoder();
        }
    }

    /**
     * @param supported whether the image may span several files. This library reads each image
     *                  from its one file, so the flag is only kept.
     */
    public void setMultiFileImagesSupported(boolean supported)
    {
        m_MultiFileImagesSupported = supported;
    }

    // ---------------------------------------------------------------- names

    /**
     * @return the unique name of the image; it also keys the image's data blocks
     */
    public String getReferenceName()
    {
        return m_ReferenceName;
    }

    /**
     * @param name the unique name of the image
     */
    public void setReferenceName(String name)
    {
        m_ReferenceName = name;
    }

    /**
     * @param filename the file name of the image, without folder
     */
    public void setFilename(String filename)
    {
        m_Filename = filename;
    }

    /**
     * @return the path of the image's file, or null
     */
    public String getFullFilename()
    {
        return m_FullFilename;
    }

    /**
     * @param fullFilename the path of the image's file
     */
    public void setFullFilename(String fullFilename)
    {
        m_FullFilename = fullFilename;
    }

    /**
     * @param path the path shown to the user for this image
     */
    public void setDisplayedImagePath(String path)
    {
        m_DisplayedImagePath = path;
    }

    // ---------------------------------------------------------------- size and layout

    /**
     * @return width in pixels
     */
    public int getImageWidth()
    {
        return m_ImageWidth;
    }

    /**
     * @param width width in pixels; blocks read before are dropped
     */
    public void setImageWidth(int width)
    {
        // Pooled blocks were sized for the old width, and block keys do not include the width, so
        // _touch must drop them.
        m_ImageWidth = width;
        _touch();
    }

    /**
     * @return height in pixels
     */
    public int getImageHeight()
    {
        return m_ImageHeight;
    }

    /**
     * @param height height in pixels; blocks read before are dropped
     */
    public void setImageHeight(int height)
    {
        m_ImageHeight = height;
        _touch();
    }

    /**
     * @return number of channels
     */
    public int getNumChannels()
    {
        return m_NumChannels;
    }

    /**
     * @param numChannels number of channels, at most MAX_CHANNELS; blocks read before are dropped
     */
    public void setNumChannels(int numChannels)
    {
        m_NumChannels = numChannels;
        _touch();
    }

    /**
     * @return number of z-sections
     */
    public int getNumZSections()
    {
        return m_NumZSections;
    }

    /**
     * @param numZSections number of z-sections; blocks read before are dropped
     */
    public void setNumZSections(int numZSections)
    {
        m_NumZSections = numZSections;
        _touch();
    }

    /**
     * @return number of time points
     */
    public int getNumTimePoints()
    {
        return m_NumTimePoints;
    }

    /**
     * @param numTimePoints number of time points; blocks read before are dropped
     */
    public void setNumTimePoints(int numTimePoints)
    {
        m_NumTimePoints = numTimePoints;
        _touch();
    }

    /**
     * @return the z-section shown and processed by display chains
     */
    public int getCurrentZSection()
    {
        return m_CurrentZSection;
    }

    /**
     * Selects the z-section shown; listeners hear ImageEvent.Z_SECTION_CHANGED when it changes.
     */
    public void setCurrentZSection(int zSection)
    {
        // Nothing is announced when the value is unchanged. No _touch is needed, because blocks
        // are already keyed by z-section.
        if (zSection != m_CurrentZSection)
        {
            m_CurrentZSection = zSection;
            _fireImageEvent(ImageEvent.Z_SECTION_CHANGED);
        }
    }

    /**
     * Selects the z-section and time point shown, each held within the image's counts.
     */
    public void readZTSection(int zSection, int timePoint)
    {
        // Each index is clamped to the image. With 5 z-sections, 9 becomes 4 and -2 becomes 0;
        // with a count of 0 the bound becomes -1, and the outer max still gives 0.
        setCurrentZSection(Math.max(0, Math.min(zSection, getNumZSections() - 1)));
        setCurrentTimePoint(Math.max(0, Math.min(timePoint, getNumTimePoints() - 1)));
    }

    /**
     * @return the time point shown and processed by display chains
     */
    public int getCurrentTimePoint()
    {
        return m_CurrentTimePoint;
    }

    /**
     * Selects the time point shown; listeners hear ImageEvent.TIME_POINT_CHANGED when it changes.
     */
    public void setCurrentTimePoint(int timePoint)
    {
        // As with z-sections, nothing is announced for an unchanged value, and the pool is kept.
        if (timePoint != m_CurrentTimePoint)
        {
            m_CurrentTimePoint = timePoint;
            _fireImageEvent(ImageEvent.TIME_POINT_CHANGED);
        }
    }

    /**
     * @param index the z-section of a larger stack that this image (holding fewer z-sections)
     *              stands for; a label only, data access is unchanged
     */
    public void setDummyZSectionIndex(int index)
    {
        m_DummyZSectionIndex = index;
    }

    /**
     * @param index the time point of a larger stack that this image (holding fewer time points)
     *              stands for; a label only, data access is unchanged
     */
    public void setDummyTimePointIndex(int index)
    {
        m_DummyTimePointIndex = index;
    }

    /**
     * @return the pixel data type ID of the image's data (FiveDImageConstants.DATA_TYPE_...)
     */
    public int getDestinationDataType()
    {
        return m_DestinationDataType;
    }

    /**
     * @param dataTypeID the pixel data type ID of the image's data; blocks read before are dropped
     */
    public void setDestinationDataType(int dataTypeID)
    {
        m_DestinationDataType = dataTypeID;
        _touch();
    }

    /**
     * @return bytes per pixel of the image's data
     */
    public int getDestinationDataTypeByteSize()
    {
        return getDataTypeByteSize(m_DestinationDataType);
    }

    /**
     * @return reads and writes the image's pixel buffers (little-endian)
     */
    public InterfaceByteArrayIO getByteArrayIOObject()
    {
        return s_ByteArrayIO;
    }

    /**
     * @param interpretation how pixel values are to be shown
     */
    public void setPhotometricInterpretation(ImagePhotometricInterp interpretation)
    {
        m_PhotometricInterpretation = interpretation;
    }

    /**
     * @param axis  0 for X, 1 for Y, 2 for Z
     * @param value size of a pixel along the axis in micrometres
     */
    public void setPixelDimension_um(int axis, float value)
    {
        // The array has three entries, so an axis outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        m_PixelDimension_um[axis] = value;
    }

    /**
     * Copies the description of another image: names, size, counts, current and dummy indexes,
     * data type, photometric interpretation, file statistics, channel state and pixel size. The
     * decoder, data readers, listeners and data blocks are not copied.
     *
     * @param source the image to copy from
     */
    public void copyAttributes(FiveDImage source)
    {
        // Field-by-field copy. The per-channel arrays and pixel size are copied into this image's
        // own arrays by _copyChannelState, so the two images share none of them afterwards.
        m_ReferenceName = source.m_ReferenceName;
        m_Filename = source.m_Filename;
        m_FullFilename = source.m_FullFilename;
        m_DisplayedImagePath = source.m_DisplayedImagePath;
        m_ImageWidth = source.m_ImageWidth;
        m_ImageHeight = source.m_ImageHeight;
        m_NumChannels = source.m_NumChannels;
        m_NumZSections = source.m_NumZSections;
        m_NumTimePoints = source.m_NumTimePoints;
        m_CurrentZSection = source.m_CurrentZSection;
        m_CurrentTimePoint = source.m_CurrentTimePoint;
        m_DummyZSectionIndex = source.m_DummyZSectionIndex;
        m_DummyTimePointIndex = source.m_DummyTimePointIndex;
        m_DestinationDataType = source.m_DestinationDataType;
        m_PhotometricInterpretation = source.m_PhotometricInterpretation;
        m_MultiFileImagesSupported = source.m_MultiFileImagesSupported;
        m_FileMinValue = source.m_FileMinValue;
        m_FileMaxValue = source.m_FileMaxValue;
        _copyChannelState(source);
        // The layout may have changed, so the image gets a new stamp and its blocks are dropped.
        _touch();
    }

    // ---------------------------------------------------------------- channels

    /**
     * @return the minimum pixel value of the channel in the file, or NaN when not known
     */
    public float getFileChannelMinValue(int channel)
    {
        return m_FileChannelMin[channel];
    }

    /**
     * @param value the minimum pixel value of the channel in the file
     */
    public void setFileChannelMinValue(int channel, float value)
    {
        m_FileChannelMin[channel] = value;
    }

    /**
     * @return the maximum pixel value of the channel in the file, or NaN when not known
     */
    public float getFileChannelMaxValue(int channel)
    {
        return m_FileChannelMax[channel];
    }

    /**
     * @param value the maximum pixel value of the channel in the file
     */
    public void setFileChannelMaxValue(int channel, float value)
    {
        m_FileChannelMax[channel] = value;
    }

    /**
     * @param value the mean pixel value of the channel in the file
     */
    public void setFileChannelMeanValue(int channel, float value)
    {
        m_FileChannelMean[channel] = value;
    }

    /**
     * @param value the minimum pixel value of the whole file; used when no enabled channel knows
     *              its own minimum
     */
    public void setFileMinValue(float value)
    {
        m_FileMinValue = value;
    }

    /**
     * @param value the maximum pixel value of the whole file; used when no enabled channel knows
     *              its own maximum
     */
    public void setFileMaxValue(float value)
    {
        m_FileMaxValue = value;
    }

    /**
     * @return the smallest file minimum of the enabled channels; the whole-file minimum (NaN when
     *         not set) when no enabled channel knows its minimum
     */
    public float getEnabledChannelsFileMinValue()
    {
        float result = Float.NaN;
        // Only channels below m_NumChannels count, and NaN minima are skipped. For example,
        // enabled channel 0 with 100, disabled channel 1 with 50 and enabled channel 2 with NaN
        // give 100.
        for (int i = 0; i < m_NumChannels; i++)
        {
            if (m_ChannelEnabled[i] && !Float.isNaN(m_FileChannelMin[i]) && (Float.isNaN(result) || (m_FileChannelMin[i] < result)))
            {
                result = m_FileChannelMin[i];
            }
        }
        // When no enabled channel has a known minimum, the whole-file value is returned, which may
        // itself be NaN.
        return Float.isNaN(result) ? m_FileMinValue : result;
    }

    /**
     * @return the largest file maximum of the enabled channels; the whole-file maximum (NaN when
     *         not set) when no enabled channel knows its maximum
     */
    public float getEnabledChannelsFileMaxValue()
    {
        float result = Float.NaN;
        // Same walk as the minimum, keeping the largest known maximum of the enabled channels.
        for (int i = 0; i < m_NumChannels; i++)
        {
            if (m_ChannelEnabled[i] && !Float.isNaN(m_FileChannelMax[i]) && (Float.isNaN(result) || (m_FileChannelMax[i] > result)))
            {
                result = m_FileChannelMax[i];
            }
        }
        return Float.isNaN(result) ? m_FileMaxValue : result;
    }

    /**
     * @return whether the channel is shown; false for channels outside the image
     */
    public boolean isChannelEnabled(int channel)
    {
        // The only channel accessor with a range check. The others index the MAX_CHANNELS arrays
        // directly and throw for indexes outside them.
        return (channel >= 0) && (channel < m_NumChannels) && m_ChannelEnabled[channel];
    }

    /**
     * Sets whether a channel is shown, without telling listeners.
     */
    public void setChannelEnabled(int channel, boolean enabled)
    {
        m_ChannelEnabled[channel] = enabled;
    }

    /**
     * Sets which channels are shown and tells listeners (ImageEvent.CHANNELS_ENABLED_CHANGED).
     *
     * @param enabled one flag per channel, from channel 0; copied
     */
    public void setChannelsEnabled(boolean[] enabled)
    {
        setChannelsEnabled(enabled, true);
    }

    /**
     * Sets which channels are shown.
     *
     * @param enabled one flag per channel, from channel 0; copied
     * @param notify  true to tell listeners (ImageEvent.CHANNELS_ENABLED_CHANGED)
     */
    public void setChannelsEnabled(boolean[] enabled, boolean notify)
    {
        // Copies only as many flags as the array holds, up to MAX_CHANNELS. A 3-element array
        // leaves the flags of channels 3 and above as they were, and extra entries beyond
        // MAX_CHANNELS are ignored.
        System.arraycopy(enabled, 0, m_ChannelEnabled, 0, Math.min(enabled.length, MAX_CHANNELS));
        if (notify)
        {
            _fireImageEvent(ImageEvent.CHANNELS_ENABLED_CHANGED);
        }
    }

    /**
     * @return the image's own array of channel enabled flags (MAX_CHANNELS long). Changes made to
     *         it take effect at once but are not announced; pass it to setChannelsEnabled to
     *         announce them.
     */
    public boolean[] getChannelEnabledArray()
    {
        // The live array, not a copy: a write by the caller changes this image at once.
        return m_ChannelEnabled;
    }

    /**
     * @return the lowest enabled channel, or -1 when none is enabled
     */
    public int getFirstEnabledChannel()
    {
        // Flags at or beyond m_NumChannels are ignored even when set.
        for (int i = 0; i < m_NumChannels; i++)
        {
            if (m_ChannelEnabled[i])
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the label of the channel, e.g. "DAPI", or null
     */
    public String getChannelLabel(int channel)
    {
        return m_ChannelLabel[channel];
    }

    /**
     * @param label the label of the channel
     */
    public void setChannelLabel(int channel, String label)
    {
        m_ChannelLabel[channel] = label;
    }

    /**
     * @return the emission wavelength of the channel in nanometres, or -1 when not known
     */
    public int getChannelWavelength(int channel)
    {
        return m_ChannelWavelength[channel];
    }

    /**
     * @param wavelength the emission wavelength of the channel in nanometres, -1 for not known
     */
    public void setChannelWavelength(int channel, int wavelength)
    {
        m_ChannelWavelength[channel] = wavelength;
    }

    /**
     * @return the colour a channel gets when none is assigned: blue, green, red, cyan, magenta,
     *         yellow, orange, pink, then white
     */
    public Color getDefaultChannelColor(int channel)
    {
        // Indexes past the table end at its last colour. Channel 2 is red, while channels 8 and 12
        // are both white.
        return DEFAULT_CHANNEL_COLORS[Math.min(channel, DEFAULT_CHANNEL_COLORS.length - 1)];
    }

    /**
     * @return the colour the channel is blended with, its default colour when none is assigned
     */
    public Color getAssignedChannelColor(int channel)
    {
        // null means unassigned, so setting null brings back the default colour.
        return (m_AssignedChannelColor[channel] != null) ? m_AssignedChannelColor[channel] : getDefaultChannelColor(channel);
    }

    /**
     * Sets the colour the channel is blended with, without telling listeners; call
     * triggerChannelColorChange when done.
     */
    public void setAssignedChannelColor(int channel, Color color)
    {
        m_AssignedChannelColor[channel] = color;
    }

    /**
     * Tells listeners that channel colours or enabled flags changed
     * (ImageEvent.CHANNEL_COLOR_CHANGED).
     */
    public void triggerChannelColorChange()
    {
        _fireImageEvent(ImageEvent.CHANNEL_COLOR_CHANGED);
    }

    // ---------------------------------------------------------------- listeners

    /**
     * @param listener told about changes of the image
     */
    public void addImageListener(ImageListener listener)
    {
        m_ImageListeners.add(listener);
    }

    /**
     * @param listener no longer told about changes of the image
     */
    public void removeImageListener(ImageListener listener)
    {
        m_ImageListeners.remove(listener);
    }

    // ---------------------------------------------------------------- pixel data

    /**
     * @param index the reader's index; blocks are filled by reader 0
     * @param reader fills the image's data blocks; blocks read before are dropped
     */
    public void setDataReader(int index, DataProcessorDataBlockReader reader)
    {
        // Pads the list with nulls up to the index. On an empty list, setDataReader(2, r) gives
        // [null, null, r], and getDataAtDomain then finds no reader at index 0 and fails.
        if (m_DataReaders.size() <= index)
        {
            m_DataReaders.setSize(index + 1);
        }
        m_DataReaders.set(index, reader);
        // Blocks filled by the previous reader may not match the new one, so they are dropped.
        _touch();
    }

    /**
     * @return reads the pixels the image holds in memory, or null when its pixels are read into
     *         data blocks by its data reader
     */
    public FiveDImageMemoryReader getMemoryReader()
    {
        return null;
    }

    /**
     * @return the image's processing attributes (a FiveDImageProcessingAttributes); its stamp
     *         changes whenever the image's data source or layout changes
     */
    public DataProcessingAttributes getProcessingAttributes()
    {
        return m_ProcessingAttributes;
    }

    /**
     * Reads whole rows of one plane: rows y1 to y2 of the region's channel, z-section and time
     * point, in the image's data type, little-endian.
     *
     * @param region    the plane and rows to read
     * @param requester who asks, named in the warning when the read fails; may be null
     * @param offset    index in the buffer of the first byte written
     * @param buffer    receives (y2 - y1 + 1) * width * bytes-per-pixel bytes
     * @return true when the rows were read
     */
    public boolean getDataAtDomain(Region5D region, Object requester, int offset, byte[] buffer)
    {
        // Every index must lie inside the image, y1 must not exceed y2, and y2 must be a row of
        // the image. The buffer's size is not checked here; System.arraycopy throws if it is too
        // small.
        if ((region.getChannel() < 0) || (region.getChannel() >= m_NumChannels) || (region.getZSection() < 0)
            || (region.getZSection() >= m_NumZSections) || (region.getTimepoint() < 0) || (region.getTimepoint() >= m_NumTimePoints)
            || (region.getY1() < 0) || (region.getY1() > region.getY2()) || (region.getY2() >= m_ImageHeight))
        {
            Debug.warn(this, "getDataAtDomain() - region " + region + " is outside image " + m_ReferenceName + " (requested by "
                + requester + ")");
            return false;
        }

        // pixels in memory need no blocks
        FiveDImageMemoryReader memoryReader = getMemoryReader();
        if (memoryReader != null)
        {
            // Images that hold their pixels in memory bypass the pool and data readers altogether.
            return memoryReader.readRows(region, buffer, offset);
        }

        // Only reader 0 fills blocks. A null at index 0, from padding, counts as having no reader.
        DataProcessorDataBlockReader reader = m_DataReaders.isEmpty() ? null : m_DataReaders.get(0);
        if (reader == null)
        {
            Debug.warn(this, "getDataAtDomain() - image " + m_ReferenceName + " has no data reader");
            return false;
        }

        // copy from each band of rows the region touches, reading bands the pool does not hold
        int lineBytes = m_ImageWidth * getDestinationDataTypeByteSize();
        // The floor of 1 keeps the loop advancing when the height is 0 or a subclass returns 0.
        int bandHeight = Math.max(1, _getBlockHeight());
        int destOffset = offset;
        // Starts at the band holding y1, rounded down. With 32-row blocks and rows 40 to 70, bands
        // 32..63 and 64..95 are visited, giving rows 40..63 and then 64..70, 31 rows in all.
        for (int bandY1 = (region.getY1() / bandHeight) * bandHeight; bandY1 <= region.getY2(); bandY1 += bandHeight)
        {
            // The last band is cut at the image's bottom. With a height of 100 and 32-row blocks
            // it covers rows 96..99 only, and its block is sized for those 4 rows.
            int bandY2 = Math.min(bandY1 + bandHeight - 1, m_ImageHeight - 1);
            PooledDataBlock block = _getDataBlock(region.getChannel(), region.getZSection(), region.getTimepoint(), bandY1, bandY2,
                lineBytes);
            // The pool's lock is already released. The block's own lock makes readers of the same
            // band take turns filling and copying it.
            synchronized (block)
            {
                // The reader is asked for every band on each request, pooled or not. On failure
                // the block is marked invalid and the read stops, leaving the rows of earlier
                // bands already copied into the buffer.
                if (!reader.processPooledDataBlockData(block))
                {
                    block.setContainsValidData(false);
                    Debug.warn(this, "getDataAtDomain() - reading " + block.getDataDomainObject() + " of " + m_ReferenceName
                        + " failed (requested by " + requester + ")");
                    return false;
                }
                block.setContainsValidData(true);
                int firstRow = Math.max(region.getY1(), bandY1);
                int lastRow = Math.min(region.getY2(), bandY2);
                int length = (lastRow - firstRow + 1) * lineBytes;
                // The band's rows are contiguous, so the wanted rows start (firstRow - bandY1)
                // rows into the block. In the example above, rows 40..63 start 8 * 2048 bytes in.
                System.arraycopy(block.getDataBuffer(), (firstRow - bandY1) * lineBytes, buffer, destOffset, length);
                // Bands follow each other in the buffer with no gaps, in row order.
                destOffset += length;
            }
        }
        return true;
    }

    /**
     * Reads every row of a plane of this image, as getDataAtDomain(region, null, 0, buffer).
     */
    public boolean getDataAtDomain(Region5D region, byte[] buffer)
    {
        // Writes from the start of the buffer. The null requester only affects warning text.
        return getDataAtDomain(region, null, 0, buffer);
    }

    /**
     * @return the pixel data type ID of the data this image hands on (getDestinationDataType)
     */
    public int getActiveDestinationDataType()
    {
        return getDestinationDataType();
    }

    /**
     * @return bytes per pixel of the data this image hands on
     */
    public int getActiveDestinationDataTypeByteSize()
    {
        return getDestinationDataTypeByteSize();
    }

    /**
     * @return the pixel columns of the data this image hands on (its width)
     */
    public int getActiveDestinationNumDataColumns()
    {
        return getImageWidth();
    }

    /**
     * @return the pixel rows of the data this image hands on (its height)
     */
    public int getActiveDestinationNumDataRows()
    {
        return getImageHeight();
    }

    /**
     * The colour of light of a wavelength, as the eye sees it: violet at 380 nm through red at
     * 780 nm, dimmed towards both ends; black outside that range.
     *
     * @param nm the wavelength in nanometres
     * @return the colour
     */
    public static Color wavelength2RGB(int nm)
    {
        double r = 0;
        double g = 0;
        double b = 0;
        if (nm >= 380 && nm < 440)
        {
            r = (440 - nm) / 60.0;
            b = 1;
        }
        else if (nm >= 440 && nm < 490)
        {
            g = (nm - 440) / 50.0;
            b = 1;
        }
        else if (nm >= 490 && nm < 510)
        {
            g = 1;
            b = (510 - nm) / 20.0;
        }
        else if (nm >= 510 && nm < 580)
        {
            r = (nm - 510) / 70.0;
            g = 1;
        }
        else if (nm >= 580 && nm < 645)
        {
            r = 1;
            g = (645 - nm) / 65.0;
        }
        else if (nm >= 645 && nm <= 780)
        {
            r = 1;
        }
        // Full brightness from 420 to 700 nm, falling linearly to 0.3 at 380 and at 780 nm, and 0
        // outside. At 740 nm the factor is 0.3 + 0.7 * 40 / 80 = 0.65, so pure red becomes (166,
        // 0, 0).
        double factor = (nm < 380 || nm > 780) ? 0 : (nm < 420) ? 0.3 + 0.7 * (nm - 380) / 40.0 : (nm > 700) ? 0.3 + 0.7 * (780 - nm) / 80.0 : 1;
        // Each component is scaled to 0..255 and rounded. At 500 nm, green is 1 and blue is (510 -
        // 500) / 20 = 0.5, giving (0, 255, 128).
        return new Color((int) Math.round(255 * r * factor), (int) Math.round(255 * g * factor), (int) Math.round(255 * b * factor));
    }

    /**
     * @param buffer     pixel data of this image
     * @param pixelIndex index of the pixel (not the byte) in the buffer
     * @return the pixel's value, read by the image's data type
     */
    public float readPixelValue(byte[] buffer, int pixelIndex)
    {
        // The pixel index is multiplied by the type's size, and multi-byte values are read
        // little-endian. For example, unsigned 16-bit pixel 3 comes from bytes 6 (low) and 7
        // (high).
        switch (m_DestinationDataType)
        {
            case DATA_TYPE_UNSIGNED_8BIT:
                // The mask gives 0 to 255, while the signed case keeps Java's -128 to 127.
                return buffer[pixelIndex] & 0xFF;
            case DATA_TYPE_SIGNED_8BIT:
                return buffer[pixelIndex];
            case DATA_TYPE_SIGNED_16BIT:
                return s_ByteArrayIO.readShort(pixelIndex * 2, buffer);
            case DATA_TYPE_UNSIGNED_16BIT:
                return s_ByteArrayIO.readUShort(pixelIndex * 2, buffer);
            case DATA_TYPE_FLOAT:
                return s_ByteArrayIO.readFloat(pixelIndex * 4, buffer);
            default:
                // Unknown type IDs yield NaN rather than throwing.
                return Float.NaN;
        }
    }

    // ---------------------------------------------------------------- as a data processor

    /**
     * @return this image: its pixel values are the quantitative data
     */
    @Override
    public FiveDImage getDestinationImage()
    {
        return this;
    }

    /**
     * @return the whole image
     */
    @Override
    public Rectangle getOutputBounds()
    {
        // The output is always the full image, starting at 0, 0.
        return new Rectangle(0, 0, m_ImageWidth, m_ImageHeight);
    }

    @Override
    public boolean readOutputRows(int channel, int zSection, int timePoint, int y1, int y2, byte[] buffer)
    {
        // Passes this image as the requester, so it appears in any warning.
        return getDataAtDomain(new Region5D(channel, zSection, timePoint, y1, y2), this, 0, buffer);
    }

    /**
     * A copy with its own channel state, listeners and block pool. It shares the decoder and data
     * readers, so it reads the same pixels.
     */
    @Override
    public Object clone()
    {
        // super.clone() is shallow, so each array and collection that must not be shared is
        // replaced below. The decoder stays shared.
        FiveDImage copy = (FiveDImage) super.clone();
        copy.m_FileChannelMin = new float[MAX_CHANNELS];
        copy.m_FileChannelMax = new float[MAX_CHANNELS];
        copy.m_FileChannelMean = new float[MAX_CHANNELS];
        copy.m_ChannelEnabled = new boolean[MAX_CHANNELS];
        copy.m_ChannelLabel = new String[MAX_CHANNELS];
        copy.m_ChannelWavelength = new int[MAX_CHANNELS];
        copy.m_AssignedChannelColor = new Color[MAX_CHANNELS];
        copy.m_PixelDimension_um = new float[3];
        // Overwrites every entry of the new arrays, so they need no NaN fill of their own.
        copy._copyChannelState(this);
        copy.m_DataReaders = new Vector<DataProcessorDataBlockReader>(m_DataReaders);
        // A separate attributes object that starts with the original's stamp. Later _touch calls
        // on either image change only that image's stamp.
        copy.m_ProcessingAttributes = new FiveDImageProcessingAttributes(m_ProcessingAttributes.getLastModified());
        copy.m_ImageListeners = new Vector<ImageListener>();
        // The copy starts with an empty pool and fills its own blocks as it is read.
        copy.m_DataBlocks = new LinkedHashMap<String, PooledDataBlock>(16, 0.75f, true);
        copy.m_DataBlockBytes = 0;
        return copy;
    }

    // ---------------------------------------------------------------- helpers

    /**
     * @return rows per data block; one block per plane by default
     */
    protected int _getBlockHeight()
    {
        // Block keys carry only a band's first row, so this value is what fixes which rows a
        // pooled block covers. Overriding it with a smaller value splits each plane into several
        // blocks.
        return m_ImageHeight;
    }

    /**
     * Marks the image's data as changed: a new modification stamp, and the block pool emptied.
     */
    protected void _touch()
    {
        // The new stamp is taken first, then the pool and its byte count are reset together under
        // the pool's lock.
        m_ProcessingAttributes.setLastModified(s_LastStamp.incrementAndGet());
        synchronized (m_DataBlocks)
        {
            m_DataBlocks.clear();
            m_DataBlockBytes = 0;
        }
    }

    /**
     * Tells every listener about a change.
     */
    protected void _fireImageEvent(int id)
    {
        ImageEvent event = new ImageEvent(this, id);
        // Iterates over a copy, so a listener may add or remove listeners during the event without
        // a ConcurrentModificationException.
        for (ImageListener listener : new Vector<ImageListener>(m_ImageListeners))
        {
            listener.imageChanged(event);
        }
    }

    /**
     * Answers the pooled block of a band of rows, creating an empty one when the pool has none.
     * When the pool grows past its limit, the least recently used block of the lowest priority is
     * dropped.
     */
    private PooledDataBlock _getDataBlock(int c, int z, int t, int y1, int y2, int lineBytes)
    {
        // The last row is left out of the key because the band height determines it. The same band
        // of the same plane always maps to the same key.
        String key = c + ":" + z + ":" + t + ":" + y1;
        synchronized (m_DataBlocks)
        {
            PooledDataBlock block = m_DataBlocks.get(key);
            if (block == null)
            {
                block = new PooledDataBlock(m_ReferenceName, key, new FiveDDataBlockDomain(c, z, t, y1, y2), (y2 - y1 + 1) * lineBytes);
                m_DataBlocks.put(key, block);
                // The byte count grows by the new buffer, and the loop below brings it back under
                // the limit.
                m_DataBlockBytes += block.getDataBuffer().length;
                // The new block is never dropped, and the loop stops once it is the only block, so
                // a band larger than the limit is still pooled. For example, 2048 x 2048 16-bit
                // planes take 8 MiB each: eight fit in 64 MiB, and the ninth brings the total to
                // 72 MiB, so one older block goes.
                while ((m_DataBlockBytes > BLOCK_POOL_LIMIT_BYTES) && (m_DataBlocks.size() > 1))
                {
                    _dropOneBlock(block);
                }
            }
            return block;
        }
    }

    /**
     * Drops the least recently used block of the lowest priority, never the one to keep.
     */
    private void _dropOneBlock(PooledDataBlock keep)
    {
        Map.Entry<String, PooledDataBlock> victim = null;
        for (Map.Entry<String, PooledDataBlock> entry : m_DataBlocks.entrySet())
        {
            // Only a strictly lower priority replaces the current choice, and iteration runs from
            // least to most recently used. Among equal priorities, the least recently used block
            // is therefore taken.
            if ((entry.getValue() != keep)
                && ((victim == null) || (entry.getValue().getDataPriority() < victim.getValue().getDataPriority())))
            {
                victim = entry;
            }
        }
        // A victim always exists here: the caller loops only while more than one block is pooled,
        // and only the kept block is skipped.
        m_DataBlocks.remove(victim.getKey());
        m_DataBlockBytes -= victim.getValue().getDataBuffer().length;
    }

    /**
     * Copies the per-channel state and pixel size of another image into this image's arrays.
     */
    private void _copyChannelState(FiveDImage source)
    {
        // Copies whole MAX_CHANNELS arrays, so entries beyond the source's channel count come
        // along too.
        System.arraycopy(source.m_FileChannelMin, 0, m_FileChannelMin, 0, MAX_CHANNELS);
        System.arraycopy(source.m_FileChannelMax, 0, m_FileChannelMax, 0, MAX_CHANNELS);
        System.arraycopy(source.m_FileChannelMean, 0, m_FileChannelMean, 0, MAX_CHANNELS);
        System.arraycopy(source.m_ChannelEnabled, 0, m_ChannelEnabled, 0, MAX_CHANNELS);
        System.arraycopy(source.m_ChannelLabel, 0, m_ChannelLabel, 0, MAX_CHANNELS);
        System.arraycopy(source.m_ChannelWavelength, 0, m_ChannelWavelength, 0, MAX_CHANNELS);
        System.arraycopy(source.m_AssignedChannelColor, 0, m_AssignedChannelColor, 0, MAX_CHANNELS);
        System.arraycopy(source.m_PixelDimension_um, 0, m_PixelDimension_um, 0, 3);
    }

    private static float[] _nanArray(int length)
    {
        // NaN marks a value as not known. A plain new array would hold 0, which would pass for a
        // real minimum.
        float[] array = new float[length];
        Arrays.fill(array, Float.NaN);
        return array;
    }
}
