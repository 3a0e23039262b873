/*
 * Two jobs share one singleton: a gate that limits how many instrument requests are outstanding,
 * and a background saver for scan images. Callers pair requestSent before each request with
 * responseReceived when it ends. Both are synchronized on the instance, so requestSent blocks
 * while the count exceeds the limit set by getInstance(int). handle counts a ScanImageJob as
 * pending and puts it on a queue created on first use, whose consumer is this manager. process
 * then writes the TIFF, appends the image and its statistics to the stack file, writes the
 * thumbnail, reloads the stack and lowers the pending count.
 */
package com.api.icsconnector.managers;

import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.applications.boxer.utils.BackgroundJobQueue;
import com.api.applications.boxer.utils.ThumbnailUtils;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.PanelScanResponseMetaInfo;
import com.api.image.formats.ScannerImage;
import com.api.image.formats.TiffImage;
import com.api.iwl.util.IQueueConsumer;

import java.awt.Dimension;
import java.io.File;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the image requests sent to the instrument whose answers have not come back yet, and
 * holds back a new request while too many are outstanding. The focus finder waits until none is
 * outstanding before it restores the camera settings.
 * <p>
 * It also keeps the images a scan takes: each scan response, with its metadata parsed by
 * PanelScanResponseMetaInfo, goes on the "TIFF Save" background job queue, whose consumer (this)
 * writes the 16-bit TIFF file, adds the image to the scan's image-stack file and writes its
 * thumbnail at the size of the PerformanceManager.
 */
public class ScanResponseManager implements IQueueConsumer
{
    /**
     * Created eagerly, so both getInstance methods return the same object. Its monitor guards the
     * gate's two counters.
     */
    private static ScanResponseManager s_Instance = new ScanResponseManager();

    /**
     * The number of extra requests allowed beyond the first. requestSent lets a caller through
     * while the count is at most this value, so up to m_MaxOutstanding + 1 requests can be
     * outstanding. For example, 2 lets three through before the fourth caller waits.
     */
    private int m_MaxOutstanding = 0;
    /**
     * Raised only by requestSent and lowered only by responseReceived, both under the instance
     * lock. Each requestSent must be matched by exactly one responseReceived; otherwise the count
     * never falls back and later callers wait for good.
     */
    private int m_Outstanding = 0;
    /**
     * Atomic because handle runs on callers' threads while process runs on the queue's thread.
     */
    private final AtomicInteger m_PendingSaves = new AtomicInteger();
    /**
     * Created on the first handle call inside the instance lock, so however many threads save at
     * once, only one queue is made and this manager is its only consumer. The field is never
     * replaced afterwards.
     */
    private BackgroundJobQueue m_Queue = null;

    /**
     * One image of a scan to keep: where it goes and what it is.
     */
    public static class ScanImageJob
    {
        File m_StackFile;
        String m_FileName;
        String m_Well;
        int m_Field;
        int m_Channel;
        int m_Z;
        int m_Time;
        ScannerImage m_Image;
        byte[] m_Pixels;
        PanelScanResponseMetaInfo m_Meta;
        float m_PixelSize_um;

        /**
         * @param stackFile    the scan's .xdce file; the TIFF file goes beside it
         * @param fileName     the TIFF file's name
         * @param pixels       the image's unsigned 16-bit little-endian pixels
         * @param pixelSize_um the size of an image pixel on the sample, in micrometres
         */
        public ScanImageJob(File stackFile, String fileName, String well, int field, int channel, int z, int time, ScannerImage image,
            byte[] pixels, PanelScanResponseMetaInfo meta, float pixelSize_um)
        {
            m_StackFile = stackFile;
            m_FileName = fileName;
            m_Well = well;
            m_Field = field;
            m_Channel = channel;
            m_Z = z;
            m_Time = time;
            m_Image = image;
            m_Pixels = pixels;
            m_Meta = meta;
            m_PixelSize_um = pixelSize_um;
        }
    }

    public static ScanResponseManager getInstance()
    {
        return s_Instance;
    }

    /**
     * Sets how many further requests may be sent while one is outstanding (0: one at a time).
     * @return the manager.
     */
    public static ScanResponseManager getInstance(int maxQueued)
    {
        // Locking and notifyAll wake the callers blocked in requestSent, so a raised limit lets
        // them through at once instead of after the next response.
        synchronized (s_Instance)
        {
            s_Instance.m_MaxOutstanding = maxQueued;
            s_Instance.notifyAll();
        }
        return s_Instance;
    }

    /**
     * @return the number of requests whose answers are outstanding.
     */
    public synchronized int count()
    {
        return m_Outstanding;
    }

    /**
     * Records a request about to be sent, waiting while too many are outstanding.
     */
    public synchronized void requestSent() throws InterruptedException
    {
        // Rechecked in a loop because notifyAll wakes every waiter. With the limit 0 and two
        // callers waiting, one response frees one slot: the first caller woken takes it, and the
        // second sees the count 1 again and waits on.
        while (m_Outstanding > m_MaxOutstanding)
        {
            wait();
        }
        m_Outstanding++;
    }

