/*
 * The panel owns an ImageCanvas, the DisplayScalingModel attached to it and a ZoomModel that
 * listens to the canvas. Images arrive either directly through set5DImage or as an unsigned 16-bit
 * in-memory copy of one plane through set5DImageCopySrcImage; both record the shown image as the
 * cached scanner image when it is a ScannerImage. While scale-to-fit is on, the ZoomModel refits
 * the view when the canvas reports an image of a new size or is resized. release detaches the
 * listener and the model and frees the canvas.
 */
package com.api.applications.boxer.ui.imageviewers;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.models.StatusBarModel;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.geometry.Region5D;
import com.api.image.FiveDImage;
import com.api.image.FiveDImageConstants;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.exception.InvalidFileFormatException;
import com.api.image.formats.ScannerImage;
import com.api.iwl.panel.BaseImageDisplayPanel;
import com.api.tools.displayscaling.DisplayScalingModel;
import com.api.ui.components.ImageCanvas;
import com.api.ui.renderers.OverlayRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.RasterFormatException;
import java.io.IOException;

/**
 * A panel that shows one image on an ImageCanvas, with the display scaling model that sets the
 * canvas's display ranges and colours. The image shown can be a copy the panel keeps of a source
 * image (its cached scanner image), so the source file can be closed. A panel that scales to fit
 * shows each image of a new size whole, and again after the panel is resized.
 */
@SuppressWarnings("serial")
public abstract class ViewerImagePanel extends BaseImageDisplayPanel
{
    /** The data review selection the panel shows; null for a panel outside data review. */
    protected IDataReviewViewerModel m_Model;

    private final ImageCanvas m_ImageCanvas;
    private final DisplayScalingModel m_DisplayScalingModel;
    private final ZoomModel m_ZoomModel = new ZoomModel();
    /**
     * Tracks the shown image only: set5DImage replaces it each time, with null for an image that
     * is not a ScannerImage.
     */
    private ScannerImage m_CachedScannerImage;
    /**
     * Read by the ZoomModel on every event; off by default, so the view keeps whatever centre and
     * scale it was given.
     */
    private boolean m_ScaleToFit;
    /**
     * Only stored and returned here; nothing in this class reads it to choose a scale.
     */
    private boolean m_ZoomSet;

    /**
     * @param appWindow           the main window the panel belongs to
     * @param model               the data review selection of the panel, or null
     * @param displayScalingModel the display scaling model of the panel's canvas; null for a new
     *                            one
     * @param statusBarModel      the status line of the viewer, or null
     * @throws FailedToAllocateMemoryException when the canvas cannot allocate its picture
     */
    public ViewerImagePanel(BoxerAppWindow appWindow, IDataReviewViewerModel model, DisplayScalingModel displayScalingModel,
        StatusBarModel statusBarModel) throws IllegalArgumentException, RasterFormatException, FailedToAllocateMemoryException
    {
        super(new BorderLayout());
        m_Model = model;
        m_ImageCanvas = new ImageCanvas();
        m_ImageCanvas.setPreferredSize(new Dimension(256, 256));
        add(m_ImageCanvas, BorderLayout.CENTER);
        // With null the panel gets its own default model named "Viewer"; either way the model is
        // tied to this canvas.
        m_DisplayScalingModel = (displayScalingModel != null) ? displayScalingModel : new DisplayScalingModel("Viewer");
        m_DisplayScalingModel.setImageCanvas(m_ImageCanvas);
        // The zoom model is added both for canvas action events and for resizes, the two triggers
        // of a refit.
        m_ImageCanvas.addActionListener(m_ZoomModel);
        m_ImageCanvas.addComponentListener(m_ZoomModel);
    }

    /**
     * @return the canvas the image is drawn on
     */
    public ImageCanvas getImageCanvas()
    {
        return m_ImageCanvas;
    }

    /**
     * @return the display scaling model of the canvas
     */
    public DisplayScalingModel getDisplayScalingModel()
    {
        return m_DisplayScalingModel;
    }

    /**
     * @return the data review selection of the panel, or null
     */
    public IDataReviewViewerModel getDataReviewModel()
    {
        return m_Model;
    }

    /**
     * @param overlay drawn over the image while it is enabled
     */
    public void addOverlayRenderer(OverlayRenderer overlay)
    {
        m_ImageCanvas.addOverlayRenderer(overlay);
    }

    /**
     * Shows an image as it is, without copying it.
     *
     * @param image the image, or null
     */
    public void set5DImage(FiveDImage image)
    {
        // Clearing the cache for other image types keeps getCachedScannerImage from returning an
        // image that is no longer shown.
        m_CachedScannerImage = (image instanceof ScannerImage) ? (ScannerImage) image : null;
        m_ImageCanvas.set5DImage(image);
    }

