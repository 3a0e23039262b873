/*
 * Base for drawings laid over an ImageCanvas's image. It holds the canvas the overlay was added to
 * and an enabled flag; changing the flag repaints that canvas when one is set. Subclasses draw in
 * paintOverlay, and paintOverlay itself does not test the flag.
 */
package com.api.ui.renderers;

import com.api.ui.components.ImageCanvas;

import java.awt.Graphics2D;

/**
 * Draws something over the image of an ImageCanvas, in view coordinates, after the image. An
 * overlay is drawn only while it is enabled; switching it redraws its canvas.
 */
public abstract class OverlayRenderer
{
    /** The canvas the overlay is drawn on; set when it is added to a canvas. */
    protected ImageCanvas m_ImageCanvas;

    /**
     * Overlays start enabled.
     */
    private boolean m_Enabled = true;

    /**
     * @param imageCanvas the canvas the overlay is drawn on
     */
    public void setImageCanvas(ImageCanvas imageCanvas)
    {
        m_ImageCanvas = imageCanvas;
    }

    /**
     * Shows or hides the overlay and redraws its canvas.
     *
     * @param enabled true to draw the overlay
     */
    public void setEnabled(boolean enabled)
    {
        m_Enabled = enabled;
        // With no canvas yet there is nothing to redraw; the flag still takes effect on the first
        // paint.
        if (m_ImageCanvas != null)
        {
            m_ImageCanvas.repaint();
        }
    }

    /**
     * @return true while the overlay is drawn
     */
    public boolean isEnabled()
    {
        return m_Enabled;
    }

    /**
     * Draws the overlay.
     *
     * @param g      the canvas's graphics, in view coordinates; the overlay may change its state
     * @param canvas the canvas drawn on, which maps image to view coordinates
     */
    public abstract void paintOverlay(Graphics2D g, ImageCanvas canvas);
}
