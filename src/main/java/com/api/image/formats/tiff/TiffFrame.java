/*
 * Holds the directory entries of one TIFF page as TiffDecoder builds them, handing back the very
 * array it was given.
 */
package com.api.image.formats.tiff;

/**
 * One page (image file directory) of a TIFF file.
 */
public class TiffFrame
{
    private final IFDEntry[] m_IFDArray;

    /**
     * @param ifdArray the page's directory entries, in file order
     */
    public TiffFrame(IFDEntry[] ifdArray)
    {
        m_IFDArray = ifdArray;
    }

    /**
     * @return the page's directory entries, in file order
     */
    public IFDEntry[] getIFDArray()
    {
        return m_IFDArray;
    }
}
