/*
 * Crops the output of the processor it is linked to without changing pixel values. getOutputBounds
 * intersects the source's bounds with the crop region, and readOutputRows maps the requested rows,
 * numbered from the top of those bounds, onto source rows, cutting each row down when the crop is
 * narrower than the source. It works only with a FiveDImageDataProcessor source; with any other it
 * reports no image and no bounds.
 */
package com.api.image.processing.dataprocessors;

import com.api.image.FiveDImage;

import java.awt.Rectangle;

/**
 * Passes on a rectangle of its source's output: the crop region, or the whole output while no
 * region is set. The pixel values are unchanged, so the destination image stays the source's.
 * Changing the region is announced with DataProcessingEvent.RENDER_OFF before and RENDER_ON after.
 */
public class CroppingProcessor extends FiveDImageDataProcessor
{
    /**
     * Null means no cropping; setCropRegion and clone both store a private copy.
     */
    private Rectangle m_CropRegion;

    /**
     * Creates a processor that passes on the whole output of its source.
     */
    public CroppingProcessor()
    {
        super("CroppingProcessor");
    }

    /**
     * @param region the rectangle to pass on, in destination image pixels; null for all of it
     */
    public void setCropRegion(Rectangle region)
    {
        _fireDataProcessingEvent(DataProcessingEvent.RENDER_OFF);
        // The copy lets the caller reuse its rectangle without moving the crop.
        m_CropRegion = (region != null) ? new Rectangle(region) : null;
        _fireDataProcessingEvent(DataProcessingEvent.RENDER_ON);
    }

    @Override
    public FiveDImage getDestinationImage()
    {
        FiveDImageDataProcessor source = _getSource();
        return (source != null) ? source.getDestinationImage() : null;
    }

    /**
     * @return the crop region within the source's output; empty when they do not overlap
     */
    @Override
    public Rectangle getOutputBounds()
    {
        FiveDImageDataProcessor source = _getSource();
        Rectangle sourceBounds = (source != null) ? source.getOutputBounds() : null;
        if ((sourceBounds == null) || (m_CropRegion == null))
        {
            return sourceBounds;
        }
        // Source bounds (0, 0, 512, 512) and region (400, 100, 200, 50) give (400, 100, 112, 50).
        Rectangle bounds = sourceBounds.intersection(m_CropRegion);
        // Rectangle.intersection gives a negative width or height when there is no overlap; both
        // become 0 so callers see a plain empty rectangle.
        return bounds.isEmpty() ? new Rectangle(bounds.x, bounds.y, 0, 0) : bounds;
    }

    @Override
    public boolean readOutputRows(int channel, int zSection, int timePoint, int y1, int y2, byte[] buffer)
    {
        FiveDImageDataProcessor source = _getSource();
        Rectangle bounds = getOutputBounds();
        if ((bounds == null) || bounds.isEmpty())
        {
            return false;
        }
        Rectangle sourceBounds = source.getOutputBounds();
        // With the example above, 100 - 0 = 100, so crop row y1 is source row 100 + y1.
        int firstSourceRow = bounds.y - sourceBounds.y;
        // Equal widths mean the crop covers whole source rows, so the source writes straight into
        // the caller's buffer.
        if (bounds.width == sourceBounds.width)
        {
            // whole rows: nothing to cut
            return source.readOutputRows(channel, zSection, timePoint, firstSourceRow + y1, firstSourceRow + y2, buffer);
        }

        int bytesPerPixel = getDataTypeByteSize(getDestinationImage().getDestinationDataType());
        int rows = y2 - y1 + 1;
        // 10 rows of 512 pixels at 2 bytes take 10240 bytes here.
        byte[] sourceRows = new byte[rows * sourceBounds.width * bytesPerPixel];
        if (!source.readOutputRows(channel, zSection, timePoint, firstSourceRow + y1, firstSourceRow + y2, sourceRows))
        {
            return false;
        }
        // For the crop at x 400 of a source at x 0 with 2-byte pixels, each source row skips 800
        // bytes.
        int skip = (bounds.x - sourceBounds.x) * bytesPerPixel;
        int length = bounds.width * bytesPerPixel;
        for (int row = 0; row < rows; row++)
        {
            // Row r starts at r full source rows in the temporary buffer and at r cropped rows in
            // the caller's, so the output is packed with no gaps.
            System.arraycopy(sourceRows, row * sourceBounds.width * bytesPerPixel + skip, buffer, row * length, length);
        }
        return true;
    }

    @Override
    public Object clone()
    {
        CroppingProcessor copy = (CroppingProcessor) super.clone();
        // super.clone copies only the reference, so the region is copied again to keep the two
        // processors independent.
        copy.m_CropRegion = (m_CropRegion != null) ? new Rectangle(m_CropRegion) : null;
        return copy;
    }

    private FiveDImageDataProcessor _getSource()
    {
        return (m_SourceDataProcessor instanceof FiveDImageDataProcessor) ? (FiveDImageDataProcessor) m_SourceDataProcessor : null;
    }
}
