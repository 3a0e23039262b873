/*
 * Adds to ImageIODecoder the directory entries of every TIFF page, kept as one TiffFrame of
 * IFDEntry wrappers per page. readMetaData reopens the file, loads each page's directory with
 * unknown tags kept, and then lets the parent describe the image from the same open reader.
 * getTiffFrames hands out the result afterwards.
 */
package com.api.image.formats.codecs;

import com.api.image.FiveDImage;
import com.api.image.exception.InvalidFileFormatException;
import com.api.image.formats.tiff.IFDEntry;
import com.api.image.formats.tiff.TiffFrame;

import java.awt.Rectangle;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFImageReadParam;

/**
 * Decodes a TIFF file through javax.imageio and also reads each page's directory entries, private
 * tags included.
 */
public class TiffDecoder extends ImageIODecoder
{
    /**
     * Starts empty rather than null so callers can loop over it before readMetaData; this class
     * only ever replaces it whole.
     */
    private TiffFrame[] m_Frames = new TiffFrame[0];

    /**
     * @param image the image to describe and fill
     * @param uri   path of the TIFF file
     */
    public TiffDecoder(FiveDImage image, String uri)
    {
        super(image, "tiff", uri);
    }

    /**
     * Reads the image description as ImageIODecoder does, and the directory of every page.
     */
    @Override
    public synchronized boolean readMetaData(byte[] headerData) throws FileNotFoundException, IOException, InvalidFileFormatException
    {
        // The JDK reader keeps tags it does not know only when the read that first loads a page's
        // directory asks for them, and it loads each directory once per open. So the file is
        // opened afresh and each page loaded through a one-pixel read that asks for them.
        closeDecoder();
        // Opened after closeDecoder, so this reader has loaded no directory yet.
        ImageReader reader = _getReader();
        int pages = reader.getNumImages(true);
        TIFFImageReadParam param = new TIFFImageReadParam();
        param.setReadUnknownTags(true);
        // A 1 by 1 region keeps the loading read cheap; only its side effect, loading the
        // directory, is wanted, and the pixel is discarded.
        param.setSourceRegion(new Rectangle(0, 0, 1, 1));
        TiffFrame[] frames = new TiffFrame[pages];
        for (int page = 0; page < pages; page++)
        {
            reader.read(page, param);
            // One IFDEntry is made per field of the page's TIFFDirectory, in the order
            // getTIFFFields returns them.
            TIFFField[] fields = TIFFDirectory.createFromMetadata(reader.getImageMetadata(page)).getTIFFFields();
            IFDEntry[] entries = new IFDEntry[fields.length];
            for (int i = 0; i < fields.length; i++)
            {
                entries[i] = new IFDEntry(fields[i]);
            }
            frames[page] = new TiffFrame(entries);
        }
        // Assigned only after every page succeeded, so an exception leaves the previous frames in
        // place.
        m_Frames = frames;
        // The parent finds m_Reader already set and reuses it, so the file is not opened a second
        // time.
        return super.readMetaData(headerData);
    }

    /**
     * @return the directories of the file's pages, in page order; empty before readMetaData
     */
    public TiffFrame[] getTiffFrames()
    {
        return m_Frames;
    }
}
