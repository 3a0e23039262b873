/*
 * Turns a FiveDImage into an on-screen frame. The per-channel display ranges, the colour map and
 * the view geometry are kept under the canvas monitor. A change to any of them, or to the image,
 * only sets the renderer's dirty flag and asks for a repaint. paintComponent then pulls a frame
 * from PixelRenderer, which renders again only when the flag is set and frames are not held back,
 * so a burst of setters costs one render. Rendering computes the visible source rectangle and its
 * screen rectangle, drives the chain's cropping, scaling and render stages, then copies or
 * recolours the chain's picture so the stored frame does not share the chain's reused buffer.
 */
package com.api.ui.components;

import com.api.framework.util.Debug;
import com.api.image.FiveDImage;
import com.api.image.FiveDImageBuffer;
import com.api.image.FiveDImageConstants;
import com.api.image.ImageEvent;
import com.api.image.ImageListener;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.processing.chains.FiveDImageProcessingChain;
import com.api.image.processing.dataprocessors.CroppingProcessor;
import com.api.image.processing.dataprocessors.FiveDImageToImageProcessor;
import com.api.image.processing.dataprocessors.ICustomImageAutoScaler;
import com.api.image.processing.dataprocessors.ImagePixelScalingProcessor;
import com.api.iwl.panel.BaseImageDisplayPanel;
import com.api.tools.color.ColorMapManager;
import com.api.ui.renderers.OverlayRenderer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

/**
 * Draws a FiveDImage: the part of the image around the view centre that fits the view at the view
 * scale, its pixel values turned into display values per channel (minimum, maximum, gamma), shown
 * in grey, through a colour map, or with several enabled channels blended in their colours; then
 * the overlays on top. The pixels go through a FiveDImageProcessingChain: the image as source,
 * cropping to the visible part, pixel scaling, and rendering into a picture of the size the part
 * takes on screen. A frame is rendered when it is asked for after something changed.
 * <p>
 * Action listeners hear the IDs 3 (a new image), 4 (the same image set again), 9 (photometric
 * interpretation changed) and 10 (colour map changed). A new image gets its channels' file
 * minimum and maximum as display range and gamma 1.
 */
@SuppressWarnings("serial")
public class ImageCanvas extends JComponent
{
    /**
     * How a single shown channel is turned into colours: grey, or through the colour map.
     */
    public enum ImageCanvasPhotometricInterp
    {
        PHOTOINTERPRETATION_MONOCHROME, PHOTOINTERPRETATION_PALETTE
    }

    private static final int MAX_CHANNELS = FiveDImageConstants.MAX_CHANNELS;

    /** Action IDs sent to the listeners. */
    private static final int ACTION_NEW_IMAGE = 3;
    private static final int ACTION_IMAGE_UPDATE = 4;
    private static final int ACTION_PHOTOMETRIC_CHANGE = 9;
    private static final int ACTION_COLORMAP_CHANGE = 10;

    /**
     * Built with a 1 x 1 render picture; _setRenderSize swaps in a buffer of the on-screen size at
     * the first real render.
     */
    private final FiveDImageProcessingChain m_ProcessingChain;
    private final PixelRenderer m_PixelRenderer = new PixelRenderer();
    /**
     * Copy-on-write lists let the paint and event loops iterate while listeners or overlays are
     * added or removed, and let release clear them without taking the monitor.
     */
    private final List<ActionListener> m_ActionListeners = new CopyOnWriteArrayList<ActionListener>();
    private final List<OverlayRenderer> m_OverlayRenderers = new CopyOnWriteArrayList<OverlayRenderer>();
    /**
     * Indexed by channel. _setFileDisplayRange overwrites all three arrays for each new image, and
     * _render passes them to the chain on every render.
     */
    private final float[] m_DisplayMin = new float[MAX_CHANNELS];
    private final float[] m_DisplayMax = new float[MAX_CHANNELS];
    private final float[] m_DisplayGamma = new float[MAX_CHANNELS];
    private int[] m_Colormap = ColorMapManager.getMonochromeColorMap().getColorMap();
    private ImageCanvasPhotometricInterp m_PhotometricInterp = ImageCanvasPhotometricInterp.PHOTOINTERPRETATION_MONOCHROME;
    private int m_ViewWidth;
    private int m_ViewHeight;
    /**
     * Records the size of the render stage's current buffer. It starts at the chain's initial 1 x
     * 1, so the first render of a real region rebuilds the stage.
     */
    private int m_RenderWidth = 1;
    private int m_RenderHeight = 1;
    /** Image point shown at the view centre; null for the image centre. */
    private Point m_Center;
    /** Screen pixels per 100 image pixels. */
    private int m_Scale = 100;
    /**
     * These flags are read by paint and by the renderer without the monitor. While m_ImageReady is
     * false, PixelRenderer keeps returning the last frame.
     */
    private volatile boolean m_ImageReady = true;
    private volatile boolean m_DrawingImage = true;
    private volatile boolean m_DrawingOverlays = true;
    /**
     * Only release sets this to false; nothing sets it back.
     */
    private volatile boolean m_Listening = true;

