package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

/**
 * STAND-IN for the Java Advanced Imaging PlanarImage, which no registry serves: only the calls
 * the program makes, handing on to java.awt.image. Wraps a rendered image.
 */
public class PlanarImage
{
    private final BufferedImage m_Image;

    protected PlanarImage(BufferedImage image)
    {
        m_Image = image;
    }

    /**
     * @return the image wrapped; a non-buffered image is copied into a buffered one.
     */
    public static PlanarImage wrapRenderedImage(RenderedImage image)
    {
        if (image instanceof BufferedImage)
        {
            return new PlanarImage((BufferedImage) image);
        }
        // A non-buffered image is copied here into an opaque RGB one; JAI's wrapRenderedImage
        // wraps the image itself without copying.
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.setData(image.getData());
        return new PlanarImage(copy);
    }

    /**
     * @return the image as a buffered image.
     */
    public BufferedImage getAsBufferedImage()
    {
        return m_Image;
    }
}
