/*
 * Stands in as a decoder for an in-memory padded image and decodes no data. readMetaData gives the
 * image a fixed memory path and a reference name ending in the current millisecond time, so setups
 * made at different milliseconds get different names. Every readPixelData overload returns true
 * without writing to its buffers, and closeDecoder does nothing.
 */
package com.api.image.formats.codecs;

import com.api.image.exception.ErrorProcessingFileException;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.exception.InvalidFileFormatException;
import com.api.image.exception.InvalidRequestForDecoderTypeException;
import com.api.image.exception.UnsupportedDecoderTypeException;
import com.api.image.exception.UnsupportedFileFormatException;
import com.api.image.formats.PaddedImage;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The PaddedImageDecoder class does not really provide any image decoding. It instead manages a PaddedImage.
 */
public class PaddedImageDecoder extends ImageDecoder
{
    private final PaddedImage m_PaddedImage;

    public PaddedImageDecoder(PaddedImage image)
    {
        // Passes no header bytes to the base decoder.
        super((byte[])null);
        m_PaddedImage = image;
    }


    @Override
    public void closeDecoder()
    {

    }


    @Override
    public boolean readMetaData(byte[] headerData)
        throws ErrorProcessingFileException, FileNotFoundException, FailedToAllocateMemoryException,
        InvalidFileFormatException, InvalidRequestForDecoderTypeException, IOException, UnsupportedDecoderTypeException,
        UnsupportedFileFormatException
    {
        boolean success = true;
        String baseFilename = "Memory:CompositeImage";

        m_PaddedImage.setDisplayedImagePath(baseFilename);
        m_PaddedImage.setFullFilename(baseFilename);
        // The result is "Memory:CompositeImage:" followed by the value of
        // System.currentTimeMillis().
        m_PaddedImage.setReferenceName(baseFilename + ":" + System.currentTimeMillis());
        return success;
    }


    @Override
    public boolean readPixelData(int imageWidth, int imageHeight, int imageBitDepth, int channels, int destDataTypeID, byte[] dataBuffer)
    {
        // Reports success while dataBuffer keeps whatever contents it already had.
        return true;
    }


    @Override
    public boolean readPixelData(byte[] srcBuffer, int specimenType, int cSize, int zSize, int tSize, int currentTimepoint, byte[] destBuffer)
    {
        // Reports success without writing to destBuffer.
        return true;
    }


    @Override
    public boolean readPixelData(byte[][][][] buf, int bitDepth, int splitAt, int requestedImageHeight, int currentTimepoint, int imageWidth, byte[] destBuffer)
        throws ErrorProcessingFileException, InvalidRequestForDecoderTypeException, IOException, UnsupportedDecoderTypeException
    {
        // Reports success without reading buf or writing to destBuffer.
        return true;
    }

} // End of: PaddedImageDecoder class
