package com.api.applications.boxer.utils;

import com.api.framework.file.FileUtility;
import com.api.framework.geometry.Region5D;
import com.api.framework.util.Debug;
import com.api.image.FiveDImage;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;

/**
 * Writes thumbnails of images: 8-bit grey PNG files that fit the asked size with the image's
 * aspect ratio, the pixel values stretched from the channel's file minimum to its maximum. A
 * thumbnail is "base name".png in the thumbnail folder, which is the folder "thumbs" beside the
 * image; PanelDataCacheManager2 then answers it for the image's GUID.
 */
public class ThumbnailUtils
{
    /** The folder beside the images that holds their thumbnails. */
    public static final String THUMBNAIL_FOLDER = "thumbs";

    private static final String THUMBNAIL_SUFFIX = ".png";

    /** Writes the thumbnails asked for in the background, one after the other. */
    private static final ExecutorService s_Writer = Executors.newSingleThreadExecutor(runnable ->
    {
        Thread thread = new Thread(runnable, "ThumbnailWriter");
        thread.setDaemon(true);
        return thread;
    });

    private ThumbnailUtils()
    {
    }

    /**
     * Writes the thumbnail of an image now. Failures are logged.
     *
     * @param width     most columns of the thumbnail
     * @param height    most rows of the thumbnail
     * @param image     the image; its first enabled channel at its current z-section and time
     *                  point is drawn
     * @param folder    the thumbnail folder; made when missing
     * @param baseName  the thumbnail's file name without suffix
     * @param guid      the GUID of the image, under which the thumbnail is found
     * @param overwrite true to write over an existing thumbnail; false keeps it
     */
    public static void generateThumbnail(int width, int height, FiveDImage image, String folder, String baseName, String guid, boolean overwrite)
    {
        try
        {
            File file = thumbnailFile(folder, baseName);
            if (overwrite || !file.isFile())
            {
                _write(width, height, image, file);
            }
            PanelDataCacheManager2.getSharedInstance().putThumbnail(guid, file.getPath());
        }
        catch (IOException | RuntimeException e)
        {
            Debug.warn("ThumbnailUtils.generateThumbnail() - no thumbnail of " + guid + " in " + folder, e);
        }
    }

    /**
     * Writes the thumbnail of an image in the background, as generateThumbnail does; nothing
     * happens while a thumbnail of the GUID is being written. PanelDataCacheManager2 can wait for
     * it.
     */
    public static void generateThumbnailMT(int width, int height, FiveDImage image, String folder, String baseName, String guid, boolean overwrite)
    {
        PanelDataCacheManager2 cache = PanelDataCacheManager2.getSharedInstance();
        FutureTask<Void> write = new FutureTask<Void>(() ->
        {
            try
            {
                generateThumbnail(width, height, image, folder, baseName, guid, overwrite);
            }
            finally
            {
                cache.removePendingThumbnail(guid);
            }
        }, null);
        if (cache.putPendingThumbnail(guid, write))
        {
            s_Writer.execute(write);
        }
    }

    // ---------------------------------------------------------------- shared with PanelDataCacheManager2

    /**
     * @return the thumbnail file of the base name in the folder
     */
    static File thumbnailFile(String folder, String baseName)
    {
        return new File(folder, baseName + THUMBNAIL_SUFFIX);
    }

    /**
     * @return the thumbnail base name of an image file: its name without suffix
     */
    public static String baseName(String imageFilename)
    {
        return FileUtility.getFilenameNoSuffix(imageFilename);
    }

    /**
     * Averages the image's pixels over the thumbnail's cells, stretches them to 0..255 and writes
     * the PNG file.
     */
    private static void _write(int width, int height, FiveDImage image, File file) throws IOException
    {
        int columns = image.getImageWidth();
        int rows = image.getImageHeight();
        if ((columns <= 0) || (rows <= 0) || (width <= 0) || (height <= 0))
        {
            throw new IOException("Cannot make a " + width + "x" + height + " thumbnail of a " + columns + "x" + rows + " image");
        }
        double scale = Math.min((double) width / columns, (double) height / rows);
        int thumbColumns = Math.max(1, (int) Math.round(columns * scale));
        int thumbRows = Math.max(1, (int) Math.round(rows * scale));

        int channel = Math.max(0, image.getFirstEnabledChannel());
        byte[] plane = new byte[columns * rows * image.getDestinationDataTypeByteSize()];
        if (!image.getDataAtDomain(new Region5D(channel, image.getCurrentZSection(), image.getCurrentTimePoint(), 0, rows - 1), "ThumbnailUtils", 0, plane))
        {
            throw new IOException("Cannot read the pixels of " + image.getReferenceName());
        }

        // the file's range when known, else the range of the pixels
        float min = image.getFileChannelMinValue(channel);
        float max = image.getFileChannelMaxValue(channel);
        if (Float.isNaN(min) || Float.isNaN(max))
        {
            min = Float.POSITIVE_INFINITY;
            max = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < columns * rows; i++)
            {
                float value = image.readPixelValue(plane, i);
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
        }
        double range = Math.max(max - min, 1e-6);

        // each thumbnail pixel is the mean of the image pixels it covers, at least one
        BufferedImage thumbnail = new BufferedImage(thumbColumns, thumbRows, BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster raster = thumbnail.getRaster();
        for (int ty = 0; ty < thumbRows; ty++)
        {
            int y1 = (int) ((long) ty * rows / thumbRows);
            int y2 = Math.max(y1 + 1, (int) ((long) (ty + 1) * rows / thumbRows));
            for (int tx = 0; tx < thumbColumns; tx++)
            {
                int x1 = (int) ((long) tx * columns / thumbColumns);
                int x2 = Math.max(x1 + 1, (int) ((long) (tx + 1) * columns / thumbColumns));
                double sum = 0;
                for (int y = y1; y < y2; y++)
                {
                    for (int x = x1; x < x2; x++)
                    {
                        sum += image.readPixelValue(plane, y * columns + x);
                    }
                }
                double mean = sum / ((y2 - y1) * (x2 - x1));
                int grey = (int) Math.round(255.0 * (mean - min) / range);
                raster.setSample(tx, ty, 0, Math.max(0, Math.min(255, grey)));
            }
        }

        File folder = file.getParentFile();
        if ((folder != null) && !folder.isDirectory() && !folder.mkdirs())
        {
            throw new IOException("Cannot make the thumbnail folder " + folder);
        }
        if (!ImageIO.write(thumbnail, "png", file))
        {
            throw new IOException("No PNG writer");
        }
    }
}
