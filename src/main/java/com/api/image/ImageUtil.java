/*
 * Static helpers that open image files and analyse their pixels. A file's extension picks a
 * registered format, the format's class is created by reflection, and the image is then given a
 * decoder before its metadata is read. Other helpers convolve pixels to find bright local maxima,
 * group those maxima into sub-field centres, and draw a reduced grey picture of the current plane.
 */
package com.api.image;

import com.api.framework.geometry.Region5D;
import com.api.framework.util.Debug;
import com.api.image.formats.codecs.IDecoder;
import com.api.image.exception.UnsupportedFileFormatException;
import com.api.image.formats.FileFormat;
import com.api.image.processing.dataprocessors.ScalingProcessingAttributes;
import com.api.scripting.IJyImageStackImage;
import com.api.scripting.impl.JyFieldFinderResults;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers for opening image files.
 */
public class ImageUtil
{
    /**
     * Private so that the class, holding only static helpers, is never instantiated.
     */
    private ImageUtil()
    {
    }

    /**
     * @param path path of an image file
     * @return the registered readable format of the file, by its extension; null when none fits
     */
    public static FileFormat determineImageFileFormat(String path)
    {
        int dot = (path != null) ? path.lastIndexOf('.') : -1;
        // A dot before the last '/' or '\' belongs to a directory, not the file: for
        // "dir.v1/file", the dot at 3 comes before the slash at 6, so there is no extension and
        // the result is null; a null path gives -1 and also returns null.
        if ((dot < 0) || (dot < path.lastIndexOf('/')) || (dot < path.lastIndexOf('\\')))
        {
            return null;
        }
        // The extension is passed with its dot, e.g. ".tif".
        return FileFormatManager.getSharedInstance().findReadableFileFormat(path.substring(dot));
    }

    /**
     * @param format a file format
     * @return a new, empty image of the format's class; call initializeDecoder and readMetaData
     *         on it to read a file
     * @throws UnsupportedFileFormatException when the class cannot be made
     */
    public static FiveDImage createImage(FileFormat format) throws UnsupportedFileFormatException
    {
        try
        {
            // The format's class must be a FiveDImage with a public no-argument constructor; a
            // class of another type fails the cast and ends up in the catch below.
            return (FiveDImage) Class.forName(format.getClassName()).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            throw new UnsupportedFileFormatException("Cannot create an image of " + format.getClassName() + ": " + e);
        }
    }

    /**
     * Opens an image file of a registered format and reads its metadata; the pixels are read when
     * asked for.
     *
     * @param path         path of the image file
     * @param channelLabel label given to the image's first channel, e.g. "DAPI | DAPI"
     * @return the image, or null when the file cannot be opened
     */
    public static FiveDImage loadImageFromFile(String path, String channelLabel)
    {
        FileFormat format = determineImageFileFormat(path);
        if (format == null)
        {
            Debug.warn("loadImageFromFile() - no image format reads " + path);
            return null;
        }
        try
        {
            FiveDImage image = createImage(format);
            // Order matters: the decoder is set before readMetaData, which reads through it;
            // multi-file reading is turned off so only this path is opened.
            image.initializeDecoder(IDecoder.DECODER_TYPE.URI_DECODER, path);
            image.setMultiFileImagesSupported(false);
            image.readMetaData();
            image.setChannelLabel(0, channelLabel);
            return image;
        }
        catch (Exception e)
        {
            Debug.warn("loadImageFromFile() - cannot open " + path, e);
            return null;
        }
    }

    /**
     * Convolves the pixels with the mask and keeps the local maxima: the places whose response is
     * above threshold times the global maximum and is the largest within the search radius.
     *
     * @param globalMax    the response the threshold is a fraction of; 0 or less uses the largest
     *                     response
     * @param threshold    fraction of the global maximum a maximum must exceed
     * @param searchRadius pixels around a maximum that must not respond more
     * @param pixels       the image, [x][y]
     * @param mask         the kernel, [x][y], centred on the pixel
     * @return the response at each maximum, by place
     */
    public static Map<Point, Float> convolve(float globalMax, float threshold, int searchRadius, int[][] pixels, int[][] mask)
    {
        int width = pixels.length;
        // The arrays are read as [x][y], so the height is the length of the first column; empty
        // input gives an empty result.
        int height = (width > 0) ? pixels[0].length : 0;
        int mw = mask.length;
        int mh = (mw > 0) ? mask[0].length : 0;
        float[][] response = new float[width][height];
        // Starting at 0 means that when every response is negative, largest stays 0 and the
        // default limit becomes 0.
        float largest = 0;
        for (int x = 0; x < width; x++)
        {
            for (int y = 0; y < height; y++)
            {
                float sum = 0;
                for (int i = 0; i < mw; i++)
                {
                    for (int j = 0; j < mh; j++)
                    {
                        // Neighbours outside the image are clamped to the nearest edge pixel,
                        // which repeats the border: with a 5-wide mask, mw/2 is 2, and at x = 0, i
                        // = 0 reads column max(0, -2) = 0.
                        int px = Math.max(0, Math.min(width - 1, x + i - mw / 2));
                        int py = Math.max(0, Math.min(height - 1, y + j - mh / 2));
                        sum += pixels[px][py] * mask[i][j];
                    }
                }
                response[x][y] = sum;
                largest = Math.max(largest, sum);
            }
        }
        // With threshold 0.5 and largest 800, only responses above 400 can become maxima.
        float limit = threshold * ((globalMax > 0) ? globalMax : largest);
        // A LinkedHashMap keeps the maxima in scan order, x outer and y inner.
        Map<Point, Float> maxima = new LinkedHashMap<Point, Float>();
        for (int x = 0; x < width; x++)
        {
            for (int y = 0; y < height; y++)
            {
                if ((response[x][y] > limit) && _isLocalMaximum(response, x, y, searchRadius))
                {
                    maxima.put(new Point(x, y), response[x][y]);
                }
            }
        }
        return maxima;
    }

