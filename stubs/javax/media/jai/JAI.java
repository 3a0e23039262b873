package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the Java Advanced Imaging JAI operation registry, which no registry serves: only
 * the two operations the program uses, handing on to java.awt.image and javax.imageio.
 * "crop" takes a source and x, y, width, height (floats); "encode" writes an image to a stream in
 * a format javax.imageio knows.
 */
public final class JAI
{
    private JAI()
    {
    }

    /**
     * Runs the "crop" operation on the block's source.
     */
    public static RenderedOp create(String operation, ParameterBlock block)
    {
        if (!"crop".equalsIgnoreCase(operation))
        {
            throw new IllegalArgumentException("Unsupported operation " + operation);
        }
        BufferedImage source = ((PlanarImage) block.getSource(0)).getAsBufferedImage();
        int x = Math.round(block.getFloatParameter(0));
        int y = Math.round(block.getFloatParameter(1));
        int width = Math.round(block.getFloatParameter(2));
        int height = Math.round(block.getFloatParameter(3));
        // getSubimage puts the cropped image's origin at 0,0 and shares its pixels; JAI's crop
        // keeps the source's coordinates.
        return new RenderedOp(source.getSubimage(x, y, width, height));
    }

    /**
     * Runs the "encode" operation: writes the image to the stream in the format.
     */
    public static RenderedOp create(String operation, RenderedOp image, OutputStream stream, String format, Object encodeParameters)
    {
        if (!"encode".equalsIgnoreCase(operation))
        {
            throw new IllegalArgumentException("Unsupported operation " + operation);
        }
        BufferedImage rgb = image.getAsBufferedImage();
        // The encode parameters go unused, and alpha is dropped for every format, not only JPEG;
        // JAI's encode hands those parameters to its codec.
        if (rgb.getColorModel().hasAlpha() || rgb.getType() == BufferedImage.TYPE_CUSTOM)
        {
            // JPEG holds no alpha; the picture is drawn onto an opaque one first.
            BufferedImage opaque = new BufferedImage(rgb.getWidth(), rgb.getHeight(), BufferedImage.TYPE_INT_RGB);
            opaque.getGraphics().drawImage(rgb, 0, 0, null);
            rgb = opaque;
        }
        try
        {
            if (!ImageIO.write(rgb, format, stream))
            {
                throw new IllegalArgumentException("No writer for " + format);
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return image;
    }
}
