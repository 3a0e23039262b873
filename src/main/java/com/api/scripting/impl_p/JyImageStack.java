/*
 * Presents an image stack to scripts. At construction it wraps every image of the stack, each
 * sharing one device view built from the stack's protocol. It then answers filtering queries over
 * that fixed list and reports pixel sizes taken from the protocol. Because the list is built once,
 * images added to the stack afterwards are not seen.
 */
package com.api.scripting.impl_p;

import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.scripting.IJyDevice;
import com.api.scripting.IJyImageStack;
import com.api.scripting.IJyImageStackImage;

import java.util.ArrayList;
import java.util.List;

/**
 * An image stack as scripts see it: its images share one device built from the stack's protocol.
 */
public class JyImageStack implements IJyImageStack
{
    private final ImageStack m_ImageStack;
    private final List<IJyImageStackImage> m_Images = new ArrayList<IJyImageStackImage>();

    public JyImageStack(ImageStack imageStack)
    {
        m_ImageStack = imageStack;
        // Built once and handed to every image, so all images of the stack see the same device and
        // its wells.
        IJyDevice device = new JySettings(imageStack.getProtocol()).getDevice();
        for (Image image : imageStack.getImagesElement().getImageSet())
        {
            m_Images.add(new JyImageStackImage(device, imageStack, image));
        }
    }

    @Override
    public String getFilename()
    {
        return m_ImageStack.getFile().getName();
    }

    @Override
    public List<IJyImageStackImage> getImages()
    {
        return m_Images;
    }

    @Override
    public List<IJyImageStackImage> queryImages(Integer channel, Integer field, Integer time, Integer z, String wellId)
    {
        List<IJyImageStackImage> found = new ArrayList<IJyImageStackImage>();
        for (IJyImageStackImage image : m_Images)
        {
            // A null argument matches every image. A given argument must equal the image's index,
            // and a well ID must equal the ID that ImageStack.makeIdFromLabel makes from the
            // image's well label, so "A01" finds the images of that well whatever form their label
            // takes.
            if ((channel == null || channel == image.getChannelIndex()) && (field == null || field == image.getFieldIndex())
                && (time == null || time == image.getTimePointIndex()) && (z == null || z == image.getZSliceIndex())
                && (wellId == null || wellId.equals(ImageStack.makeIdFromLabel(((JyImageStackImage) image).getImage().getWellLabel()))))
            {
                found.add(image);
            }
        }
        return found;
    }

    /**
     * @return the width of a pixel in the sample in um: the scanner's sensor pixel times the
     *         binning over the magnification, or 1 when the sensor is not known
     */
    @Override
    public double getPixelSizeX()
    {
        // A new settings view is built on each call instead of being kept, so the camera and
        // objective are read from the protocol each time.
        JySettings settings = new JySettings(m_ImageStack.getProtocol());
        double size = ((JyCamera) settings.getCamera()).getPixelSizeX();
        // A size of zero or less, e.g. from a sensor that reports no pixel size, becomes 1 so
        // callers can divide by it.
        return (size > 0) ? size : 1;
    }

    @Override
    public double getPixelSizeZ()
    {
        return m_ImageStack.getProtocol().getPlateMap().getZdimensionsParameters().getStep();
    }
}
