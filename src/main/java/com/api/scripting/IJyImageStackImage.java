package com.api.scripting;

import com.api.image.FiveDImage;
import com.api.scripting.impl.JyFieldFinderResults;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * One stored image of an image stack as scripts see it. Pixel arrays are indexed [x][y].
 */
public interface IJyImageStackImage
{
    /** @return the pixels as unsigned 16-bit values */
    float[][] getRawData();

    /** @return the pixels as unsigned 16-bit values */
    int[][] getRawDataInt();

    /** @return the pixels' low 16 bits */
    short[][] getRawDataShort();

    /** @return the local maxima above the threshold after convolving the pixels with the mask, by place */
    Map<Point, Float> convolve(float globalMax, float threshold, int searchRadius, int[][] mask);

    /** @return the sub-fields found by counting cells in the image */
    JyFieldFinderResults findSubfieldsByContouring(double cellDiameter, double cellDiameterScale, double focusPosition,
        int fieldsPerWellCells, int channelCellCount, int minMaskifier);

    /** @return the folder of the image file */
    String getPath();

    /** @return the image file's name */
    String getFilename();

    /** @return the width in pixels */
    int getColumns();

    /** @return the height in pixels */
    int getRows();

    /** @return the X position in um */
    double getPositionX();

    /** @return the Y position in um */
    double getPositionY();

    /** @return the Z (focus) position in um */
    double getPositionZ();

    /** @return the well, or null */
    IJyWell getWell();

    /** @return the field, or null */
    IJyField getField();

    /** @return the channel index, from 0 */
    int getChannelIndex();

    /** @return the z-section index, from 0 */
    int getZSliceIndex();

    /** @return the field index, from 0 */
    int getFieldIndex();

    /** @return the time point index, from 0 */
    int getTimePointIndex();

    /** @return the X offset from the well centre in um */
    double getXOffsetFromWellCenter();

    /** @return the Y offset from the well centre in um */
    double getYOffsetFromWellCenter();

    /** @return the focus position in um */
    double getFocusPosition();

    /** @return the channel, or null */
    IJyChannel getChannel();

    /** @return the time point, or null */
    IJyTimePoint getTimePoint();

    /** @return the cells counted in the image */
    int getCellCount();

    /** @return the smallest pixel value */
    double getMinimum();

    /** @return the largest pixel value */
    double getMaximum();

    /** @return the mean pixel value */
    double getMean();

    /** @return the flat-field correction, or null */
    IJyFFCInfo getFFC();

    /** Writes the image to the log, indented by the given number of spaces. */
    void print(int indent);

    /** @return the image in grey */
    BufferedImage asBufferedImage();

    /** @return the image as the image library loads it */
    FiveDImage asScannerImage();
}
