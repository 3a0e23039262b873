package javax.media.jai;

import java.awt.image.BufferedImage;

/**
 * STAND-IN for the Java Advanced Imaging RenderedOp: the result of an operation of JAI.create.
 */
public class RenderedOp extends PlanarImage
{
    /**
     * Holds an image already computed; JAI's RenderedOp renders its operation lazily.
     */
    RenderedOp(BufferedImage image)
    {
        super(image);
    }
}
