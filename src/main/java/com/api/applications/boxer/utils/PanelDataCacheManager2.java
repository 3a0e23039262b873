/*
 * Keeps two maps from GUID to path, one for image files and one for thumbnails, plus the thumbnail
 * writes still running. getImage refreshes the image entry from the stacks on every call and
 * answers only with a path whose file still exists. getThumbnailImage can first wait for a pending
 * write, then tries the remembered path and at last the thumbs folder beside the image.
 * ThumbnailUtils keeps the thumbnail and pending maps up to date through the package-private
 * methods. The maps are concurrent and the weak set of stacks is used only under its lock, so
 * callers may come from several threads.
 */
package com.api.applications.boxer.utils;

import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.framework.util.Debug;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Finds the files of images by their GUID: the image's TIFF file in the stacks of the program
 * (acquired, current, opened, and those looked in before while a viewer still holds them), and
 * its thumbnail, which ThumbnailUtils writes into the "thumbs" folder beside the image. Found
 * files are remembered, so images of stacks closed since are still found.
 */
public class PanelDataCacheManager2
{
    private static final PanelDataCacheManager2 s_Instance = new PanelDataCacheManager2();
    /** The stacks looked in, for as long as something (a viewer's selection) holds them. */
    private static final Set<ImageStack> s_Stacks = Collections.newSetFromMap(new WeakHashMap<ImageStack, Boolean>());

    /**
     * ConcurrentHashMap refuses null keys and values, which is why the GUID and the path are
     * checked for null before use.
     */
    private final Map<String, String> m_ImageFiles = new ConcurrentHashMap<String, String>();
    private final Map<String, String> m_ThumbnailFiles = new ConcurrentHashMap<String, String>();
    /**
     * An entry stays until removePendingThumbnail, and while it stays getThumbnailImage can wait
     * for that write.
     */
    private final Map<String, Future<?>> m_PendingThumbnails = new ConcurrentHashMap<String, Future<?>>();

    private PanelDataCacheManager2()
    {
    }

    /**
     * @return the one cache manager
     */
    public static PanelDataCacheManager2 getSharedInstance()
    {
        return s_Instance;
    }

    /**
     * @param guid the GUID of an image
     * @return the path of the image's file as the stacks of the program give it, or else as it
     *         was found before; null when the image was never found or its file is gone
     */
    public String getImage(String guid)
    {
        if (guid == null)
        {
            return null;
        }
        // a stack opened again from another folder gives the image's new path
        Image image = _findImage(guid);
        if ((image != null) && (image.getPath() != null))
        {
            // Refreshed on every call, so a newer path of the same GUID replaces the remembered
            // one; the null check keeps a null path out of the map.
            m_ImageFiles.put(guid, image.getPath());
        }
        String path = m_ImageFiles.get(guid);
        // a file that is gone is no image: the viewers report it as not found
        return ((path != null) && new File(path).isFile()) ? path : null;
    }

    /**
     * @param guid           the GUID of an image
     * @param waitForPending true to wait for a thumbnail of the image being written in the
     *                       background; false to answer at once
     * @return the path of the image's thumbnail file, or null when it has none (yet)
     */
    public String getThumbnailImage(String guid, boolean waitForPending)
    {
        if (guid == null)
        {
            return null;
        }
        Future<?> pending = m_PendingThumbnails.get(guid);
        if (waitForPending && (pending != null))
        {
            try
            {
                // Blocks until the write ends; an interruption ends the wait with the flag set
                // again and a failed write is logged, and in every case the lookups below still
                // run.
                pending.get();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            catch (ExecutionException e)
            {
                Debug.warn(this, "getThumbnailImage() - writing the thumbnail of " + guid + " failed", e);
            }
        }
        String path = m_ThumbnailFiles.get(guid);
        if ((path != null) && new File(path).isFile())
        {
            return path;
        }
        // A remembered thumbnail whose file is gone is forgotten, so the folder beside the image
        // is searched instead.
        m_ThumbnailFiles.remove(guid);

        // a thumbnail written in an earlier session
        Image image = _findImage(guid);
        String imagePath = (image != null) ? image.getPath() : null;
        if (imagePath != null)
        {
            // Looks in the thumbs folder next to the image file, under the name ThumbnailUtils
            // derives from the image's file name, and remembers the file once found.
            File thumbnail = ThumbnailUtils.thumbnailFile(new File(new File(imagePath).getParentFile(), ThumbnailUtils.THUMBNAIL_FOLDER).getPath(),
                ThumbnailUtils.baseName(image.getFilename()));
            if (thumbnail.isFile())
            {
                m_ThumbnailFiles.put(guid, thumbnail.getPath());
                return thumbnail.getPath();
            }
        }
        return null;
    }

    /**
     * @return the thumbnail sizes offered: the minimum size, doubled while it fits the maximum
     */
    public static List<Dimension> getPossibleThumbnailSizes(int minWidth, int minHeight, int maxWidth, int maxHeight)
    {
        List<Dimension> sizes = new ArrayList<Dimension>();
        // Example: minimum 64×48 and maximum 512×512 give 64×48, 128×96, 256×192 and 512×384. The
        // positive test ends the loop for a zero size, which doubling would never change, and for
        // a size that doubles past the int range into a negative.
        for (int width = minWidth, height = minHeight; width > 0 && height > 0 && width <= maxWidth && height <= maxHeight; width *= 2, height *= 2)
        {
            sizes.add(new Dimension(width, height));
        }
        return sizes;
    }

    // ---------------------------------------------------------------- kept up by ThumbnailUtils

    void putThumbnail(String guid, String path)
    {
        m_ThumbnailFiles.put(guid, path);
    }

    /**
     * Records a background write; false when one is pending for the GUID already.
     */
    boolean putPendingThumbnail(String guid, Future<?> write)
    {
        // putIfAbsent is atomic, so of two callers with the same GUID only one gets true.
        return m_PendingThumbnails.putIfAbsent(guid, write) == null;
    }

    void removePendingThumbnail(String guid)
    {
        m_PendingThumbnails.remove(guid);
    }

    /**
     * @return the image with the GUID in the acquired, current or opened stack, or else in a stack
     *         looked in before and still held, such as that of a viewer opened earlier; or null
     */
    private static Image _findImage(String guid)
    {
        // Any of the three may be null; nulls are skipped below.
        List<ImageStack> stacks = new ArrayList<ImageStack>(Arrays.asList(ImageStackConfig.getAcquiredImageStack(),
            ImageStackConfig.getCurrentImageStack(), ImageStackConfig.getOpenedImageStack()));
        // A WeakHashMap is not safe for several threads, so the set is touched only under its own
        // lock, while the search below runs on a copy outside it.
        synchronized (s_Stacks)
        {
            for (ImageStack stack : stacks)
            {
                if (stack != null)
                {
                    // Each stack seen is remembered for as long as something else holds it, so its
                    // images stay findable after it stops being the acquired, current or opened
                    // stack.
                    s_Stacks.add(stack);
                }
            }
            stacks.addAll(s_Stacks);
        }
        // The three named stacks are searched first, then the remembered ones, and the first match
        // wins.
        for (ImageStack stack : stacks)
        {
            Image image = (stack != null) ? stack.findImageByGuid(guid) : null;
            if (image != null)
            {
                return image;
            }
        }
        return null;
    }
}
