/*
 * Scores a snapshot by the largest pixel value of its first channel (index 0), as the ScannerImage
 * reports it.
 */
package com.api.applications.boxer.data.focusfinder;

import com.api.image.formats.ScannerImage;

/**
 * The brightest pixel of a snapshot: spots are brightest where they are sharpest.
 */
public class MaxIntenFigureOfMerit extends FigureOfMerit
{
    @Override
    protected double _compute(ScannerImage image)
    {
        return image.getFileChannelMaxValue(0);
    }
}
