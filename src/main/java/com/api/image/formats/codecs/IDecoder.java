package com.api.image.formats.codecs;

import com.api.image.exception.ErrorProcessingFileException;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.exception.InvalidFileFormatException;
import com.api.image.exception.InvalidRequestForDecoderTypeException;
import com.api.image.exception.UnsupportedDecoderTypeException;
import com.api.image.exception.UnsupportedFileFormatException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an image's description and pixels from where they are kept.
 */
public interface IDecoder
{
    /**
     * Where a decoder reads from.
     */
    enum DECODER_TYPE
    {
        /** A file, named by its path. */
        URI_DECODER,
        /** Data already in memory. */
        MEMORY_DECODER
    }

    /**
     * Releases whatever the decoder holds open.
     */
    void closeDecoder();

    /**
     * Reads the image's description (size, counts, pixel type, file statistics) into the image
     * the decoder was made for.
     *
     * @param headerData header bytes already in memory, or null to read them from the source
     * @return true when the description was read
     */
    boolean readMetaData(byte[] headerData) throws ErrorProcessingFileException, FileNotFoundException, FailedToAllocateMemoryException,
        InvalidFileFormatException, InvalidRequestForDecoderTypeException, IOException, UnsupportedDecoderTypeException,
        UnsupportedFileFormatException;
}
