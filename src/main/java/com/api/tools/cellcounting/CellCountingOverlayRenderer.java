/*
 * Paints over an image canvas a 2-pixel outline around the whole image, in a colour that can be
 * changed. The outline is mapped from image to view coordinates so it lies on the image as the
 * canvas shows it, and nothing is drawn while there is no image or no model.
 */
package com.api.tools.cellcounting;

import com.api.image.FiveDImage;
import com.api.ui.components.ImageCanvas;
import com.api.ui.renderers.OverlayRenderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Draws the cell counting overlay of an image: the outline of the counted area, the whole image,
 * in the border colour. The counted cells of the model come with the counting that fills it.
 */
public class CellCountingOverlayRenderer extends OverlayRenderer
{
    private final CellCountingModel m_Model;
    private Color m_BorderColor = Color.yellow;

    /**
     * @param model the counting whose overlay is drawn
     */
    public CellCountingOverlayRenderer(CellCountingModel model)
    {
        m_Model = model;
    }

    /**
     * @param borderColor colour of the outline; the canvas is redrawn
     */
    public void setBorderColor(Color borderColor)
    {
        m_BorderColor = borderColor;
        // With no canvas there is nothing to redraw now; the new colour is used on the next paint.
        if (m_ImageCanvas != null)
        {
            m_ImageCanvas.repaint();
        }
    }

    @Override
    public void paintOverlay(Graphics2D g, ImageCanvas canvas)
    {
        FiveDImage image = canvas.get5DImage();
        if ((image == null) || (m_Model == null))
        {
            return;
        }
        Rectangle2D area = new Rectangle2D.Double(0, 0, image.getImageWidth(), image.getImageHeight());
        g.setColor(m_BorderColor);
        g.setStroke(new BasicStroke(2.0f));
        // The shape is transformed rather than the graphics, so this transform does not scale the
        // stroke width.
        g.draw(canvas.getImageToViewTransform().createTransformedShape(area));
    }
}