    /**
     * Records that a request's answer came back, or that it failed.
     */
    public synchronized void responseReceived()
    {
        m_Outstanding--;
        // Wakes the threads waiting in requestSent so they recheck the count.
        notifyAll();
    }

    /**
     * @return the number of scan images taken but not yet written to their files
     */
    public int getPendingSaveCount()
    {
        return m_PendingSaves.get();
    }

    /**
     * Takes a scan image to keep: it is written in the background.
     */
    public void handle(ScanImageJob job)
    {
        // Incremented before the job is queued, so getPendingSaveCount is never 0 while a job sits
        // between handle and process.
        m_PendingSaves.incrementAndGet();
        synchronized (this)
        {
            if (m_Queue == null)
            {
                m_Queue = new BackgroundJobQueue("TIFF Save");
                m_Queue.addConsumer(this);
            }
        }
        // Read outside the lock: once set, the field never changes, and this thread either set it
        // or saw it set inside the synchronized block.
        m_Queue.put(job);
    }

    /**
     * Writes the image's TIFF file and adds the image to the stack file, then makes the stack
     * read again the acquired one.
     */
    @Override
    public void process(Object job)
    {
        // Only handle puts jobs on this queue, and it only puts ScanImageJob objects.
        ScanImageJob image = (ScanImageJob) job;
        try
        {
            // The TIFF goes into the stack file's own folder, under the job's file name.
            File tiff = new File(image.m_StackFile.getParentFile(), image.m_FileName);
            TiffImage.writeImage(image.m_Image, tiff.getPath(), image.m_PixelSize_um, image.m_PixelSize_um, image.m_Meta.getMetaInfo());
            Debug.info(this, "Save TIFF File " + tiff);
            // The statistics come from the raw little-endian pixel bytes, not from the
            // ScannerImage.
            double[] stats = _statistics(image.m_Pixels);
            // A fresh identifier links this image's stack entry to its thumbnail file.
            String guid = UUID.randomUUID().toString();
            ImageStackConfig.appendImage(image.m_StackFile, image.m_FileName, guid, image.m_Well, image.m_Field,
                image.m_Channel, image.m_Z, image.m_Time, image.m_Meta.getTimeStamp_sec(), image.m_Meta.getAcquisitionZPosition_cc(), stats[0], stats[1], stats[2]);
            Dimension thumbnail = PerformanceManager.getSharedInstance().getAcquisitionThumbnailResolution();
            // A resolution equal to THUMBNAILS_OFF switches thumbnails off. Any other size is used
            // as the thumbnail's width and height.
            if (!thumbnail.equals(PerformanceManager.THUMBNAILS_OFF))
            {
                ThumbnailUtils.generateThumbnail(thumbnail.width, thumbnail.height, image.m_Image, new File(tiff.getParentFile(), ThumbnailUtils.THUMBNAIL_FOLDER).getPath(),
                    ThumbnailUtils.baseName(image.m_FileName), guid, true);
            }
            // The whole stack file is read again after every append, so the acquired stack
            // includes the image just added.
            ImageStackConfig.setAcquiredImageStack(ImageStackConfig.readFile(image.m_StackFile));
        }
        catch (Exception e)
        {
            // Any failure ends this job: the steps after the failing one are skipped. For example,
            // if the TIFF write fails, the image is not appended to the stack. Nothing is retried.
            Debug.warn(this, "Cannot save the image " + image.m_FileName, e);
        }
        finally
        {
            // Runs on success and failure alike, so the pending count always returns to zero once
            // the queue drains.
            m_PendingSaves.decrementAndGet();
        }
    }

    /**
     * @return min, max and mean of unsigned 16-bit little-endian pixels
     */
    private static double[] _statistics(byte[] pixels)
    {
        double min = Double.MAX_VALUE;
        double max = 0;
        double sum = 0;
        // Steps over byte pairs. An odd trailing byte is skipped, and a buffer of fewer than two
        // bytes never enters the loop.
        for (int i = 0; i + 1 < pixels.length; i += 2)
        {
            // Low byte first: the bytes 0x34, 0x12 give 0x1234 = 4660. Masking with 0xff keeps
            // bytes above 127 from turning negative.
            int value = (pixels[i] & 0xff) | ((pixels[i + 1] & 0xff) << 8);
            min = Math.min(min, value);
            max = Math.max(max, value);
            sum += value;
        }
        // A pixel count with a floor of 1, so an empty buffer gives a mean of 0 / 1 = 0 instead of
        // NaN.
        int count = Math.max(1, pixels.length / 2);
        // With no pixel the minimum would still be Double.MAX_VALUE, so 0 is returned in its
        // place. An empty buffer thus yields {0, 0, 0}.
        return new double[] {(pixels.length > 1) ? min : 0, max, sum / count};
    }
}
