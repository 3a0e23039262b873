package com.api.image;

/**
 * Constants shared by five-dimensional images and their processors: pixel data type IDs, the
 * channel limit and the photometric interpretations.
 */
public interface FiveDImageConstants
{
    /** Pixel data type ID: unsigned 8-bit. */
    int DATA_TYPE_UNSIGNED_8BIT = 1;
    /** Pixel data type ID: signed 8-bit. */
    int DATA_TYPE_SIGNED_8BIT = 2;
    /** Pixel data type ID: signed 16-bit. */
    int DATA_TYPE_SIGNED_16BIT = 3;
    /** Pixel data type ID: unsigned 16-bit. */
    int DATA_TYPE_UNSIGNED_16BIT = 4;
    /** Pixel data type ID: 32-bit float. */
    int DATA_TYPE_FLOAT = 7;

    /** Number of channels an image can hold; per-channel state is kept for this many. */
    int MAX_CHANNELS = 15;

    /**
     * How pixel values are to be shown.
     */
    enum ImagePhotometricInterp
    {
        /** Each channel is an intensity. */
        PHOTOMETRIC_INTERP_MONOCHROME
    }
}
