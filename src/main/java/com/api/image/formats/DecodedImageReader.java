/*
 * Serves block reads for a file-backed image by mapping the block's domain onto the image's
 * ImageIO decoder. Channel becomes band, and time point with z-section becomes page, and rows Y1
 * to Y2 are decoded straight into the block's buffer. Reads from pixels held in memory are
 * refused.
 */
package com.api.image.formats;

import com.api.framework.util.Debug;
import com.api.image.FiveDDataBlockDomain;
import com.api.image.FiveDImage;
import com.api.image.caching.PooledDataBlock;
import com.api.image.formats.codecs.ImageDecoder;
import com.api.image.formats.codecs.ImageIODecoder;
import com.api.image.processing.dataprocessors.DataProcessorDataBlockReader;
import com.api.image.processing.dataprocessors.FiveDImageDataProcessor;
import com.api.image.processing.readers.FiveDImageMemoryReader;
import com.api.image.processing.readers.PooledDataBlockDataReader;

import java.io.IOException;

/**
 * Fills the data blocks of an image read from a file (TIFF, JPEG) through the image's decoder:
 * the block's channel is the band, its z-section and time point give the page.
 */
class DecodedImageReader extends DataProcessorDataBlockReader
{
    /**
     * @param image     the image whose blocks are filled
     * @param imageType type name of the image
     */
    DecodedImageReader(FiveDImage image, String imageType)
    {
        super(imageType + "Reader", image, imageType);
    }

    @Override
    protected boolean processPDBData(FiveDImageDataProcessor srcProcessor, FiveDImageDataProcessor dstProcessor,
        PooledDataBlockDataReader srcReader, PooledDataBlock block, FiveDDataBlockDomain domain)
    {
        FiveDImage image = srcProcessor.getDestinationImage();
        ImageDecoder decoder = image.getDecoder();
        // Any decoder other than ImageIODecoder, or none at all, fails the read without throwing.
        if (!(decoder instanceof ImageIODecoder))
        {
            Debug.warn(this, m_ReaderName + " - " + image.getReferenceName() + " has no file decoder; call initializeDecoder first");
            return false;
        }
        // pages hold the z-sections of each time point in turn
        int page = domain.getTimepoint() * image.getNumZSections() + domain.getZSection();
        try
        {
            // The buffer is filled in place, so it must hold rows Y1 to Y2 of one band; the
            // decoder's boolean is returned as the read's success.
            return ((ImageIODecoder) decoder).readRows(domain.getChannel(), page, domain.getY1(), domain.getY2(), block.getDataBuffer());
        }
        catch (IOException e)
        {
            Debug.warn(this, m_ReaderName + " - failed to decode " + domain + " of " + image.getFullFilename(), e);
            return false;
        }
    }

    @Override
    protected boolean processMemoryData(FiveDImageMemoryReader srcReader, FiveDImageDataProcessor dstProcessor, PooledDataBlock block,
        FiveDDataBlockDomain domain)
    {
        // Always false.
        Debug.warn(this, m_ReaderName + " - reads files only, not pixels in memory");
        return false;
    }
}
