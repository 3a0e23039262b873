/*
 * Draws the protocol's camera region as an outline centred on the canvas's image. The sensor size
 * comes from the shared scanner's camera and is divided by the image size, which turns the
 * region's sensor rows and columns into image pixels. The image rectangle is then mapped into view
 * coordinates by the canvas transform. setCameraRoiSettings swaps the region and repaints the
 * canvas once the renderer has been given one.
 */
package com.api.ui.renderers;

import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICScanner;
import com.api.image.FiveDImage;
import com.api.ui.components.ImageCanvas;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

/**
 * Outlines the protocol's camera region on a camera image while the focus finder runs, so the
 * user sees which part of the snapshot the protocol will image. The region's sensor rows and
 * columns are centred on the image and brought to image pixels by the ratio of the image to the
 * instrument's sensor (a binned snapshot is smaller than the sensor).
 */
public class FocusFinderROIOverlayRenderer extends OverlayRenderer
{
    private final Color m_Color;
    private final Stroke m_Stroke;
    private CameraRoiSettings m_CameraRoiSettings;

    /**
     * @param color  colour of the outline
     * @param stroke line of the outline
     */
    public FocusFinderROIOverlayRenderer(Color color, Stroke stroke)
    {
        m_Color = color;
        m_Stroke = stroke;
    }

    /**
     * @param cameraRoiSettings the region to outline; null, or a whole-sensor region, outlines
     *                          nothing
     */
    public void setCameraRoiSettings(CameraRoiSettings cameraRoiSettings)
    {
        // A new region only shows on the next paint, so the canvas is repainted here once one is
        // known; before that, the first paint picks it up.
        m_CameraRoiSettings = cameraRoiSettings;
        if (m_ImageCanvas != null)
        {
            m_ImageCanvas.repaint();
        }
    }

    @Override
    public void paintOverlay(Graphics2D g, ImageCanvas canvas)
    {
        FiveDImage image = canvas.get5DImage();
        // Read into a local so the checks and the drawing below use one and the same region.
        CameraRoiSettings roi = m_CameraRoiSettings;
        if ((image == null) || (roi == null) || (roi.getRows() <= 0) || (roi.getColumns() <= 0))
        {
            return;
        }
        // sensor pixels per image pixel: 1 unless the image is binned
        ICCamera camera = ICScanner.getSharedInstance().getCamera();
        // For example, a 2048-column sensor and a 1024-wide image give 2 here; a 512-column region
        // is then 256 image pixels wide, starting at x = (1024 - 256) / 2 = 384. A zero camera or
        // image size falls back to 1.
        double perPixelX = ((camera.getColumns() > 0) && (image.getImageWidth() > 0)) ? (double) camera.getColumns() / image.getImageWidth() : 1;
        double perPixelY = ((camera.getRows() > 0) && (image.getImageHeight() > 0)) ? (double) camera.getRows() / image.getImageHeight() : 1;
        double width = roi.getColumns() / perPixelX;
        double height = roi.getRows() / perPixelY;
        Rectangle2D region = new Rectangle2D.Double((image.getImageWidth() - width) / 2, (image.getImageHeight() - height) / 2, width, height);
        // The region is built in image pixels, so it is mapped to view coordinates to follow the
        // canvas's zoom and pan.
        Shape outline = canvas.getImageToViewTransform().createTransformedShape(region);
        g.setColor(m_Color);
        g.setStroke(m_Stroke);
        g.draw(outline);
    }
}
