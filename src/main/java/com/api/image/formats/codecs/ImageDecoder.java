/*
 * Holds a decoder's source: the header bytes for a decoder of data in memory, or the file path for
 * a decoder of a file. Each subclass picks one of the two constructors. The class leaves
 * closeDecoder and readMetaData to its subclasses. Each of the three readPixelData forms throws
 * InvalidRequestForDecoderTypeException here and never returns. A subclass overrides only the
 * forms its layout supports, so calling any other form fails at once rather than returning false.
 */
package com.api.image.formats.codecs;

import com.api.image.exception.ErrorProcessingFileException;
import com.api.image.exception.InvalidRequestForDecoderTypeException;
import com.api.image.exception.UnsupportedDecoderTypeException;

import java.io.IOException;

/**
 * Base of the decoders: a decoder reads either from header data in memory or from a file path.
 * The readPixelData forms decode whole pixel arrays in layouts of particular decoders; this base
 * decodes none of them and refuses each with InvalidRequestForDecoderTypeException.
 */
public abstract class ImageDecoder implements IDecoder
{
    /**
     * Exactly one of these two is set by each constructor, and the other is null. A memory decoder
     * given null header data has both fields null.
     */
    private final byte[] m_HeaderData;
    private final String m_Uri;

    /**
     * A decoder of data in memory.
     *
     * @param headerData the header bytes, or null when there are none
     */
    protected ImageDecoder(byte[] headerData)
    {
        // Keeps the caller's array itself, not a copy.
        m_HeaderData = headerData;
        m_Uri = null;
    }

    /**
     * A decoder of a file.
     *
     * @param uri path of the file
     */
    protected ImageDecoder(String uri)
    {
        m_HeaderData = null;
        m_Uri = uri;
    }

    /**
     * @return the header bytes given at construction, or null
     */
    public byte[] getHeaderData()
    {
        return m_HeaderData;
    }

    /**
     * @return the path of the file read, or null for a decoder of data in memory
     */
    public String getUri()
    {
        return m_Uri;
    }

    /**
     * Decodes a whole image of the given size into the buffer as the given data type.
     *
     * @return true when decoded
     * @throws InvalidRequestForDecoderTypeException when the decoder does not decode this form
     */
    public boolean readPixelData(int imageWidth, int imageHeight, int imageBitDepth, int channels, int destDataTypeID, byte[] dataBuffer)
        throws InvalidRequestForDecoderTypeException
    {
        // Reached only when a subclass has not overridden this form. The message carries the
        // subclass's simple name, which shows which decoder refused.
        throw new InvalidRequestForDecoderTypeException(getClass().getSimpleName() + " does not decode whole images into one buffer");
    }

    /**
     * Decodes a time point of c x z x t planes held in a source buffer.
     *
     * @return true when decoded
     * @throws InvalidRequestForDecoderTypeException when the decoder does not decode this form
     */
    public boolean readPixelData(byte[] srcBuffer, int specimenType, int cSize, int zSize, int tSize, int currentTimepoint, byte[] destBuffer)
        throws InvalidRequestForDecoderTypeException
    {
        throw new InvalidRequestForDecoderTypeException(getClass().getSimpleName() + " does not decode plane buffers");
    }

    /**
     * Decodes a time point from planes split by rows.
     *
     * @return true when decoded
     * @throws InvalidRequestForDecoderTypeException when the decoder does not decode this form
     */
    public boolean readPixelData(byte[][][][] buf, int bitDepth, int splitAt, int requestedImageHeight, int currentTimepoint, int imageWidth,
        byte[] destBuffer) throws ErrorProcessingFileException, InvalidRequestForDecoderTypeException, IOException,
        UnsupportedDecoderTypeException
    {
        // Beyond the refusal, this form's signature also allows file errors and decoder-type
        // errors to be thrown by subclasses that read from the split planes.
        throw new InvalidRequestForDecoderTypeException(getClass().getSimpleName() + " does not decode split planes");
    }
}