    /**
     * @return the image shown, or null
     */
    public FiveDImage get5DImage()
    {
        return m_ImageCanvas.get5DImage();
    }

    /**
     * Shows a copy of the source image's first enabled channel at its current z-section and time
     * point, as unsigned 16-bit pixels in memory; the copy is the panel's cached scanner image and
     * the source may be closed afterwards.
     *
     * @param source the image to copy
     * @param center the image point to show at the view centre, or null for the image centre
     * @param scale  screen pixels per 100 image pixels
     * @throws IOException when the source's pixels cannot be read
     */
    public void set5DImageCopySrcImage(FiveDImage source, Point center, int scale) throws IOException
    {
        // The copy is made first, so a failed read throws before the view or the shown image
        // changes.
        ScannerImage copy = _copyPlane(source);
        // The view is set before the image, so the new image appears at the given centre and scale
        // rather than the previous view.
        m_ImageCanvas.setView(center, scale);
        set5DImage(copy);
    }

    /**
     * @return the colour map the image canvas shows the image through
     * @deprecated the display scaling model's colour map model sets the canvas's map
     */
    @Deprecated
    public int[] getColormap()
    {
        return m_ImageCanvas.getColormap();
    }

    /**
     * Shows the image through the colour map until the display scaling model sets its own.
     * @deprecated set the display scaling model's colour map model
     */
    @Deprecated
    public void setColormap(int[] colormap)
    {
        m_ImageCanvas.setColormap(colormap);
    }

    /**
     * @return the copy of the image shown that the panel keeps in memory, or null
     */
    public ScannerImage getCachedScannerImage()
    {
        return m_CachedScannerImage;
    }

    /**
     * @param scaleToFit true to show each image of a new size whole, and again after a resize
     */
    public void setScaleToFit(boolean scaleToFit)
    {
        // Turning fit on refits the current image at once; turning it off leaves the current view
        // as it is.
        m_ScaleToFit = scaleToFit;
        if (scaleToFit)
        {
            m_ZoomModel._fit();
        }
    }

    /**
     * @return the image point at the view centre, or null when no image is shown
     */
    public Point getImageCenterPoint()
    {
        return m_ImageCanvas.getCenter();
    }

    /**
     * @return screen pixels per 100 image pixels
     */
    public int getScale()
    {
        return m_ImageCanvas.getScale();
    }

    /**
     * @return true once a scale was chosen for the panel's images
     */
    public boolean isZoomSet()
    {
        return m_ZoomSet;
    }

    /**
     * @param zoomSet true once a scale was chosen for the panel's images
     */
    public void setZoomSet(boolean zoomSet)
    {
        m_ZoomSet = zoomSet;
    }

    /**
     * @param image an image
     * @return the largest scale (screen pixels per 100 image pixels) at which the whole image fits
     *         the view; 0 when the view has no size yet or there is no image
     */
    public int determineZoomToFitScale(FiveDImage image)
    {
        int viewWidth = m_ImageCanvas.getViewWidth();
        int viewHeight = m_ImageCanvas.getViewHeight();
        // A zero result means no fit is possible yet, and _fit then changes nothing.
        if ((image == null) || (viewWidth <= 0) || (viewHeight <= 0) || (image.getImageWidth() <= 0) || (image.getImageHeight() <= 0))
        {
            return 0;
        }
        // For an 800 by 600 view and a 2048 by 2048 image this is min(39.06, 29.30), floored to
        // 29; a 100 by 50 image in the same view gets min(800, 1200) = 800, an eightfold
        // enlargement.
        double fit = Math.min(viewWidth * 100.0 / image.getImageWidth(), viewHeight * 100.0 / image.getImageHeight());
        // The lower bound of 1 keeps a very large image at the smallest scale instead of 0, which
        // callers read as no fit.
        return Math.max(1, (int) Math.floor(fit));
    }

    /**
     * @return the listener that keeps the view fitted to the images; it listens to the canvas
     */
    public ActionListener getZoomModel()
    {
        return m_ZoomModel;
    }

    /**
     * @return false while new frames are held back
     */
    public boolean isImageReady()
    {
        return m_ImageCanvas.isImageReady();
    }

    /**
     * @param ready false holds new frames back while the image is being changed
     */
    public void setImageReady(boolean ready)
    {
        m_ImageCanvas.setImageReady(ready);
    }

    /**
     * Draws the panel again.
     *
     * @param force true to render the image again too, false to redraw overlays over the frame
     *              rendered last
     */
    public void refresh(boolean force)
    {
        if (force)
        {
            m_ImageCanvas.refresh();
        }
        else
        {
            m_ImageCanvas.repaint();
        }
    }

