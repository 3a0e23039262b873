/*
 * Shows the model's current frame image, scaled and panned by the inherited transform, and reacts
 * to model property events. Frame events swap in the model's buffered image for the current frame,
 * and state events clear it while a stack or data loads. In render mode, zoom, fill and clip
 * events change the zoom, the pan or the model's region of interest. A clip drag ends in
 * mouseReleased, which maps the dragged rectangle back into image coordinates, corrects it for the
 * frame's rotation and stores it as the new ROI. After a fill or clip, painting shows only a
 * buffering message until the next frame event recenters the view.
 */
package com.api.applications.boxer.ui.dialogs.volumeviewer;

import com.api.applications.boxer.data.volumeviewer.VolumeViewerDataModel;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerResources;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerResources.DisplayMode;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerResources.ResetReason;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerResources.SelectionMode;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerResources.State;
import com.api.framework.util.Debug;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

/**
 * Panel that displays the latest image read from the source
 */
 class VolumeViewerImagePanel extends VolumeViewerImagePanel_Base
 {

  /**
   * Image for the current frame; it is null while a stack or data is loading, and sizes then fall
   * back to 512 pixels.
   */
  private BufferedImage m_Bi;
  public boolean m_Stop = false;
  /**
   * Rotation in degrees, ten per frame; it is shown in the corner and decides whether the image is
   * mirrored.
   */
  private int m_Angle;

  /**
   * Set after a fill or clip changes the ROI; while it is true, painting shows only a buffering
   * message, and the next accepted frame event clears it and resets the pan to zero.
   */
  private boolean m_WaitForFrameUpdateThenCenter = false;

  /**
   * Constructor
   *
   * @param model the data model to display
   */
  public VolumeViewerImagePanel(VolumeViewerDataModel model)
  {
   // Registers for model events and for the panel's own mouse events, which the base class handles
   // for dragging.
   m_Model = model;
   m_Model.addPropertyChangeListener(this);
   this.addMouseListener(this);
   this.addMouseMotionListener(this);
  }


  /**
   * Returns the preferred size of this component
   */
  @Override
  public Dimension getPreferredSize()
  {

   int width = m_Bi == null ? 512 : (int) m_Bi.getWidth();
   int height = m_Bi == null ? 512 : (int) m_Bi.getHeight();
   return new Dimension(width, height);

  }


  public void setImage(int frame, BufferedImage bi)
  {
   m_Bi = bi;
   m_Model.setCurrentFrame(frame);
   // Frame 18 gives 18 * 10 = 180 degrees, so frames from 18 up exceed 179 and are drawn mirrored.
   m_Angle = (int) Math.round(frame * (180.0 / 18.0));
  }


  @Override
  public void propertyChange(PropertyChangeEvent e)
  {
   String sPropertyName = e.getPropertyName();

   if (sPropertyName.equals("VV.display_frame"))
   {
    // Update the buffered image
    int _iFrame = m_Model.getCurrentFrame();
    // The event's old value carries a frame index; the image is replaced only when it equals the
    // current frame modulo 18 or is negative, so with current frame 20 an old value of 2 is
    // accepted.
    Integer iFrame = (Integer) e.getOldValue();

    if (iFrame == _iFrame % 18 || iFrame.intValue() < 0)
    {
     setImage(_iFrame, m_Model.getBufferedImage(_iFrame));
     m_Model.getCurrentFrame();
     if (m_WaitForFrameUpdateThenCenter)
     {
      m_WaitForFrameUpdateThenCenter = false;
      // Recentering waits until the image for the new ROI has arrived, rather than happening when
      // the ROI was set.
      m_Translate.setLocation(0, 0);
     }
    }
    repaint();

   }
   else if (sPropertyName.equals("VV.state"))
   {
    VolumeViewerResources.State state = (State) e.getNewValue();
    // Clearing the image makes paintComponent show the loading message for the state.
    if (state == State.LOADING_IMAGE_STACK_START || state == State.LOADING_DATA)
    {
     setImage(m_Model.getCurrentFrame(), null);
    }

    repaint();

   }
   else if (sPropertyName.equals("VV.assigned_color"))
   {
    // Changing an assigned color asks the model to rebuild its frames for a blending change.
    m_Model.updateFrames(ResetReason.BLENDING_CHANGE, new ArrayList<>());

   }

   // Only process these if in render mode
   if (m_Model.getDisplayMode() == DisplayMode.RENDER)
   {
    if (sPropertyName.equals("VV.zoom_in"))
    {
     m_Zoom.increaseZoom();
     repaint();
    }
    else if (sPropertyName.equals("VV.zoom_out"))
    {
     m_Zoom.decreaseZoom();
     repaint();
    }
    else if (sPropertyName.equals("VV.zoom_home"))
    {
     m_Zoom.setZoom(100);
     m_Translate.setLocation(0, 0);
     repaint();

    }
    else if (sPropertyName.equals("VV.fill"))
    {
     try
     {
      // Fill makes the part of the image now visible the new ROI, then returns to 100% zoom and no
      // pan.
      if (_getImage() != null)
      {
       m_WaitForFrameUpdateThenCenter = true;
       AffineTransform t = _getTransform(true);
       t = t.createInverse(); // Get viewer -> image transform
       Rectangle clipRegion = t.createTransformedShape(
         new Rectangle(0, 0, getWidth(), getHeight())).getBounds(); // viewer coordinate system
       // The displayed image covers only the ROI, so the ROI origin is added to reach full-image
       // coordinates.
       clipRegion.translate(m_Model.getROI().x, m_Model.getROI().y); // in image coordinate system
       m_Model.setROI(clipRegion);
       m_Zoom.setZoom(100);
       m_Translate.setLocation(0, 0);
      }
     }
     catch (Exception ex)
     {
      Debug.warn("Failed to map screen coordinates to data", ex);
     }

    }
    else if (sPropertyName.equals("VV.clip_start"))
    {

     m_SelectionMode = SelectionMode.CLIP;
     // Re-fires the event from the panel itself so that listeners on the panel learn a clip drag
     // has begun.
     this.firePropertyChange("VV.clip_start", false, true);
    }

   }
  }

  @Override
  public void mouseReleased(MouseEvent e)
  {
   if (m_SelectionMode == SelectionMode.CLIP)
   {
    if (_getImage() != null)
    {
     try
     {
      AffineTransform t = _getTransform(true);
      t = t.createInverse(); // Get viewer -> image transform

      // For rotated images, we have to do some transformation. The bounding
      // box is always axis-aligned and does not depend on the angle of
      // rotation. 
      Rectangle q = new Rectangle(Math.min(m_DragStart.x, m_DragEnd.x),
        Math.min(m_DragStart.y, m_DragEnd.y),
        Math.abs(m_DragEnd.x - m_DragStart.x),
        Math.abs(m_DragEnd.y - m_DragStart.y));
      
      // Each frame is a 10 degree rotation
      double angle = m_Model.getCurrentFrame() * (Math.PI / 18);
      // Outside these two angles the horizontal extent is scaled by the cosine: with ROI x 0 and
      // width 200 (center 100), a selection centered at x 120 and 40 wide at 60 degrees gives
      // deltaX 20 / 0.5 = 40, width min(200, 80) = 80 and origin max(0, 100 + 40 - 40) = 100.
      if (angle != Math.PI / 2 && angle != 3 * Math.PI / 2)
      {
       
       Rectangle r = t.createTransformedShape(q).getBounds();

       r.translate(m_Model.getROI().x, m_Model.getROI().y); // in image coordinate system

      double x_center = r.getCenterX() - m_Model.getROI().getCenterX();
       double deltaX = x_center / Math.cos(angle);
      
       int roi_width = (int)Math.min(m_Model.getROI().width, Math.abs(r.width/Math.cos(angle)));
       int originX = (int)Math.max(0, m_Model.getROI().getCenterX() + deltaX - roi_width / 2);
       
       Rectangle clipRegion = new Rectangle(originX, r.y, roi_width, r.height);
     m_Model.setROI(clipRegion);
      }
      else 
      {
              
        // At these angles only the vertical extent of the selection is used; the ROI keeps its x
        // and width.
        Rectangle r = t.createTransformedShape(q).getBounds();
        r.translate(m_Model.getROI().x, m_Model.getROI().y); // in image coordinate system
      
        Rectangle clipRegion = new Rectangle(m_Model.getROI().x, r.y, m_Model.getROI().width, r.height);
 
     m_Model.setROI(clipRegion);
      
      }
      
     }
     catch (Exception ex)
     {
      Debug.warn("Failed to clip region", ex);
     }
     // Set even when the mapping threw, so painting shows buffering until the next frame event.
     m_WaitForFrameUpdateThenCenter = true;

    }


    // Fired whether or not an image was present, so listeners always see the clip end.
    this.firePropertyChange("VV.clip_end", false, true);
   }
   // The base call clears the drag points and returns to normal mode, so it must come after they
   // are read above.
   super.mouseReleased(e);
  }

  @Override
  protected void paintComponent(Graphics g)
  {
   try
   {
    BufferedImage bi;

    if (!isVisible())
    {
     return;
    }

    double width = m_Bi == null ? 512 : m_Bi.getWidth();

    Graphics2D g2 = (Graphics2D) g.create();

    g2.setColor(Color.black);
    g2.fillRect(0, 0, getWidth(), getHeight());

    if (m_WaitForFrameUpdateThenCenter)
    {
     _addCenterString(g2, "Buffering...");
     return;
    }
    
    if (m_Bi == null && m_Model.getState() != State.IDLE)
    {
     String s = "Buffering...";
     // A state with no matching message keeps the default buffering text.
     if (m_Model.getState() == State.LOADING_IMAGE_STACK_START)
     {
      s = "Reading image stack...";
     }
     if (m_Model.getState() == State.LOADING_IMAGE_STACK_END)
     {
      s = "Reading image stack done.";
     }
     else if (m_Model.getState() == State.LOADING_IMAGE_STACK_FAILED)
     {
      s = "Reading image stack failed.";
     }
     else if (m_Model.getState() == State.LOADING_DATA)
     {
      s = "Loading images...";
     }
     else if (m_Model.getState() == State.INIT_NO_IMAGE_STACK)
     {
      s = "Open an image stack";
     }
     _addCenterString(g2, s);

     return;
    }

    bi = m_Bi;

    // Mirror the image horizontally for angles past 180 degrees
    if (bi != null && m_Angle > 179)
    {
     // Maps x to width - x, flipping the image left to right within its own width.
     AffineTransform tx1 = new AffineTransform(-1, 0, 0, 1, width, 0);
     AffineTransformOp op = new AffineTransformOp(tx1, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
     bi = op.filter(m_Bi, null);
    }

    // The image is drawn in image coordinates under the zoom and pan transform, while the overlay
    // below uses a fresh context in panel pixels.
    g2.transform(_getTransform(true));
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

    if (bi != null)
    {
     g2.drawImage(bi, 0, 0, null);
     // Listeners receive the image as drawn, mirrored or not, after each paint.
     this.firePropertyChange("VV.image_drawn", false, bi);
    }
    Graphics2D g_ = (Graphics2D) g.create();
    g_.setColor(Color.yellow);
    g_.drawString("Angle = " + m_Angle, 5, 20);


    // The outline is drawn in panel pixels, which match the raw mouse points stored while
    // dragging.
    if (m_SelectionMode == SelectionMode.CLIP && m_DragStart != null && m_DragEnd != null)
    {
     g_.setColor(Color.green);
     g_.drawRect(Math.min(m_DragStart.x, m_DragEnd.x),
       Math.min(m_DragStart.y, m_DragEnd.y),
       Math.abs(m_DragEnd.x - m_DragStart.x),
       Math.abs(m_DragEnd.y - m_DragStart.y));

    }
   }
   catch (Exception ex)
   {
    Debug.warn("Exception during rendering", ex);
   }
  }


  @Override
  protected BufferedImage _getImage()
  {
   return m_Bi;
  }

  private void _addCenterString(Graphics2D g2, String s)
  {
   g2.setFont(getFont().deriveFont(16f));
   g2.setColor(Color.yellow);

   Rectangle2D q = g2.getFontMetrics().getStringBounds(s, g2);
   // Centers the text using its bounds; the y value is used as the baseline, so the text sits
   // somewhat above the true center.
   g2.drawString(s, (int) ((getWidth() - q.getWidth()) / 2),
     (int) ((getHeight() - q.getHeight()) / 2));
  }
 }
