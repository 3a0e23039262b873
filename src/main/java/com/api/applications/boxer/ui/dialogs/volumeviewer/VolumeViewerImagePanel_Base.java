/*
 * Provides shared viewing geometry and mouse handling for image panels: a zoom percentage, a pan
 * offset in image units and the points of the current drag. _getTransform turns these into a
 * scale-and-shift transform that fits the image to the panel, applies the zoom and centers the
 * result. Subclasses paint through this transform and map clip selections through it. Depending on
 * the selection mode, dragging either grows a clip rectangle or pans the image, and releasing
 * clears the drag and returns to normal mode. Subclasses supply the image through _getImage and
 * handle model events themselves.
 */
package com.api.applications.boxer.ui.dialogs.volumeviewer;

import com.api.applications.boxer.data.volumeviewer.VolumeViewerDataModel;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerResources.SelectionMode;
import com.api.framework.util.Debug;
import com.api.tools.ZoomModel;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

public abstract class VolumeViewerImagePanel_Base
   extends JPanel
   implements MouseListener, MouseMotionListener, PropertyChangeListener
{
  protected VolumeViewerDataModel m_Model;
  protected ZoomModel m_Zoom = new ZoomModel();
  /**
   * Pan offset in image units; _getTransform multiplies it by the scale factor.
   */
  protected Point2D m_Translate = new Point2D.Double(0, 0);
  protected Point m_DragStart;
  protected Point m_DragEnd;
  /**
   * Previous drag position, so each pan step uses only the movement since the last event.
   */
  protected Point m_DragLast;
  protected SelectionMode m_SelectionMode = SelectionMode.NORMAL;

  public VolumeViewerImagePanel_Base()
  {
  }

  public VolumeViewerImagePanel_Base(LayoutManager layout)
  {
    super(layout);
  }

  public VolumeViewerImagePanel_Base(boolean isDoubleBuffered)
  {
    super(isDoubleBuffered);
  }

  public VolumeViewerImagePanel_Base(LayoutManager layout, boolean isDoubleBuffered)
  {
    super(layout, isDoubleBuffered);
  }

  @Override
  public Dimension getPreferredSize()
  {
    return new Dimension(512, 512);
  }

  @Override
  public abstract void propertyChange(PropertyChangeEvent evt);
  
  @Override
  public void mouseClicked(MouseEvent e)
  {
    // Nothing yet
  }
  
  @Override
  public void mousePressed(MouseEvent e)
  {
    // Start, end and last all begin at the press point, so a release with no drag gives an empty
    // rectangle.
    m_DragStart = e.getPoint();
    m_DragEnd = m_DragStart;
    m_DragLast = m_DragStart;
  }

  @Override
  public void mouseReleased(MouseEvent e)
  {
    m_DragStart = null;
    m_DragEnd = null;
    m_DragLast = null;
    m_SelectionMode = SelectionMode.NORMAL;
  }

  @Override
  public void mouseEntered(MouseEvent e)
  {
  }

  @Override
  public void mouseExited(MouseEvent e)
  {
  }

  @Override
  public void mouseDragged(MouseEvent e)
  {
    // In clip mode the drag only moves the rectangle's end corner; otherwise it pans.
    if (m_SelectionMode == SelectionMode.CLIP && m_DragStart != null)
    {
      m_DragEnd = e.getPoint();
      this.repaint();
    }
    else if (m_DragStart != null)
    {
      BufferedImage bi = _getImage();
      Point p = e.getPoint();
      double width = (bi == null ? 512 : bi.getWidth());
      double height = (bi == null ? 512 : bi.getHeight());
      double factor = (Math.min((double)getWidth()/width, 
                                (double)getHeight()/height) * (0.01 * m_Zoom.getZoom()));
      
      // Inverting the scale turns pixel movement into image units: a 512 image filling a 512 panel
      // at zoom 200 has factor 2, so a 10 pixel drag pans 5 units.
      factor = 1 / factor;
      double dx = factor * (p.getX() - m_DragLast.getX());
      double dy = factor * (p.getY() - m_DragLast.getY());
      
      m_Translate.setLocation(m_Translate.getX()+dx, m_Translate.getY()+dy);
      
      m_DragLast = p;
      this.repaint();
    }
  }

  @Override
  public void mouseMoved(MouseEvent e)
  {
    // Nothing at present
  }

  /**
   * Gets the current image; can be <code>null</code>
   * @return the current image, or <code>null</code>
   */
  protected abstract BufferedImage _getImage();
  
  protected void _setTransform(Rectangle imageBounds)
  {
    try
    {      
      BufferedImage bi = _getImage();
      double width = (bi == null ? 512 : bi.getWidth());
      double height = (bi == null ? 512 : bi.getHeight());
      
      AffineTransform transform = _getTransform(true);
      transform.invert(); // transformed coordinate -> image coordinate

      // The inverted view transform is applied to the given rectangle, and the bounds of the
      // result decide the new zoom and pan.
      Shape viewerExtent = transform.createTransformedShape(imageBounds);
      Rectangle viewerBounds = viewerExtent.getBounds();

      double factor = Math.min(getWidth()/(double)viewerBounds.width, 
                          getHeight()/(double)viewerBounds.height);
      double baseFactor = Math.min((double)getWidth()/width, 
                         (double)getHeight()/height);
      
      // Zoom is the new factor relative to the plain fit scale, so a factor of 2 over a base of 1
      // gives 200.
      m_Zoom.setZoom((int)(factor * 100.0 / baseFactor));

      // Shift that places the center of those bounds at the panel center at the new factor.
      double xShift = getWidth()/2.0 - factor * viewerBounds.getCenterX();
      double yShift = getHeight()/2.0 - factor * viewerBounds.getCenterY();
      
      // Removes the centering term that _getTransform adds, so only the pan offset is left to
      // store.
      xShift += 0.5*width*(factor - getWidth()/width);
      yShift += 0.5*height*(factor - getHeight()/height);

      
      // Shift in the current frame's coordinate system:
      
      m_Translate.setLocation(xShift/factor, yShift/factor);
    }
    catch(Exception ex)
    {
      Debug.warn("Failed to map data coordinates to screen coordinates", ex);
    }
  }
  
  protected AffineTransform _getTransform(boolean fCenter)
  {

    BufferedImage bi = _getImage();
    double width  = (bi == null ? 512 : bi.getWidth());
    double height = (bi == null ? 512 : bi.getHeight());
    
    // Fit scale times zoom percent: a 512 by 512 image in a 1024 by 512 panel at zoom 100 gives
    // min(2, 1) * 1 = 1.
    double factor = Math.min((double)getWidth()/width, 
                                (double)getHeight()/height) * (0.01 * m_Zoom.getZoom());
    double xShift = 0;
    double yShift = 0;
    // Without centering, the image sits at the panel origin and the pan offset is ignored.
    if (fCenter)
    {
      // In that example xShift = -0.5 * 512 * (1 - 2) = 256, leaving equal 256 pixel margins, and
      // yShift is 0; the pan offset is then added in scaled units.
      xShift = -0.5*width*(factor - getWidth()/width)+factor*m_Translate.getX();
      yShift = -0.5*height*(factor - getHeight()/height)+factor*m_Translate.getY();
    }
    
      
    AffineTransform tx = new AffineTransform(factor, 0, 0, factor, xShift, yShift);
    return tx;
  }
}
