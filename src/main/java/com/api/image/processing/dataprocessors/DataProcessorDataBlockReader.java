/*
 * Keeps an image's pooled data blocks current and leaves the actual filling to subclasses.
 * processPooledDataBlockData compares the attributes stored on a block with the image's current
 * ones: a match on a block marked valid returns at once, otherwise the block is stamped with the
 * image's last-modified value and passed to processData. processData chooses one of the two
 * abstract fill methods: processMemoryData when the image has a memory reader, otherwise
 * processPDBData with a PooledDataBlockDataReader over the image itself.
 */
package com.api.image.processing.dataprocessors;

import com.api.framework.util.Debug;
import com.api.image.FiveDDataBlockDomain;
import com.api.image.FiveDImage;
import com.api.image.caching.PooledDataBlock;
import com.api.image.processing.readers.FiveDImageMemoryReader;
import com.api.image.processing.readers.PooledDataBlockDataReader;

/**
 * Fills the data blocks of one image. The image asks its reader for each block it does not hold
 * yet; the reader decides where the pixels come from: from pixel data held in memory
 * (processMemoryData) or from a source read block by block, such as a file or other images
 * (processPDBData).
 */
public abstract class DataProcessorDataBlockReader
{
    /** Name used in log messages. */
    protected final String m_ReaderName;

    /** Type name of the image this reader fills, e.g. "TiffImage". */
    protected final String m_ImageType;

    /**
     * Set once; every block this reader handles is judged against this image's attributes.
     */
    private final FiveDImage m_Image;

    /**
     * @param readerName name used in log messages
     * @param image      the image whose blocks this reader fills
     * @param imageType  type name of the image
     */
    public DataProcessorDataBlockReader(String readerName, FiveDImage image, String imageType)
    {
        m_ReaderName = readerName;
        m_Image = image;
        m_ImageType = imageType;
    }

    /**
     * Brings the block's data up to date. A block that holds valid data processed with the
     * image's current attributes is left as it is; any other block is filled again.
     *
     * @param block a block of the image, its domain a FiveDDataBlockDomain
     * @return true when the block's data is up to date
     */
    public boolean processPooledDataBlockData(PooledDataBlock block)
    {
        // Must be a FiveDImageProcessingAttributes: the cast below throws ClassCastException for
        // any other kind.
        DataProcessingAttributes current = m_Image.getProcessingAttributes();
        DataProcessingAttributes attributes = block.getDataProcessingAttributesObject();
        // All three must hold to skip the read; a block never stamped, stamped for an earlier
        // state of the image, or marked invalid is filled again.
        if ((attributes != null) && attributes.isEqual(current) && block.isContainsValidData())
        {
            return true;
        }

        // the block takes the image's stamp before it is read, so it matches on the next call
        long lastModified = ((FiveDImageProcessingAttributes) current).getLastModified();
        // The block's own attributes object is updated in place when it is of this kind; any other
        // kind, or none, is replaced by a new one.
        if (attributes instanceof FiveDImageProcessingAttributes)
        {
            ((FiveDImageProcessingAttributes) attributes).setLastModified(lastModified);
        }
        else
        {
            block.setProcessingAttributesObject(new FiveDImageProcessingAttributes(lastModified));
        }
        // The stamp is set even when this fill fails, so on the next call only isContainsValidData
        // keeps a failed block from being skipped.
        return processData(m_Image, block, (FiveDDataBlockDomain) block.getDataDomainObject());
    }

    /**
     * Fills a block from the given image: from its pixels in memory when it holds them, otherwise
     * through processPDBData with the image as both source and destination.
     *
     * @param image  the image to read from
     * @param block  the block to fill
     * @param domain the part of the image the block holds
     * @return true when the block was filled
     */
    protected boolean processData(FiveDImage image, PooledDataBlock block, FiveDDataBlockDomain domain)
    {
        // A null image is logged and reported as a failed fill rather than thrown.
        if (image == null)
        {
            Debug.warn(this, m_ReaderName + ".processData() - no image to read from");
            return false;
        }
        FiveDImageMemoryReader memoryReader = image.getMemoryReader();
        // Pixels held in memory take priority; processPDBData is used only when the image has no
        // memory reader.
        if (memoryReader != null)
        {
            return processMemoryData(memoryReader, image, block, domain);
        }
        // The image is both source and destination, read through a PooledDataBlockDataReader made
        // for this one call.
        return processPDBData(image, image, new PooledDataBlockDataReader(image), block, domain);
    }

    /**
     * Fills a block from a source read block by block.
     *
     * @param srcProcessor the processor the data comes from
     * @param dstProcessor the processor the block belongs to; may be the same as srcProcessor
     * @param srcReader    reads rows of srcProcessor's output
     * @param block        the block to fill
     * @param domain       the part of the image the block holds
     * @return true when the block was filled
     */
    protected abstract boolean processPDBData(FiveDImageDataProcessor srcProcessor, FiveDImageDataProcessor dstProcessor,
        PooledDataBlockDataReader srcReader, PooledDataBlock block, FiveDDataBlockDomain domain);

    /**
     * Fills a block from pixel data held in memory.
     *
     * @param srcReader    reads the pixels in memory
     * @param dstProcessor the processor the block belongs to
     * @param block        the block to fill
     * @param domain       the part of the image the block holds
     * @return true when the block was filled
     */
    protected abstract boolean processMemoryData(FiveDImageMemoryReader srcReader, FiveDImageDataProcessor dstProcessor,
        PooledDataBlock block, FiveDDataBlockDomain domain);
}