    private static boolean _isLocalMaximum(float[][] response, int x, int y, int radius)
    {
        for (int i = Math.max(0, x - radius); i <= Math.min(response.length - 1, x + radius); i++)
        {
            for (int j = Math.max(0, y - radius); j <= Math.min(response[0].length - 1, y + radius); j++)
            {
                // Ties are settled by position: an equal response earlier in scan order (smaller
                // x, or same x and smaller y) rules this place out, so a flat plateau keeps only
                // its first point.
                if ((response[i][j] > response[x][y]) || ((response[i][j] == response[x][y]) && ((i < x) || ((i == x) && (j < y)))))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Counts the cells of an image by their contours (a cell is a bright blob found by convolving
     * with a disc of the cell diameter) and places sub-fields on the cells: one sub-field for every
     * fieldsPerWellCells cells, at the centre of those cells. An image with fewer cells than
     * channelCellCount, or with fewer than minMaskifier blobs, gives no sub-fields.
     *
     * @return the sub-field centres in pixels of the image, the cells counted and the focus
     *         position
     */
    public static JyFieldFinderResults findSubfieldsByCellCountingContouring(IJyImageStackImage image, double cellDiameter,
        double cellDiameterScale, double focusPosition, int fieldsPerWellCells, int channelCellCount, int minMaskifier)
    {
        // The disc radius is half the scaled diameter, at least 1: a diameter of 20 at scale 1
        // gives radius 10 and a 21×21 disc.
        int radius = Math.max(1, (int) Math.round(cellDiameter * cellDiameterScale / 2));
        int[][] disc = new int[2 * radius + 1][2 * radius + 1];
        for (int i = 0; i < disc.length; i++)
        {
            for (int j = 0; j < disc.length; j++)
            {
                // Cells whose centre lies within the radius get 1, the rest 0, so the kernel sums
                // the pixels over a disc.
                disc[i][j] = ((i - radius) * (i - radius) + (j - radius) * (j - radius) <= radius * radius) ? 1 : 0;
            }
        }
        // The map's keys are taken as cell positions and its size as the cell count.
        Map<Point, Float> cells = image.convolve(0, 0.5f, radius, disc);
        JyFieldFinderResults results = new JyFieldFinderResults(cells.size(), focusPosition);
        // Because of max(1, ...), no cells always gives no sub-fields, even when channelCellCount
        // is 0.
        if ((cells.size() < Math.max(1, channelCellCount)) || (cells.size() < minMaskifier))
        {
            return results;
        }
        int perField = Math.max(1, fieldsPerWellCells);
        double sumX = 0;
        double sumY = 0;
        int count = 0;
        for (Point cell : cells.keySet())
        {
            sumX += cell.x;
            sumY += cell.y;
            // Cells are grouped in the map's iteration order; a leftover group smaller than
            // perField makes no field, so 7 cells with perField 3 give 2 fields and leave 1 cell
            // unused.
            if (++count == perField)
            {
                results.getFields().add(new Point2D.Double(sumX / count, sumY / count));
                sumX = 0;
                sumY = 0;
                count = 0;
            }
        }
        return results;
    }

    /**
     * Draws the first channel of an image's current plane in grey, scaled to fit maxSize pixels on
     * its longer side.
     *
     * @param image   the image
     * @param width   the image's width in pixels
     * @param height  the image's height in pixels
     * @param maxSize the longer side of the result in pixels
     * @param scaling how pixel values map onto grey; the first entry is used
     * @return the grey picture, or null when the pixels cannot be read
     */
    public static BufferedImage downSampleImage(FiveDImage image, int width, int height, int maxSize, ScalingProcessingAttributes[] scaling)
    {
        // One byte array holds the full plane, sized by the destination type's byte size.
        byte[] raw = new byte[width * height * image.getDestinationDataTypeByteSize()];
        if (!image.getDataAtDomain(new Region5D(0, image.getCurrentZSection(), image.getCurrentTimePoint(), 0, height - 1), "downSampleImage", 0, raw))
        {
            return null;
        }
        // The factor never exceeds 1, so the picture is only ever shrunk: 2000×1000 with maxSize
        // 500 gives 0.25 and a 500×250 result.
        double factor = Math.min(1.0, maxSize / (double) Math.max(width, height));
        int outWidth = Math.max(1, (int) Math.round(width * factor));
        int outHeight = Math.max(1, (int) Math.round(height * factor));
        BufferedImage picture = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < outHeight; y++)
        {
            for (int x = 0; x < outWidth; x++)
            {
                // Nearest-neighbour sampling: in that 0.25 example, output (10, 4) reads source
                // (40, 16), which is index 16 × 2000 + 40.
                int grey = scaling[0].scale(image.readPixelValue(raw, (int) (y / factor) * width + (int) (x / factor)));
                picture.getRaster().setSample(x, y, 0, grey);
            }
        }
        return picture;
    }
}
