/*
 * Reads TIFF files just like TiffImage and changes only the block height reported by
 * _getBlockHeight.
 */
package com.api.image.formats;

/**
 * A TiffImage that reads its planes in bands of rows, so that a request for a few rows decodes
 * only the bands holding them rather than the whole plane.
 */
public class TiffImage_RandomAccess extends TiffImage
{
    /** Rows per data block. */
    private static final int ROWS_PER_BLOCK = 64;

    /**
     * Creates an empty TIFF image; call initializeDecoder and readMetaData to read a file.
     */
    public TiffImage_RandomAccess()
    {
        super();
    }

    @Override
    protected int _getBlockHeight()
    {
        // For example, a 1000-row plane splits into 16 blocks of 64 rows, and the last block holds
        // 40 rows.
        return ROWS_PER_BLOCK;
    }
}
