package com.api.scripting;

import java.util.List;

/**
 * An image stack as scripts see it.
 */
public interface IJyImageStack
{
    /**
     * @return the image-stack file's name
     */
    String getFilename();

    /**
     * @return every image of the stack
     */
    List<IJyImageStackImage> getImages();

    /**
     * Finds the images of a channel, field, time point and well; a null argument matches every
     * value.
     *
     * @return the images in the stack's order
     */
    List<IJyImageStackImage> queryImages(Integer channel, Integer field, Integer time, Integer z, String wellId);

    /**
     * @return the width of a pixel in the sample, in um
     */
    double getPixelSizeX();

    /**
     * @return the distance between z-sections, in um
     */
    double getPixelSizeZ();
}
