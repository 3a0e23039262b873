/*
 * Fills one pooled data block of a padded composite image for a single channel, z-section and
 * timepoint, using rows from one source image set through setSrcImage. processPDBData builds the
 * block in order: top padding rows, then the source rows, then bottom padding rows. Each source
 * row is either padded on both sides or cropped to the composite width. A single destIndex
 * advances through the block buffer across all three sections. setSrcImage must be called before
 * blocks are processed; until then every block logs a warning and fails.
 */
package com.api.image.formats;

import com.api.framework.geometry.Region5D;
import com.api.framework.util.Debug;
import com.api.image.FiveDDataBlockDomain;
import com.api.image.FiveDImage;
import com.api.image.caching.PooledDataBlock;
import com.api.image.processing.dataprocessors.DataProcessor;
import com.api.image.processing.dataprocessors.FiveDImageDataProcessor;
import com.api.image.processing.readers.PooledDataBlockDataReader;

class PaddedImageReader extends CompositeImageReader
{
    /**
     * Supplies the composite width, height and destination data type, and is the image returned by
     * get5DImage.
     */
    private final PaddedImage       m_PaddedImage;
    /**
     * Stays null until setSrcImage is called; processPDBData reads it on every call, so replacing
     * it affects later blocks.
     */
    private       FiveDImage        m_TiffImage;



    public PaddedImageReader(PaddedImage image)
    {
        super("PaddedImageReader", image, "PaddedImage");
        m_PaddedImage = image;
    }



    public void setSrcImage(FiveDImage image)
    {
        m_TiffImage = image;
    }