    /**
     * Lets go of the image and the canvas; the panel shows nothing afterwards.
     */
    public void release()
    {
        // The resize listener goes first so release cannot trigger a refit, and the scaling model
        // is detached before the canvas is released so it no longer drives it.
        m_ImageCanvas.removeComponentListener(m_ZoomModel);
        m_DisplayScalingModel.setImageCanvas(null);
        m_ImageCanvas.release();
        m_CachedScannerImage = null;
    }

    /**
     * @return an unsigned 16-bit in-memory copy of the source's first enabled channel (channel 0
     *         when none is) at its current z-section and time point
     */
    private ScannerImage _copyPlane(FiveDImage source) throws IOException
    {
        int width = source.getImageWidth();
        int height = source.getImageHeight();
        // A first enabled channel below 0, as when none is enabled, is raised to channel 0.
        int channel = Math.max(0, source.getFirstEnabledChannel());
        // Sized for the source's destination type: a 512 by 512 plane of 4-byte pixels needs
        // 1,048,576 bytes.
        byte[] raw = new byte[width * height * source.getDestinationDataTypeByteSize()];
        // A zero or negative size and a failed read end in the same IOException; the region covers
        // the chosen channel's whole plane, rows 0 to height minus 1, at the current z-section and
        // time point.
        if ((width <= 0) || (height <= 0)
            || !source.getDataAtDomain(new Region5D(channel, source.getCurrentZSection(), source.getCurrentTimePoint(), 0, height - 1), this, 0, raw))
        {
            throw new IOException("The pixels of " + source.getReferenceName() + " cannot be read");
        }
        byte[] pixels = raw;
        // Sources already unsigned 16-bit are used as read, with no conversion.
        if (source.getDestinationDataType() != FiveDImageConstants.DATA_TYPE_UNSIGNED_16BIT)
        {
            // other pixel types are rounded and clipped to unsigned 16-bit, little-endian
            pixels = new byte[width * height * 2];
            for (int i = 0; i < width * height; i++)
            {
                // Each value is rounded, clipped to 0..65535 and stored low byte first: 258
                // becomes bytes 2 and 1, 70000.4 becomes 65535 (bytes 255 and 255), and -3.2
                // becomes 0.
                int value = Math.max(0, Math.min(65535, Math.round(source.readPixelValue(raw, i))));
                pixels[2 * i] = (byte) value;
                pixels[2 * i + 1] = (byte) (value >> 8);
            }
        }
        try
        {
            // The header holds only width and height, and the copy has one channel, so the label
            // and wavelength of the copied channel move to index 0; the source's file name is kept
            // on the copy.
            ScannerImage copy = new ScannerImage(new String[] {"Width:" + width, "Height:" + height}, pixels);
            copy.setChannelLabel(0, source.getChannelLabel(channel));
            copy.setChannelWavelength(0, source.getChannelWavelength(channel));
            copy.setFullFilename(source.getFullFilename());
            return copy;
        }
        catch (InvalidFileFormatException e)
        {
            // Header errors are turned into IOException, so callers handle one exception type for
            // both read and copy failures.
            throw new IOException("The pixels of " + source.getReferenceName() + " cannot be copied", e);
        }
    }

    /**
     * Keeps the view fitted to the image for a panel that scales to fit: a new image of another
     * size is shown whole, and so is the image after the view is resized.
     */
    private class ZoomModel extends ComponentAdapter implements ActionListener
    {
        /** Size of the image the view was fitted to last. */
        private Dimension m_FittedSize;

        @Override
        public void actionPerformed(ActionEvent event)
        {
            FiveDImage image = m_ImageCanvas.get5DImage();
            // Refits only for canvas action events with id 3 while fit is on and the image size
            // differs from the size fitted last; that size starts null and Dimension.equals(null)
            // is false, so the first image always fits.
            if ((event.getID() == 3) && m_ScaleToFit && (image != null)
                && !new Dimension(image.getImageWidth(), image.getImageHeight()).equals(m_FittedSize))
            {
                _fit();
            }
        }

        @Override
        public void componentResized(ComponentEvent event)
        {
            // Every resize refits while fit is on, even for an image of the same size, since the
            // best scale depends on the view size.
            if (m_ScaleToFit)
            {
                _fit();
            }
        }

        /**
         * Shows the whole image, centred, when the view has a size.
         */
        private void _fit()
        {
            FiveDImage image = m_ImageCanvas.get5DImage();
            int scale = determineZoomToFitScale(image);
            // A scale of 0 means no image or no view size yet; nothing changes and the fitted size
            // stays, so the next action event for that image tries again.
            if (scale > 0)
            {
                m_ImageCanvas.setView(null, scale);
                // Recording the size only after a real fit makes later events for an image of the
                // same size leave the current zoom alone.
                m_FittedSize = new Dimension(image.getImageWidth(), image.getImageHeight());
            }
        }
    }
}
