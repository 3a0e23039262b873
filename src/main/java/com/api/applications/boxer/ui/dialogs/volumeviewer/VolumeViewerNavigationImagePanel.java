/*
 * Shows the model's navigation image with an orange ROI box that the user moves and resizes with
 * the mouse, plus an optional clip rectangle used to zoom. Painting, hit testing and dragging all
 * use the base class panel transform with an extra quarter scale, so the box is stored in units
 * four times finer than image pixels. mousePressed records which handle was hit, mouseDragged
 * reshapes the stored rectangle in place by the converted mouse delta, and mouseReleased clears
 * the handle. Model property changes trigger repaints, zoom steps and the switch into clip
 * selection.
 */
package com.api.applications.boxer.ui.dialogs.volumeviewer;

import com.api.applications.boxer.data.volumeviewer.VolumeViewerDataModel;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerResources;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerResources.DisplayMode;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerResources.ResetReason;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerResources.SelectionMode;
import com.api.framework.util.Debug;
import com.api.framework.util.Cursors;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

/**
 * Provides the ability to see the FOVs of a volume acquisition and to select a region of
 * interest (ROI) within those FOVs.
 */
public class VolumeViewerNavigationImagePanel extends
		VolumeViewerImagePanel_Base 
		{
	/**
	 * Part of the ROI box a press lands on: the interior, one of four edge bands, one of four
	 * corner squares, or none of them.
	 */
	private enum BoxRegion {OUTSIDE, INSIDE, E, W, N, S, NE, NW, SE, SW}

	/**
	 * Set on press and reset to OUTSIDE on release, so only a drag that starts on the box changes
	 * it.
	 */
	private BoxRegion m_Region; // which region the mouse pressed on
	private Rectangle m_LocalRoi; // ROI box, drawn at a quarter of the navigation scale

	
	public VolumeViewerNavigationImagePanel(VolumeViewerDataModel dataModel) {
		m_Model = dataModel;
		m_Model.addPropertyChangeListener(this);

		// In quarter-scale units this box covers image pixels 191.25 to 318.75 on each axis (765 ×
		// 0.25 and 1275 × 0.25).
		m_LocalRoi = new Rectangle(765, 765, 510, 510);  // initial ROI box
		
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	/**
	 * Keeps the given rectangle itself, not a copy, so later drags change that same object in
	 * place.
	 */
	public void setLocalRoi(Rectangle roi){
		m_LocalRoi = roi;
		repaint();
	}
	
	public Rectangle getLocalRoi(){
		return m_LocalRoi;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evnt) {
        String propertyName = evnt.getPropertyName();

        if (propertyName.equals("VV.display_frame") ||
            propertyName.equals("VV.state")) {
            repaint();
        }
        else if (propertyName.equals("VV.assigned_color")) {
        	// refresh the frames for the new blending
        	m_Model.updateFrames(ResetReason.BLENDING_CHANGE, new ArrayList<>());
        }
        
        // Zoom and clip requests are ignored unless the model is in NAVIGATE mode, while the
        // repaint and blending checks above run in every mode.
        if (m_Model.getDisplayMode() == DisplayMode.NAVIGATE) {
            if (propertyName.equals("VV.zoom_in")) {
                m_Zoom.increaseZoom();
                repaint();
            } else if (propertyName.equals("VV.zoom_out")) {
                m_Zoom.decreaseZoom();
                repaint();
            } else if (propertyName.equals("VV.zoom_home")) {
                // Home returns to 100 zoom with no pan offset.
                m_Zoom.setZoom(100);
                m_Translate.setLocation(0.0, 0.0);
                repaint();
            } else if (propertyName.equals("VV.clip_start")) {
                m_SelectionMode = SelectionMode.CLIP;
                // Passes the clip request on to this panel's own listeners after entering CLIP
                // mode. Because the mode is no longer NORMAL, mouseDragged then hands drags to the
                // base class.
                firePropertyChange("VV.clip_start", false, true);
            }
        }
    }

	@Override
	protected void paintComponent(final Graphics graphics) {
		try {
        	// no point in doing anything if we're not being displayed
        	if (!this.isVisible()) {
        		return;
        	}

        	final BufferedImage singleviewImage = m_Model.getNavigationImage();

        	// Make a copy of the graphics for transforms
        	final Graphics2D g = (Graphics2D)graphics.create();

        	// paint all black to fill panel background
        	g.setColor(Color.black);
        	// Clears the whole panel first, so any area the image does not cover stays black.
        	g.fillRect(0, 0, this.getWidth(),this.getHeight());

        	g.transform(_getTransform(true));

        	// Draw the image 
        	if (null != singleviewImage) {
        		g.drawImage(singleviewImage, 0, 0, null);
        	}

        	Graphics2D gs;  // scratch graphics for various draws
        	AffineTransform transFull;

	        // draw static label (not in transformed graphics)
	        gs = (Graphics2D) graphics.create();
	        gs.setColor(Color.yellow);
	        // Drawn on a fresh copy of the untransformed graphics, so the text stays at screen
	        // position 5,20 whatever the zoom or pan.
	        gs.drawString("ROI Setup Mode. Move and resize the box to select the ROI. Click Done when complete.", 5, 20);

        	// draw ROI box in its own copy of the graphics
        	gs = (Graphics2D) graphics.create();
        	gs.setColor(Color.orange);
        	transFull = _getTransform(true);
        	// The quarter scale maps ROI units to image pixels: an ROI x of 765 lands at image x
        	// 191.25 before the panel transform applies.
        	transFull.scale(0.25, 0.25);
        	gs.transform(transFull);
        	gs.draw(m_LocalRoi);

	        // draw selection bounds if applicable 
			if (m_SelectionMode == SelectionMode.CLIP && m_DragStart != null && m_DragEnd != null) {
				// Make a copy of the graphics for screen draws.
	        	gs = (Graphics2D)graphics.create();

	            gs.transform(new AffineTransform()); // sets to identity
				
	            gs.setColor(Color.green);
	            // Drawn on a fresh untransformed copy, so the rectangle is in screen pixels. min
	            // and abs normalize the corners: a start of (50,80) and an end of (20,30) draw at
	            // (20,30), 30 wide and 50 high.
	            gs.drawRect(Math.min(m_DragStart.x, m_DragEnd.x),
	                        Math.min(m_DragStart.y, m_DragEnd.y),
	                        Math.abs(m_DragEnd.x - m_DragStart.x),
	                        Math.abs(m_DragEnd.y - m_DragStart.y));
			}

        } catch (Exception exc) {
        	// Rendering failures are logged and swallowed, so they do not propagate out of the
        	// paint cycle.
        	Debug.warn("Exception during rendering", exc);
        }
	}

	@Override
	protected BufferedImage _getImage() {
		// Gives the base class the same navigation image that paintComponent draws.
		return m_Model.getNavigationImage();
	}
	
    private BoxRegion _getRegion(Point2D screenPoint) {
    	BoxRegion region = BoxRegion.OUTSIDE;
    	try {
    		Rectangle r = m_LocalRoi;
    		AffineTransform transFull = _getTransform(true);
    		transFull.scale(0.25, 
						    0.25);

    		// Each handle is built in ROI units and then mapped to the screen with the same
    		// transform paintComponent uses, so hit testing matches what is drawn.
    		Shape tRoi = transFull.createTransformedShape(m_LocalRoi);
    		// Edge bands are 20 ROI units thick, centred on the edge, and stop 10 units short of
    		// each end, where the 20-unit corner squares take over. With the initial box the north
    		// band spans x 775 to 1265 and y 755 to 775.
    		Rectangle tRN = new Rectangle(r.x+10,r.y-10,r.width-20,20);
    		Rectangle tRS = new Rectangle(r.x+10,(int)r.getMaxY()-10, r.width-20,20);
    		Rectangle tRW = new Rectangle(r.x-10,r.y+10,20,r.height-20);
    		Rectangle tRE = new Rectangle((int)r.getMaxX()-10, r.y+10,20,r.height-20);
    		Rectangle tRNW = new Rectangle(r.x-10,r.y-10,20,20);
    		Rectangle tRNE = new Rectangle((int)r.getMaxX()-10,r.y-10,20,20);
    		Rectangle tRSW = new Rectangle(r.x-10,(int)r.getMaxY()-10,20,20);
    		Rectangle tRSE = new Rectangle((int)r.getMaxX()-10,(int)r.getMaxY()-10,20,20);

    		// check corners first
    		if (transFull.createTransformedShape(tRNE).contains(screenPoint)) {
    			region=BoxRegion.NE;
    		} else if (transFull.createTransformedShape(tRNW).contains(screenPoint)) {
    			region=BoxRegion.NW;
    		} else if (transFull.createTransformedShape(tRSW).contains(screenPoint)) {
    			region=BoxRegion.SW;
    		} else if (transFull.createTransformedShape(tRSE).contains(screenPoint)) {
    			region=BoxRegion.SE;
    		} else if (transFull.createTransformedShape(tRN).contains(screenPoint)) {
    			region=BoxRegion.N;
    		} else if (transFull.createTransformedShape(tRS).contains(screenPoint)) {
    			region=BoxRegion.S;
    		} else if (transFull.createTransformedShape(tRE).contains(screenPoint)) {
    			region=BoxRegion.E;
    		} else if (transFull.createTransformedShape(tRW).contains(screenPoint)) {
    			region=BoxRegion.W;
    		} else if (tRoi.contains(screenPoint)) {
    			region=BoxRegion.INSIDE;
    		} else {
    			region=BoxRegion.OUTSIDE;
    		}
    	} catch ( Exception e ) {
    		// no region set in exceptional case (bad ROI shape)
    	}
    	// Stays OUTSIDE if anything above throws.
    	return region;
    }

    @Override
	public void mouseDragged(MouseEvent e) {
    	// Only a NORMAL-mode drag that began on the box reshapes it. Every other drag goes to the
    	// base class.
    	if (m_SelectionMode == SelectionMode.NORMAL &&  m_Region != BoxRegion.OUTSIDE ) {
    		// only act when dragging in the ROI
    		Point draggedTo = e.getPoint();
    		Rectangle newRoi = m_LocalRoi;
    		try {
    			// The delta is measured from the previous drag event, not from the press, so each
    			// event moves the box by the step since the last one. m_DragLast is advanced
    			// below.
    			int dx =  (int) Math.round(draggedTo.getX() - m_DragLast.getX()) ;
    			int dy =  (int) Math.round(draggedTo.getY() - m_DragLast.getY()) ;

    			AffineTransform trans = _getTransform(false);
    			trans.scale(0.25, 
    			    	 	0.25);

    			// apply scaled, translated but not rotated drag deltas
    			Point2D dTrans = trans.inverseTransform(new Point2D.Double(dx,dy),null);
    			// The screen delta goes through the inverse of the unrotated panel transform with
    			// the quarter scale. With that transform as identity, a 10-pixel drag becomes 40
    			// ROI units.
    			dx = (int) Math.round(dTrans.getX());
    			dy = (int) Math.round(dTrans.getY());
    			
        		// Top-edge moves shift y and shrink the height by the same amount, so the bottom
        		// edge stays fixed. For example, a dy of 20 on the initial box gives y 785 and
        		// height 490.
        		if (m_Region == BoxRegion.N || m_Region == BoxRegion.NW || m_Region == BoxRegion.NE) { 
        			newRoi.y += dy;
        			newRoi.height -= dy;
        		}
    			if (m_Region == BoxRegion.S || m_Region == BoxRegion.SW || m_Region == BoxRegion.SE) {
        			newRoi.height += dy;  
        		}
        		// Left-edge moves work the same way on x and width, keeping the right edge fixed.
        		if (m_Region == BoxRegion.W || m_Region == BoxRegion.NW || m_Region == BoxRegion.SW) {
        			newRoi.x += dx;
        			newRoi.width -= dx;
        		}
        		if (m_Region == BoxRegion.E || m_Region == BoxRegion.NE || m_Region == BoxRegion.SE) {
        			newRoi.width += dx;
        		}	
        		// Interior drags translate the box without resizing it.
        		if (m_Region == BoxRegion.INSIDE) {
        			newRoi.x += dx;
        			newRoi.y += dy;
        		}
        		// TO DO: add constraints, can not be less than minimum (or 0?)

    		} catch (Exception ex) {
    			Debug.warn("Bad move", ex);
    		}
    		// newRoi is the same object as m_LocalRoi, so the changes above have already taken
    		// effect.
    		m_LocalRoi = newRoi;
    		m_DragLast = draggedTo;
    		repaint();
    	}else{
    		super.mouseDragged(e);
    	}
  	  }

    @Override
    public void mouseMoved(MouseEvent e) {
		// pick the cursor for the ROI region under the mouse
		Cursor cursor = Cursors.DEFAULT_CURSOR;
		BoxRegion cursorRegion = _getRegion(e.getPoint());
		// OUTSIDE has no case here and keeps the default cursor.
		switch (cursorRegion) {
			case NE:
				cursor = Cursors.NE_RESIZE_CURSOR;
				break;
			case NW:
				cursor = Cursors.NW_RESIZE_CURSOR;
				break;
			case SE:
				cursor = Cursors.SE_RESIZE_CURSOR;
				break;
			case SW:
				cursor = Cursors.SW_RESIZE_CURSOR;
				break;
			case N:
				cursor = Cursors.NORTH_RESIZE_CURSOR;
				break;
			case S:
				cursor = Cursors.SOUTH_RESIZE_CURSOR;
				break;
			case W:
				cursor = Cursors.WEST_RESIZE_CURSOR;
				break;
			case E:
				cursor = Cursors.EAST_RESIZE_CURSOR;
				break;
			case INSIDE:
				cursor = Cursors.MOVE_CURSOR;
				break;
		}//endswitch
		this.setCursor(cursor);
	}
	
    @Override
    public void mousePressed(MouseEvent e) {
    	// The base class runs first. The region under the press is then fixed for the whole drag,
    	// so a resize keeps going even after the pointer leaves the handle.
    	super.mousePressed(e);
    	m_Region = _getRegion(e.getPoint());
    }
        
	@Override
	public void mouseReleased(MouseEvent e) {
        // In CLIP mode the dragged rectangle becomes the new view through _setTransform, and
        // clip_end then tells listeners the selection is over. m_DragStart and m_DragEnd must be
        // non-null at this point.
        if (m_SelectionMode == SelectionMode.CLIP) {
            // Set translation and zoom to fit selected area within panel.
        	_setTransform(new Rectangle(Math.min(m_DragStart.x, m_DragEnd.x),
        			                    Math.min(m_DragStart.y, m_DragEnd.y),
        			                    Math.abs(m_DragEnd.x - m_DragStart.x),
        			                    Math.abs(m_DragEnd.y - m_DragStart.y)));
        	repaint();
        	firePropertyChange("VV.clip_end", false, true);
        } 
        // Cleared before the base class handles the release.
        m_Region = BoxRegion.OUTSIDE;
        super.mouseReleased(e);
    }

}
