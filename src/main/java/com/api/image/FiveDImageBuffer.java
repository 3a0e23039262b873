/*
 * Fills a fixed-size BufferedImage from the display-value planes that an
 * ImagePixelScalingProcessor reads for the image's current z-section and time point. _render
 * collects the enabled channel indices and reads one plane per channel. It then builds column and
 * row lookup tables that map each picture pixel to a source offset, and writes the grey or colour
 * raster straight through its backing array. The grey picture exists from construction. The colour
 * picture is allocated on the first multi-channel render and reused, so each render hands back the
 * same objects.
 */
package com.api.image;

import com.api.framework.util.Debug;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.processing.dataprocessors.FiveDImageToImageProcessor;
import com.api.image.processing.dataprocessors.ImagePixelScalingProcessor;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

/**
 * Renders the display values of an ImagePixelScalingProcessor into a picture of fixed size: the
 * enabled channels of the image's current z-section and time point, the output region stretched
 * over the picture (nearest pixel). One enabled channel gives an 8-bit grey picture whose values
 * are the display values, ready for a colour map; several give an RGB picture that adds each
 * channel in its assigned colour. The pictures are allocated once and drawn over on each render.
 */
public class FiveDImageBuffer extends FiveDImageToImageProcessor
{
    /**
     * The raster index y * m_Width + x relies on one array element per pixel, which holds for
     * TYPE_BYTE_GRAY and TYPE_INT_RGB pictures of exactly these dimensions.
     */
    private final int m_Width;
    private final int m_Height;
    private BufferedImage m_GreyBuffer;
    private BufferedImage m_ColorBuffer;

    /**
     * @param width  width of the picture in pixels
     * @param height height of the picture in pixels
     * @throws FailedToAllocateMemoryException when the picture cannot be allocated
     */
    public FiveDImageBuffer(int width, int height) throws FailedToAllocateMemoryException
    {
        super("FiveDImageBuffer");
        m_Width = width;
        m_Height = height;
        m_GreyBuffer = _allocate(BufferedImage.TYPE_BYTE_GRAY);
    }

    @Override
    public Object clone()
    {
        FiveDImageBuffer copy = (FiveDImageBuffer) super.clone();
        // The copy gets its own grey picture so that rendering it never draws over the original's
        // pixels; clearing the colour picture makes the copy allocate its own later.
        copy.m_GreyBuffer = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_BYTE_GRAY);
        copy.m_ColorBuffer = null;
        return copy;
    }

    @Override
    protected BufferedImage _render()
    {
        // Only a scaling processor supplies display-value planes, so any other source, including
        // none, renders null.
        if (!(m_SourceDataProcessor instanceof ImagePixelScalingProcessor))
        {
            return null;
        }
        ImagePixelScalingProcessor scaling = (ImagePixelScalingProcessor) m_SourceDataProcessor;
        FiveDImage image = scaling.getSourceImage();
        Rectangle bounds = scaling.getOutputBounds();
        if ((image == null) || (bounds == null) || bounds.isEmpty())
        {
            return null;
        }

        // display values of every enabled channel of the current plane
        int[] channels = new int[image.getNumChannels()];
        int numEnabled = 0;
        for (int c = 0; c < image.getNumChannels(); c++)
        {
            if (image.isChannelEnabled(c))
            {
                channels[numEnabled++] = c;
            }
        }
        // Each plane holds bounds.width * bounds.height values, read by the lookups below as rows
        // of bounds.width; one failed read abandons the whole render.
        byte[][] scaled = new byte[numEnabled][bounds.width * bounds.height];
        for (int i = 0; i < numEnabled; i++)
        {
            if (!scaling.readScaledPlane(channels[i], image.getCurrentZSection(), image.getCurrentTimePoint(), scaled[i]))
            {
                Debug.warn(this, "_render() - cannot read channel " + channels[i] + " of " + image.getReferenceName());
                return null;
            }
        }

        // source index of each picture column and row
        int[] sourceX = new int[m_Width];
        for (int x = 0; x < m_Width; x++)
        {
            // Floor of x * bounds.width / m_Width, computed in long so the product cannot
            // overflow; with 100 source columns over 400 picture columns, column 3 maps to 0 and
            // column 399 to 99.
            sourceX[x] = (int) ((long) x * bounds.width / m_Width);
        }
        int[] sourceRow = new int[m_Height];
        for (int y = 0; y < m_Height; y++)
        {
            // Stores the row's starting offset rather than its index, so the pixel loops only add
            // sourceX; with 50 source rows over 200 picture rows and width 100, row 199 maps to
            // row 49, offset 4900.
            sourceRow[y] = (int) ((long) y * bounds.height / m_Height) * bounds.width;
        }

        if (numEnabled <= 1)
        {
            byte[] grey = ((DataBufferByte) m_GreyBuffer.getRaster().getDataBuffer()).getData();
            if (numEnabled == 0)
            {
                // With no channel enabled the picture is cleared to black rather than left showing
                // the previous render.
                Arrays.fill(grey, (byte) 0);
                return m_GreyBuffer;
            }
            for (int y = 0; y < m_Height; y++)
            {
                for (int x = 0; x < m_Width; x++)
                {
                    grey[y * m_Width + x] = scaled[0][sourceRow[y] + sourceX[x]];
                }
            }
            return m_GreyBuffer;
        }

        if (m_ColorBuffer == null)
        {
            try
            {
                m_ColorBuffer = _allocate(BufferedImage.TYPE_INT_RGB);
            }
            catch (FailedToAllocateMemoryException e)
            {
                Debug.warn(this, "_render() - no memory for a colour picture", e);
                // Returns null instead of throwing; m_ColorBuffer stays null, so the next
                // multi-channel render tries the allocation again.
                return null;
            }
        }
        Color[] colors = new Color[numEnabled];
        for (int i = 0; i < numEnabled; i++)
        {
            colors[i] = image.getAssignedChannelColor(channels[i]);
        }
        int[] rgb = ((DataBufferInt) m_ColorBuffer.getRaster().getDataBuffer()).getData();
        for (int y = 0; y < m_Height; y++)
        {
            for (int x = 0; x < m_Width; x++)
            {
                int index = sourceRow[y] + sourceX[x];
                int red = 0;
                int green = 0;
                int blue = 0;
                for (int i = 0; i < numEnabled; i++)
                {
                    // Masking turns the signed byte into 0 to 255.
                    int value = scaled[i][index] & 0xFF;
                    red += colors[i].getRed() * value;
                    green += colors[i].getGreen() * value;
                    blue += colors[i].getBlue() * value;
                }
                // Dividing by 255 scales each colour component by value/255, and overlapping
                // channels are clamped. For example, red (255,0,0) at 128 plus yellow (255,255,0)
                // at 200 gives red 83640/255 = 328, clamped to 255, and green 200.
                rgb[y * m_Width + x] = (Math.min(255, red / 255) << 16) | (Math.min(255, green / 255) << 8) | Math.min(255, blue / 255);
            }
        }
        return m_ColorBuffer;
    }

    private BufferedImage _allocate(int type) throws FailedToAllocateMemoryException
    {
        try
        {
            return new BufferedImage(m_Width, m_Height, type);
        }
        catch (OutOfMemoryError | IllegalArgumentException e)
        {
            // Turns both heap exhaustion and dimensions that BufferedImage rejects, such as zero
            // or negative ones, into the checked exception.
            throw new FailedToAllocateMemoryException("Cannot allocate a " + m_Width + " x " + m_Height + " picture: " + e);
        }
    }
}