    /** Any change of the shown image's plane, channels or colours needs a new frame. */
    private final ImageListener m_ImageListener = new ImageListener()
    {
        @Override
        public void imageChanged(ImageEvent event)
        {
            // _invalidate only sets a flag and asks for a repaint, so an image event does no
            // rendering on the thread that sent it.
            _invalidate();
        }
    };

    /**
     * Creates a canvas that shows no image; its view takes the component's size when it is laid
     * out, or the size given to setViewSize.
     *
     * @throws FailedToAllocateMemoryException when the render picture cannot be allocated
     */
    public ImageCanvas() throws FailedToAllocateMemoryException
    {
        m_ProcessingChain = new FiveDImageProcessingChain("ImageCanvas", m_RenderWidth, m_RenderHeight);
        // A null render processor means the initial picture buffer could not be allocated, and the
        // constructor fails instead of leaving a canvas that can never render.
        if (m_ProcessingChain.getRenderProcessor() == null)
        {
            throw new FailedToAllocateMemoryException("ImageCanvas() - no render picture could be allocated");
        }
        // Gamma 1 is the neutral value; the minimum and maximum stay 0 until an image supplies its
        // file range.
        Arrays.fill(m_DisplayGamma, 1);
        setOpaque(true);
        setBackground(Color.black);
        addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent event)
            {
                // The component's size becomes the view size, so getSourceBounds and the transform
                // follow layout. A canvas that is never laid out keeps the 0 x 0 view it starts
                // with until setViewSize is called, and it renders nothing.
                setViewSize(getWidth(), getHeight());
            }
        });
    }

    // ---------------------------------------------------------------- listeners

    /**
     * @param listener hears the canvas's action IDs 3, 4, 9 and 10
     */
    public void addActionListener(ActionListener listener)
    {
        m_ActionListeners.add(listener);
    }

    /**
     * @param listener no longer hears the canvas
     */
    public void removeActionListener(ActionListener listener)
    {
        m_ActionListeners.remove(listener);
    }

    /**
     * @return false once the canvas was released; its events are then no longer meant for anyone
     */
    public boolean isListening()
    {
        return m_Listening;
    }

    // ---------------------------------------------------------------- image

    /**
     * Shows an image, or none. A new image gets its channels' file range as display range; the
     * listeners hear action 3 for a new image and 4 when the same image is set again.
     *
     * @param image the image, or null
     */
    public void set5DImage(FiveDImage image)
    {
        FiveDImage old;
        synchronized (this)
        {
            old = m_ProcessingChain.get5DImage();
            // The image listener moves only when the image really changes.
            if ((old != null) && (old != image))
            {
                old.removeImageListener(m_ImageListener);
            }
            m_ProcessingChain.set5DImage(image);
            // Setting the same image again keeps the display ranges set for it; only a new image
            // resets them to its file range.
            if ((image != null) && (image != old))
            {
                image.addImageListener(m_ImageListener);
                _setFileDisplayRange(image);
            }
        }
        // Invalidation and the action event run after the synchronized block, so listeners run
        // without the canvas monitor held. Setting null while no image is shown counts as the same
        // image and fires action 4.
        _invalidate();
        _fireAction((image != old) ? ACTION_NEW_IMAGE : ACTION_IMAGE_UPDATE);
    }

    /**
     * @return the image shown, or null
     */
    public synchronized FiveDImage get5DImage()
    {
        return m_ProcessingChain.get5DImage();
    }

    /**
     * @return the image whose pixel values are scaled for display (the quantitative data), or null
     */
    public synchronized FiveDImage getQuantitativeDataImage()
    {
        return m_ProcessingChain.getQuantitativeImage();
    }

    /**
     * @return the scaler that computes display ranges for this canvas's images; this program
     *         installs none, so the channels' file ranges apply
     */
    public ICustomImageAutoScaler getCustomImageScaler()
    {
        return null;
    }

    /**
     * Lets go of the image and of all listeners and overlays; the canvas then shows nothing.
     */
    public void release()
    {
        // These are cleared before the monitor is taken, so no further action reaches a listener
        // during teardown.
        m_Listening = false;
        m_ActionListeners.clear();
        m_OverlayRenderers.clear();
        synchronized (this)
        {
            FiveDImage image = m_ProcessingChain.get5DImage();
            if (image != null)
            {
                // The image listener is removed under the monitor, together with the image change,
                // just as set5DImage does it.
                image.removeImageListener(m_ImageListener);
            }
            m_ProcessingChain.set5DImage(null);
        }
        // The frame is marked out of date, so the next paint asks for a new frame.
        _invalidate();
    }

    // ---------------------------------------------------------------- display scaling and colour

    /**
     * @return the display minimum of the channel; 0 for a channel outside 0 to 14
     */
    public synchronized float getDisplayMin(int channel)
    {
        // A channel out of range reads as minimum 0, maximum 0 and gamma 1, the same values
        // _setFileDisplayRange writes for channels beyond the image.
        return _isChannel(channel) ? m_DisplayMin[channel] : 0;
    }

    /**
     * @return the display maximum of the channel; 0 for a channel outside 0 to 14
     */
    public synchronized float getDisplayMax(int channel)
    {
        return _isChannel(channel) ? m_DisplayMax[channel] : 0;
    }

    /**
     * @return the display gamma of the channel; 1 for a channel outside 0 to 14
     */
    public synchronized float getDisplayGamma(int channel)
    {
        return _isChannel(channel) ? m_DisplayGamma[channel] : 1;
    }

    /**
     * Sets how a channel's pixel values become display values: at or below min black, at or above
     * max full, gamma between. A channel outside 0 to 14 is ignored.
     */
    public void setDisplayMinMaxGamma(int channel, float min, float max, float gamma)
    {
        // The range check comes before the monitor, so an invalid channel neither takes the lock
        // nor invalidates the frame.
        if (!_isChannel(channel))
        {
            return;
        }
        synchronized (this)
        {
            // The three values are stored together under the monitor, so a render never sees a new
            // minimum with an old maximum.
            m_DisplayMin[channel] = min;
            m_DisplayMax[channel] = max;
            m_DisplayGamma[channel] = gamma;
        }
        _invalidate();
    }

    /**
     * Sets the colour map a single channel is shown through in palette interpretation; listeners
     * hear action 10 when it differs from the one set.
     *
     * @param colormap 256 packed 0xAARRGGBB entries, index = display value; copied
     */
    public void setColormap(int[] colormap)
    {
        // A null map is ignored, and a table equal to the current one neither re-renders nor fires
        // action 10.
        if ((colormap == null) || Arrays.equals(colormap, m_Colormap))
        {
            return;
        }
        synchronized (this)
        {
            // A clone is stored, so later changes to the caller's array cannot change the frames.
            m_Colormap = colormap.clone();
        }
        _invalidate();
        _fireAction(ACTION_COLORMAP_CHANGE);
    }

    /**
     * @return a copy of the colour map a single channel is shown through in palette interpretation
     */
    public synchronized int[] getColormap()
    {
        return m_Colormap.clone();
    }

    /**
     * @return how a single shown channel is turned into colours
     */
    public ImageCanvasPhotometricInterp getPhotometricInterpretation()
    {
        return m_PhotometricInterp;
    }

    /**
     * Sets how a single shown channel is turned into colours; listeners hear action 9 when it
     * changes. Several enabled channels are always blended in their colours.
     */
    public void setPhotometricInterpretation(ImageCanvasPhotometricInterp interpretation)
    {
        // Only a real change re-renders and fires action 9.
        if (interpretation == m_PhotometricInterp)
        {
            return;
        }
        m_PhotometricInterp = interpretation;
        _invalidate();
        _fireAction(ACTION_PHOTOMETRIC_CHANGE);
    }

    // ---------------------------------------------------------------- drawing

    /**
     * Holds new frames back while false, so a run of changes is drawn once; true draws the image
     * as it now is.
     */
    public void setImageReady(boolean ready)
    {
        // Setting it true invalidates the frame, so changes made while frames were held back get
        // drawn. Setting it false leaves the dirty flag as it is.
        m_ImageReady = ready;
        if (ready)
        {
            _invalidate();
        }
    }

    /**
     * @return false while new frames are held back
     */
    public boolean isImageReady()
    {
        return m_ImageReady;
    }

    /**
     * @return true once a frame of an image has been rendered
     */
    public synchronized boolean isImageRendered()
    {
        // A frame without an image holds a null picture, so this stays false until a render found
        // an image and a visible region. It reads the stored frame and does not render.
        return m_PixelRenderer.m_Frame.getBufferedImage() != null;
    }

    /**
     * Renders the frame again, for example after the image's pixels changed in place.
     */
    public void refresh()
    {
        _invalidate();
    }

    /**
     * @param drawingImage false to leave the image out of the view
     */
    public void setDrawingImage(boolean drawingImage)
    {
        m_DrawingImage = drawingImage;
        // Only repaints: the stored frame stays valid, because the image is left out at paint
        // time, not at render time.
        repaint();
    }

    /**
     * @return false while the image is left out of the view
     */
    public boolean isDrawingImage()
    {
        return m_DrawingImage;
    }

    /**
     * @param drawingOverlays false to leave the overlays out of the view
     */
    public void setDrawingOverlays(boolean drawingOverlays)
    {
        m_DrawingOverlays = drawingOverlays;
        repaint();
    }

    /**
     * @param overlay drawn over the image from now on, while it is enabled
     */
    public void addOverlayRenderer(OverlayRenderer overlay)
    {
        // The overlay is given this canvas before it joins the list that paintComponent walks.
        overlay.setImageCanvas(this);
        m_OverlayRenderers.add(overlay);
        repaint();
    }

    /**
     * @return renders the frames of the view
     */
    public PixelRenderer getPixelRenderer()
    {
        return m_PixelRenderer;
    }

    // ---------------------------------------------------------------- view

    /**
     * Sets the size of the view the image is drawn into; the canvas sets it to its own size when
     * it is laid out. A canvas that is not shown (for example one rendering a picture to save)
     * is given its size here.
     */
    public void setViewSize(int width, int height)
    {
        synchronized (this)
        {
            // An unchanged size returns early without invalidating, so the resize listener and
            // other callers can repeat it at no cost.
            if ((width == m_ViewWidth) && (height == m_ViewHeight))
            {
                return;
            }
            m_ViewWidth = width;
            m_ViewHeight = height;
        }
        _invalidate();
    }

    /**
     * @return the width of the view in pixels
     */
    public int getViewWidth()
    {
        return m_ViewWidth;
    }

    /**
     * @return the height of the view in pixels
     */
    public int getViewHeight()
    {
        return m_ViewHeight;
    }

    /**
     * Sets which part of the image is shown and how large.
     *
     * @param center the image point shown at the view centre; null for the image centre. A point
     *               outside the image is moved to its nearest edge.
     * @param scale  screen pixels per 100 image pixels (100 shows the image 1:1); at least 1
     */
    public void setView(Point center, int scale)
    {
        synchronized (this)
        {
            // The point is copied, so moving the caller's Point later does not shift the view. It
            // is not clamped here but in _center, against whichever image is shown then.
            m_Center = (center != null) ? new Point(center) : null;
            // Clamping to 1 keeps the scale positive, so getSourceBounds never divides by zero.
            m_Scale = Math.max(1, scale);
        }
        _invalidate();
    }

    /**
     * @return screen pixels per 100 image pixels
     */
    public int getScale()
    {
        return m_Scale;
    }

    /**
     * @return the image point shown at the view centre, or null when there is no image
     */
    public synchronized Point getCenter()
    {
        FiveDImage image = get5DImage();
        return (image != null) ? _center(image) : null;
    }

    /**
     * @return the part of the image shown in the view, in image pixels; empty when there is no
     *         image or no view
     */
    public synchronized Rectangle getSourceBounds()
    {
        FiveDImage image = get5DImage();
        if ((image == null) || (m_ViewWidth <= 0) || (m_ViewHeight <= 0))
        {
            return new Rectangle();
        }
        double scale = m_Scale / 100.0;
        Point center = _center(image);
        // left and top are the image coordinates at the view's top-left corner. Example: a 400 x
        // 300 view at scale 200 with centre (100, 80) gives left 100 - 400 / 4 = 0 and top 80 -
        // 300 / 4 = 5.
        double left = center.x - m_ViewWidth / (2 * scale);
        double top = center.y - m_ViewHeight / (2 * scale);
        // Flooring the corner and adding one to the rounded-up size covers pixels that are only
        // partly in view; the example gives (0, 5, 201, 151).
        Rectangle visible = new Rectangle((int) Math.floor(left), (int) Math.floor(top), (int) Math.ceil(m_ViewWidth / scale) + 1,
            (int) Math.ceil(m_ViewHeight / scale) + 1);
        // Intersecting with the image bounds drops whatever lies outside the image.
        Rectangle bounds = visible.intersection(new Rectangle(0, 0, image.getImageWidth(), image.getImageHeight()));
        // Rectangle.intersection can return negative sizes when there is no overlap, so any empty
        // result becomes a plain empty rectangle.
        return bounds.isEmpty() ? new Rectangle() : bounds;
    }

    /**
     * @return the mapping of image coordinates (pixel corners) to view coordinates; identity when
     *         there is no image
     */
    public synchronized AffineTransform getImageToViewTransform()
    {
        FiveDImage image = get5DImage();
        if (image == null)
        {
            return new AffineTransform();
        }
        double scale = m_Scale / 100.0;
        Point center = _center(image);
        // Image x maps to x * scale + viewWidth / 2 - center.x * scale, which puts the centre
        // point on the view centre. In the example above, image point (100, 80) goes to view point
        // (200, 150).
        return new AffineTransform(scale, 0, 0, scale, m_ViewWidth / 2.0 - center.x * scale, m_ViewHeight / 2.0 - center.y * scale);
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        // Drawing goes to a copy of the Graphics, disposed in finally, so nothing set here or by
        // overlays reaches Swing's own Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        try
        {
            g2.setColor(getBackground());
            // The background is filled first because the frame may cover only part of the view and
            // the component is declared opaque.
            g2.fillRect(0, 0, getWidth(), getHeight());
            if (m_DrawingImage)
            {
                // while drawing is held off the last frame stays on screen
                BufferedImageFrame frame = BaseImageDisplayPanel.isDrawing() ? m_PixelRenderer.getBufferedImageFrame()
                    : m_PixelRenderer.m_Frame;
                BufferedImage picture = frame.getBufferedImage();
                if (picture != null)
                {
                    Rectangle dest = frame.m_Destination;
                    // _render made the picture at the destination size, so this draw does no
                    // scaling.
                    g2.drawImage(picture, dest.x, dest.y, dest.width, dest.height, null);
                }
            }
            // Overlays are drawn only while an image is shown.
            if (m_DrawingOverlays && (get5DImage() != null))
            {
                for (OverlayRenderer overlay : m_OverlayRenderers)
                {
                    if (overlay.isEnabled())
                    {
                        // Each overlay gets its own Graphics copy, so one overlay's clip,
                        // transform or colour does not carry into the next.
                        Graphics2D overlayGraphics = (Graphics2D) g2.create();
                        overlay.paintOverlay(overlayGraphics, this);
                        overlayGraphics.dispose();
                    }
                }
            }
        }
        finally
        {
            g2.dispose();
        }
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Marks the frame out of date and asks for the view to be drawn again.
     */
    private void _invalidate()
    {
        // Only a flag and a repaint request; the render itself waits for the next paint, so
        // several changes in a row cost one render.
        m_PixelRenderer.m_Dirty = true;
        repaint();
    }

    private void _fireAction(int id)
    {
        // The command string carries the ID as well, for example "ImageCanvas.3" for a new image.
        ActionEvent event = new ActionEvent(this, id, "ImageCanvas." + id);
        for (ActionListener listener : m_ActionListeners)
        {
            // Listeners are called on the calling thread, in the order they were added.
            listener.actionPerformed(event);
        }
    }

    /**
     * Gives each channel of a new image its file minimum and maximum (the data type's range when
     * the file has none) and gamma 1; the channels beyond the image get 0, 0, 1.
     */
    private void _setFileDisplayRange(FiveDImage image)
    {
        for (int c = 0; c < MAX_CHANNELS; c++)
        {
            // Every channel is reset first, so values left by a previous image with more channels
            // do not remain.
            m_DisplayMin[c] = 0;
            m_DisplayMax[c] = 0;
            m_DisplayGamma[c] = 1;
            if (c < image.getNumChannels())
            {
                float min = image.getFileChannelMinValue(c);
                float max = image.getFileChannelMaxValue(c);
                // NaN marks a file without a stored range; the data type's minimum or maximum is
                // used instead.
                m_DisplayMin[c] = Float.isNaN(min) ? ImagePixelScalingProcessor.getTypeMinimum(image) : min;
                m_DisplayMax[c] = Float.isNaN(max) ? ImagePixelScalingProcessor.getTypeMaximum(image) : max;
            }
        }
    }

    /**
     * @return the image point at the view centre: the set centre moved into the image, or the
     *         image centre
     */
    private Point _center(FiveDImage image)
    {
        if (m_Center == null)
        {
            // Integer halving: an image 513 pixels wide centres at x 256.
            return new Point(image.getImageWidth() / 2, image.getImageHeight() / 2);
        }
        // Clamped to the range 0 to width or height inclusive, so the centre may sit on the far
        // edge. For example, (-20, 900) in a 512 x 512 image becomes (0, 512).
        return new Point(Math.max(0, Math.min(image.getImageWidth(), m_Center.x)), Math.max(0, Math.min(image.getImageHeight(), m_Center.y)));
    }

    /**
     * Renders the visible part of the image into a frame: crop, scale the pixel values, render
     * at the on-screen size, then colour a single grey channel through the colour map in palette
     * interpretation.
     */
    private BufferedImageFrame _render()
    {
        FiveDImage image = get5DImage();
        Rectangle source = getSourceBounds();
        if ((image == null) || source.isEmpty())
        {
            return new BufferedImageFrame(null, new Rectangle());
        }
        // The source rectangle goes through the same image-to-view transform to find where it
        // falls on screen. The example region (0, 5, 201, 151) at scale 2 becomes (0, 0, 402,
        // 302).
        Rectangle2D onScreen = getImageToViewTransform().createTransformedShape(source).getBounds2D();
        // Rounding to whole pixels with a floor of 1 keeps the render size valid even when a tiny
        // scale maps the region to less than a pixel.
        Rectangle dest = new Rectangle((int) Math.round(onScreen.getX()), (int) Math.round(onScreen.getY()),
            Math.max(1, (int) Math.round(onScreen.getWidth())), Math.max(1, (int) Math.round(onScreen.getHeight())));

        ((CroppingProcessor) m_ProcessingChain.getCroppingProcessor()).setCropRegion(source);
        // The render buffer takes the exact destination size, so the chain renders the cropped
        // region at its on-screen size and painting never rescales it.
        _setRenderSize(dest.width, dest.height);
        for (int c = 0; c < Math.min(MAX_CHANNELS, image.getNumChannels()); c++)
        {
            // A gamma of zero or below is passed as 1. Only the image's own channels are sent,
            // capped at MAX_CHANNELS.
            m_ProcessingChain.setScalingMinMaxGamma(c, m_DisplayMin[c], m_DisplayMax[c], (m_DisplayGamma[c] > 0) ? m_DisplayGamma[c] : 1);
        }
        FiveDImageToImageProcessor renderer = (FiveDImageToImageProcessor) m_ProcessingChain.getRenderProcessor();
        BufferedImage picture = (renderer != null) ? renderer.getBufferedImage() : null;
        // When _setRenderSize could not allocate a buffer, the old buffer keeps its old size. This
        // check then returns a frame without a picture, so paint shows only the background.
        if ((picture == null) || (picture.getWidth() != dest.width) || (picture.getHeight() != dest.height))
        {
            // the render picture could not be made at this size
            return new BufferedImageFrame(null, dest);
        }
        // The chain's picture is copied or recoloured here, because the next render writes over
        // the same buffer that the stored frame would otherwise share.
        return new BufferedImageFrame(_toDisplayPicture(picture), dest);
    }

    /**
     * Replaces the render stage's picture buffer when the on-screen size changed.
     */
    private void _setRenderSize(int width, int height)
    {
        // The stage is rebuilt only when the size changed or no render stage exists.
        if ((width == m_RenderWidth) && (height == m_RenderHeight) && (m_ProcessingChain.getRenderProcessor() != null))
        {
            return;
        }
        try
        {
            FiveDImageBuffer buffer = new FiveDImageBuffer(width, height);
            // The old render stage is removed before the new buffer is added, and the chain is
            // then reinitialised so that it renders into the new buffer.
            m_ProcessingChain.removeStageDataProcessors(FiveDImageProcessingChain.RENDER_STAGE);
            m_ProcessingChain.addDataProcessor(buffer, FiveDImageProcessingChain.RENDER_STAGE);
            m_ProcessingChain.initializeProcessingChain(false);
            // The stored size changes only after success, so after a failed allocation the next
            // render tries again.
            m_RenderWidth = width;
            m_RenderHeight = height;
        }
        catch (FailedToAllocateMemoryException e)
        {
            Debug.warn(this, "_setRenderSize() - no memory for a " + width + " x " + height + " picture", e);
        }
    }

    /**
     * @return a picture of its own (the render stage draws over its buffer each time): a grey
     *         picture through the colour map in palette interpretation, otherwise a copy
     */
    private BufferedImage _toDisplayPicture(BufferedImage picture)
    {
        int width = picture.getWidth();
        int height = picture.getHeight();
        // A grey picture can be recoloured through the map; any other type is drawn into an RGB
        // copy.
        if (picture.getType() == BufferedImage.TYPE_BYTE_GRAY)
        {
            byte[] grey = ((DataBufferByte) picture.getRaster().getDataBuffer()).getData();
            if (m_PhotometricInterp == ImageCanvasPhotometricInterp.PHOTOINTERPRETATION_PALETTE)
            {
                BufferedImage colored = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                int[] rgb = ((DataBufferInt) colored.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < rgb.length; i++)
                {
                    // Masking with 0xFF turns the signed byte into an index from 0 to 255, so byte
                    // -56 picks entry 200. The map's alpha byte is dropped because TYPE_INT_RGB
                    // holds only 0xRRGGBB.
                    rgb[i] = m_Colormap[grey[i] & 0xFF] & 0xFFFFFF;
                }
                return colored;
            }
            BufferedImage copy = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            // Both pictures have the same size and type, so the grey bytes are copied in one block
            // instead of being drawn.
            System.arraycopy(grey, 0, ((DataBufferByte) copy.getRaster().getDataBuffer()).getData(), 0, grey.length);
            return copy;
        }
        BufferedImage copy = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Drawing converts whatever pixel layout the chain produced into an opaque RGB copy.
        copy.getGraphics().drawImage(picture, 0, 0, null);
        return copy;
    }

    private static boolean _isChannel(int channel)
    {
        return (channel >= 0) && (channel < MAX_CHANNELS);
    }

    /**
     * Renders the view's frames: a new frame when one is asked for after something changed and
     * the image is ready, otherwise the frame rendered last.
     */
    public class PixelRenderer
    {
        /**
         * Starts as an empty frame, so paint has something to read before the first render.
         */
        private BufferedImageFrame m_Frame = new BufferedImageFrame(null, new Rectangle());
        private volatile boolean m_Dirty = true;

        private PixelRenderer()
        {
        }

        /**
         * @return the frame of the view as it now is
         */
        public BufferedImageFrame getBufferedImageFrame()
        {
            // The renderer locks the canvas, not itself, so a render never overlaps a synchronized
            // setter that changes the state it reads.
            synchronized (ImageCanvas.this)
            {
                // While frames are held back the flag stays set, so the first request after
                // setImageReady(true) renders.
                if (m_Dirty && m_ImageReady)
                {
                    // The flag is cleared before rendering, so a change that arrives during
                    // _render sets it again and the next request renders once more.
                    m_Dirty = false;
                    m_Frame = _render();
                }
                return m_Frame;
            }
        }
    }

    /**
     * A rendered frame: the picture of the visible part of the image and where it goes in the view.
     */
    public static class BufferedImageFrame
    {
        private final BufferedImage m_BufferedImage;
        private final Rectangle m_Destination;

        /**
         * The constructor is private, so frames come only from the canvas's own rendering.
         */
        private BufferedImageFrame(BufferedImage bufferedImage, Rectangle destination)
        {
            m_BufferedImage = bufferedImage;
            m_Destination = destination;
        }

        /**
         * @return the picture, opaque grey or RGB, at the size it takes in the view; null when
         *         there is nothing to show
         */
        public BufferedImage getBufferedImage()
        {
            return m_BufferedImage;
        }
    }
}