    @Override
    protected boolean processPDBData(FiveDImageDataProcessor dp, FiveDImageDataProcessor downStreamDataProcessor, PooledDataBlockDataReader reader, PooledDataBlock pdb, FiveDDataBlockDomain domain)
    {
        // Stays false unless the source read succeeds or the block holds only padding rows; if an
        // exception interrupts, the value it had at that point is returned.
        boolean success = false;
        try {
            int c = domain.getChannel();
            int z = domain.getZSection();
            int t = domain.getTimepoint();

            byte[] buf = pdb.getDataBuffer();
            // The field is read once, so the null check and every later use in this call refer to
            // the same image.
            FiveDImage image = m_TiffImage;

            if (image == null) {
                Debug.warn(
                    this,
                    "processPDBData() - Error - Source Image for C:" +
                        c +
                        " Z:" +
                        z +
                        " T:" +
                        t +
                        " has not been added to this CompositeImage."
                );

                return false;
            }


            // If opening yields null, no bytes are written to the block and the method returns
            // false.
            image = _openSourceImage(image);

            if (image != null) {

                // Now that we have the original image opened we can calculate all of our composite
                // image parameters...
                int destIndex = 0, imageDataIndex = 0;
                // Every destIndex and imageDataIndex step in the loops below is a multiple of this
                // byte size.
                int bytesPerPixel = DataProcessor.getDataTypeByteSize(m_PaddedImage.getDestinationDataType());
                CompositeImage compositeImage = m_PaddedImage;
                int compositeImageWidth = compositeImage.getImageWidth();
                int compositeImageHeight = compositeImage.getImageHeight();

                int srcImageWidth = image.getImageWidth();
                int srcImageHeight = image.getImageHeight();

                int srcImageLineBytes = srcImageWidth * image.getDestinationDataTypeByteSize();

                int y1 = domain.getY1();
                int y2 = domain.getY2();

                // These three counts are derived from the composite and source heights and the
                // block's y1..y2 row span, and they decide how many rows each section of the block
                // takes.
                int numTopPaddingLines = _calculateTopPaddingLines(compositeImageHeight, srcImageHeight, y1, y2);
                int numBottomPaddingLines = _calculateBottomPaddingLines(compositeImageHeight, srcImageHeight, y1, y2);
                int numImageDataLines = _calculateNumSrcLinesToCopy(compositeImageHeight, srcImageHeight, y1, y2);

                // Pad the top with black...
                for (int lineNum = 0; lineNum < numTopPaddingLines; lineNum++) {
                    _writeMinIntensityPixelsToBuffer(image, c, destIndex, buf, compositeImageWidth);
                    destIndex += (compositeImageWidth * bytesPerPixel);
                }

                // OK, our image data lines serve to fill out the gap...
                if (numImageDataLines > 0) {

                    // The source rows run from start to stop inclusive, and the temporary buffer
                    // is sized for numImageDataLines of them.
                    int srcImageStartLine = _calculateSrcLine(compositeImageHeight, srcImageHeight, y1);
                    int srcImageStopLine = _calculateSrcLine(compositeImageHeight, srcImageHeight, y2);

                    // Retrieve the image data...
                    int numSrcLines = numImageDataLines;
                    byte[] srcImageBuffer = new byte[srcImageLineBytes * numSrcLines];

                    // The block is still filled from srcImageBuffer even when this read reports
                    // false.
                    success = image.getDataAtDomain(new Region5D(0, 0, 0, srcImageStartLine, srcImageStopLine), null, 0, srcImageBuffer);

                    if (compositeImageWidth >= srcImageWidth) {
                        // Pad the left and right with black...
                        int lPad = (compositeImageWidth - srcImageWidth) / 2;
                        int rPad = compositeImageWidth - (srcImageWidth + lPad);

                        for (int lineNum = srcImageStartLine; lineNum <= srcImageStopLine; lineNum++) {
                            // Left Pad with black...
                            _writeMinIntensityPixelsToBuffer(image, c, destIndex, buf, lPad);
                            destIndex = destIndex + (lPad * bytesPerPixel);

                            // Source Image Data...
                            System.arraycopy(srcImageBuffer, imageDataIndex, buf, destIndex, (srcImageWidth * bytesPerPixel));
                            destIndex = destIndex + (srcImageWidth * bytesPerPixel);
                            imageDataIndex = imageDataIndex + (srcImageWidth * bytesPerPixel);

                            // Right Pad with black...
                            _writeMinIntensityPixelsToBuffer(image, c, destIndex, buf, rPad);
                            destIndex = destIndex + (rPad * bytesPerPixel);
                        }
                    }
                    else {
                        // Center the original image
                        int lOffset = (srcImageWidth - compositeImageWidth) / 2;
                        int rOffset = srcImageWidth - (compositeImageWidth + lOffset);

                        for (int lineNum = srcImageStartLine; lineNum <= srcImageStopLine; lineNum++) {
                            imageDataIndex = imageDataIndex + (lOffset * bytesPerPixel);

                            System.arraycopy(srcImageBuffer, imageDataIndex, buf, destIndex, (compositeImageWidth * bytesPerPixel));
                            destIndex = destIndex + (compositeImageWidth * bytesPerPixel);

                            imageDataIndex = imageDataIndex + (compositeImageWidth * bytesPerPixel);
                            imageDataIndex = imageDataIndex + (rOffset * bytesPerPixel);
                        }
                    }
                }

                // Pad the bottom with black...
                for (int lineNum = 0; lineNum < numBottomPaddingLines; lineNum++) {
                    _writeMinIntensityPixelsToBuffer(image, c, destIndex, buf, compositeImageWidth);
                    destIndex += (compositeImageWidth * bytesPerPixel);
                }

                // The source read result stands, or success when only padding rows are written.
                if (numImageDataLines <= 0) {
                    success = true;
                }
            }

            // Closes the source image opened for this call once the block has been filled.
            image.close();
        } catch (Exception e) {
            // bury the exception
        }

        return success;
    }



    @Override
    protected CompositeImage get5DImage()
    {
        return m_PaddedImage;
    }

} // End of: PaddedImageReader class
