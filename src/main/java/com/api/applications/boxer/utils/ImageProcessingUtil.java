/*
 * Helpers for scanner images. saveTiffImage works out the size of a pixel in the sample and passes
 * it to TiffImage.writeImage. cacheImage reads every plane of a FiveDImage into a scratch buffer
 * that is then dropped, only so that the data is loaded.
 */
package com.api.applications.boxer.utils;

import com.api.framework.geometry.Region5D;
import com.api.image.FiveDImage;
import com.api.image.formats.ScannerImage;
import com.api.image.formats.TiffImage;

import java.io.IOException;

/**
 * Saves images the scanner took.
 */
public class ImageProcessingUtil
{
    private ImageProcessingUtil()
    {
    }

    /**
     * Writes a scanner image as a 16-bit greyscale TIFF file whose resolution is the size of a
     * pixel in the sample: the camera pixel size divided by the objective's magnification.
     *
     * @param path          path of the file; an existing file is replaced
     * @param image         the image
     * @param magnification the objective's magnification; 0 or less writes no resolution
     * @param umPerPixelX   width of a camera pixel (times binning) in micrometres
     * @param umPerPixelY   height of a camera pixel (times binning) in micrometres
     * @throws IOException when the file cannot be written
     */
    public static void saveTiffImage(String path, ScannerImage image, float magnification, double umPerPixelX, double umPerPixelY)
        throws IOException
    {
        // Example: a camera pixel of 6.5 µm at magnification 20 gives 0.325 µm per image pixel; 0
        // stands for no resolution, so a zero magnification never divides.
        float sampleX = (magnification > 0) ? (float) (umPerPixelX / magnification) : 0;
        float sampleY = (magnification > 0) ? (float) (umPerPixelY / magnification) : 0;
        TiffImage.writeImage(image, path, sampleX, sampleY, null);
    }

    /**
     * Reads every plane of an image once, so that its pixels are held in the block pool and later
     * reads do not go to the file.
     *
     * @param image the image, or null
     * @return the same image
     */
    public static FiveDImage cacheImage(FiveDImage image)
    {
        if (image == null)
        {
            return null;
        }
        int height = image.getImageHeight();
        // One buffer sized for a single plane, width times height times bytes per pixel, is reused
        // for every read; what is read into it is not used.
        byte[] plane = new byte[image.getImageWidth() * height * image.getDestinationDataTypeByteSize()];
        // Example: 2 time points, 5 sections and 3 channels give 30 reads, each for one channel,
        // section and time point over 0 to height - 1.
        for (int t = 0; t < image.getNumTimePoints(); t++)
        {
            for (int z = 0; z < image.getNumZSections(); z++)
            {
                for (int c = 0; c < image.getNumChannels(); c++)
                {
                    image.getDataAtDomain(new Region5D(c, z, t, 0, height - 1), "cacheImage", 0, plane);
                }
            }
        }
        return image;
    }
}
