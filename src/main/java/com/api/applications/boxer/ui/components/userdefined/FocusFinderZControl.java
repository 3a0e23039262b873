/*
 * Draws a Z-focus bar, upright or rotated a quarter turn, that maps the lens's scan range onto
 * pixels and marks the current Z, plate bottom, nominal focus, working distance, initial focus and
 * upper limit, with figure-of-merit curves inside it. Pressing in the band around the current Z
 * starts a DragWorker that keeps moving Z and taking snapshots while the mouse drags. Wheel clicks
 * start a WheelWorker that moves Z by a number of steps. Both workers hold the shared focus-finder
 * lock between startFocusFinder and stopFocusFinder and restore binning, ROI and exposure when
 * they finish. Each finished snapshot recomputes the figures of merit and fires property changes,
 * and notifier events clear the curves and repaint.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.focusfinder.FigureOfMerit;
import com.api.applications.boxer.data.focusfinder.FigureOfMeritManager;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Camera;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.ChannelModifiedEvent;
import com.api.applications.boxer.events.CurrentChannelEvent;
import com.api.applications.boxer.events.CurrentProtocolEvent;
import com.api.applications.boxer.events.DeviceEvent;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ObjectiveEvent;
import com.api.applications.boxer.events.SwafEvent;
import com.api.applications.boxer.events.ZEvent;
import com.api.applications.boxer.listeners.ChannelModifiedListener;
import com.api.applications.boxer.listeners.CurrentChannelListener;
import com.api.applications.boxer.listeners.CurrentProtocolListener;
import com.api.applications.boxer.listeners.DeviceListener;
import com.api.applications.boxer.listeners.ObjectiveListener;
import com.api.applications.boxer.listeners.SwafListener;
import com.api.applications.boxer.listeners.ZListener;
import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.applications.boxer.managers.PlateViewerManager;
import com.api.applications.boxer.ui.actions.ChangeBinningAction;
import com.api.applications.boxer.ui.actions.ChangeCameraRoiAction;
import com.api.applications.boxer.ui.actions.ImageSnapshotAction;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.framework.util.Cursors;
import com.api.framework.util.Debug;
import com.api.icsconnector.communications.ICCommands;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.events.ICScannerEvent;
import com.api.icsconnector.events.ICScannerListener;
import com.api.icsconnector.events.ImageAcquirationEvent;
import com.api.icsconnector.events.ImageAcquirationEventListener;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.icsconnector.managers.ScanResponseManager;
import com.api.image.formats.ScannerImage;
import com.api.iwl.util.GuiUtil;
import com.api.iwl.util.PerfUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 *
 * The FocusFinder control
 *
 */
public class FocusFinderZControl
   extends JComponent
   implements ZListener,
              SwafListener,
              CurrentChannelListener,
              ChannelModifiedListener,
              ObjectiveListener,
              DeviceListener,
              CurrentProtocolListener,
              MouseListener,
              MouseMotionListener,
              MouseWheelListener,
              ComponentListener,
              ImageAcquirationEventListener,
              ICScannerListener
{
   /**
    * Chooses the step size in getZStep: NORMAL divides the whole travel range into m_Steps, while
    * FINE and SUPERFINE divide a span of ten depths of field into 20 or 100 steps.
    */
   public enum Fineness
   {
      NORMAL, FINE, SUPERFINE
   }

   /**
    * Supplies the exposure and binning that _snapshot reads again for every snapshot.
    */
   public interface ImagingSettingsSource
   {
      public double getExposureTime();
      public int getBinning();
   }

   /**
    * Dereferenced without a null check in _snapshot, so the constructor must receive a non-null
    * source.
    */
   protected ImagingSettingsSource m_ImagingSettings;

   /**
    * Checked at the top of every mouse handler that moves Z; setEnabled only toggles this flag.
    */
   protected boolean m_IsEnabled = true;

   /**
    * VERTICAL draws the bar upright; HORIZONTAL lays out text on screen, then rotates the graphics
    * so the bar and markers are drawn with the same code as in the vertical case.
    */
   public enum Orientation
   {
      HORIZONTAL(),
      VERTICAL()
   }

   private Orientation m_Orientation;

   /**
    * Bar geometry comes from initBarRect on every paint; in horizontal mode it is measured in the
    * rotated frame, so width and height come from the component's height and width.
    */
   protected double m_Bx;    // x upper left of bar
   protected double m_By;    // y upper left of bar
   protected double m_Bwidth;      // Width of bar
   protected double m_Bheight;     // Height of bar

   /**
    * Scan bounds of the slide for the current lens, set in the constructor and reset only when
    * objectiveChange sees a new objective.
    */
   protected double m_UpperZ_cc;         // Z posn of upper limit of travel
   protected double m_LowerZ_cc;         // Z posn of lower limit of travel
   /**
    * Divisor for every Z-to-pixel mapping; if the bounds are equal, the position fractions are not
    * finite.
    */
   protected double m_Range;       // Range of z travel;
   /**
    * Fixed at 200, so a NORMAL wheel step over a 2000 µm range is 2000 / 200 = 10 µm.
    */
   protected int m_Steps;              // Number of steps across the range
   /**
    * Band of ±5% of the bar height around the current Z line, rebuilt on each paint; mousePressed
    * starts a drag only inside it.
    */
   protected Rectangle m_SelectBarRect;    // Rect of the select bar
   /**
    * Set true by a press inside the select band and false on release; mouseDragged ignores motion
    * while it is false.
    */
   protected boolean m_Dragging;  // dragging flag
   protected Rectangle m_BarRect;   // Rect of the bar
   protected static float[] [] s_OldData = null;
   /**
    * Bounds of the current-Z text; a press inside it fires NEW_SAVED_Z_PROPERTY_STR with the
    * current Z instead of starting a drag.
    */
   protected Rectangle m_CurrentZRect; // Bounds rect of current z coordinate
   protected Polygon m_UpArrowPolygon;    // Up arrow bounds
   protected Polygon m_DownArrowPolygon;   // Down arrow bounds
   /**
    * A new worker is created on each press inside the band; mouseReleased asks it to stop.
    */
   protected DragWorker m_DragWorker; // Thread that drives the dragging
   /**
    * Last drag target handed to the worker; mousePressed and mouseDragged set it.
    */
   protected double m_LastZ;   // Last Z coord
   protected WheelWorker m_WheelWorker;   // Thread that drives mousewheel
   /**
    * Sum of raw wheel rotations received while the focus-finder lock was held; it is added to the
    * next wheel move.
    */
   protected int m_SkippedClicks; // Number of missed wheel calls
   /**
    * Preview channel saved by startFocusFinder and put back by stopFocusFinder.
    */
   private ChannelSetupInfo m_SavedPreviewInfo;

   /**
    * Holds the curves that drawExtras plots; imageAcquirationStatusChanged recalculates them and
    * refresh(true) clears them.
    */
   protected FigureOfMeritManager m_FigureOfMeritManager;

   /**
    * The three property names are fired with a null old value, so listeners get each event even
    * when the new value repeats.
    */
   public static final String NEW_IMAGE_PROPERTY_STR = "NEW_IMAGE_PROPERTY_STR";
   public static final String NEW_FOM_PROPERTY_STR = "NEW_FOM_PROPERTY_STR";
   public static final String NEW_SAVED_Z_PROPERTY_STR = "NEW_SAVED_Z_PROPERTY_STR";

   /**
    * Z distance between the point where the band was grabbed and the real current Z; mouseDragged
    * subtracts it so grabbing off-centre does not make the stage jump.
    */
   private double m_Offset = 0.0;
   /**
    * Static, so it is shared by every instance; true from startFocusFinder until stopFocusFinder.
    */
   private static boolean s_IsRunning=false;

   /**
    * Sole constructor
    *
    * @param p_FigureOfMeritManager The current figure of merit to display
    *
    */

   public FocusFinderZControl(ImagingSettingsSource p_ImagingSettings, FigureOfMeritManager p_FigureOfMeritManager, Orientation p_Orientation)
   {
      // The control listens to its own mouse, wheel and resize events, to the scanner, and to each
      // notifier property routed to a listener method below.
      m_FigureOfMeritManager = p_FigureOfMeritManager;
      m_ImagingSettings = p_ImagingSettings;
      m_Orientation = p_Orientation;
      addMouseWheelListener(this);
      addComponentListener(this);
      addMouseListener(this);
      addMouseMotionListener(this);
      ICScanner.getSharedInstance().addScannerEventListener(this);

      EventNotifier.addPropertyListener("zmodel.z", this);
      EventNotifier.addPropertyListener("protocol.swaf", this);
      EventNotifier.addPropertyListener("protocol.channels.channel_modified", this);
      EventNotifier.addPropertyListener("protocol.objectiveLensInfo", this);
      EventNotifier.addPropertyListener("channelmodel.channel", this);
      EventNotifier.addPropertyListener("protocol.protocol", this);
      EventNotifier.addPropertyListener("protocol.device", this);

      // Initial bounds use the lens that is current at construction; later lens changes arrive
      // through objectiveChange.
      m_UpperZ_cc = ICScanner.getSharedInstance().getSlide().getScanBoundMaxZ_cc(ScanManager.getSharedInstance().getCurrentLens());
      m_LowerZ_cc = ICScanner.getSharedInstance().getSlide().getScanBoundMinZ_cc(ScanManager.getSharedInstance().getCurrentLens());
      m_Range = m_UpperZ_cc - m_LowerZ_cc;
      m_Steps = 200;
   }

   /**
    * Does not repaint; the caller must trigger a repaint for the new orientation to show.
    */
   public void setOrientation(Orientation p_Orientation)
   {
      m_Orientation = p_Orientation;
   }

   public boolean isVertical()
   {
      return m_Orientation == Orientation.VERTICAL;
   }

   /**
    * Horizontal is 300 wide by 120 high, and vertical swaps the two.
    */
   @Override
   public Dimension getPreferredSize()
   {
      Dimension dim = null;
      if (!isVertical())
      {
         dim = new Dimension(300,120);
      }
      else
      {
         dim = new Dimension(120,300);
      }
      return dim;
   }

   /**
    * Gets the current µm/roller click
    *
    * @return double The µm/roller click
    *
    */

   public double getZStep(Fineness fineness)
   {
      // The current Z cancels out of the fine branch. With a 2 µm depth of field, high minus low
      // is 10 × 2 = 20 µm, so FINE gives 20 / 20 = 1 µm and SUPERFINE gives 20 / 100 = 0.2 µm per
      // click.
      double zstep = 0.0;
      if ((fineness != Fineness.FINE) && (fineness != Fineness.SUPERFINE))
      {
         zstep = (double) (m_Range / (double) m_Steps);
      }
      else
      {
         double step_size = ScanManager.getSharedInstance().getCurrentLens().getDepthOfField_um();

         // fine == 20 steps / DOF
         // superfine == 100 steps / DOF

         double delta_high = currentZ_cc() + (5 * step_size);
         double delta_low = currentZ_cc() - (5 * step_size);
         zstep = (delta_high - delta_low) / (fineness == Fineness.FINE ? 20.0 : 100.0);
      }
      return zstep;
   }

   /**
    * Stage X and Y for fast snapshots; they stay null until setXY or a DragWorker constructor
    * assigns them.
    */
   protected Double m_X_cc;
   protected Double m_Y_cc;

   public void setXY(double p_X_cc, double p_Y_cc)
   {
      m_X_cc = p_X_cc;
      m_Y_cc = p_Y_cc;
   }

   /**
    * Moves the current z position by one click. This method is not safe to call from the ui thread.
    *
    * @param p_WheelClicks The number of clicks to move the mouse wheel. Positive clicks moves the coordinate up. -ve clicks move the coordinate down.
    * @param p_FastSnap Whether to take a fast snapshot
    *
    */

   public boolean moveZ(int p_WheelClicks, boolean p_FastSnap, Fineness p_Fineness)
   {
      // Turns clicks into a target: from Z 1000 with 3 clicks of 10 µm, the target is 1030. The
      // other overload then clips it.
      double zstep = getZStep(p_Fineness);
      double zpos_cc = currentZ_cc() + (p_WheelClicks * zstep);

      return moveZ(zpos_cc, p_WheelClicks, p_FastSnap);
   }

   /**
    * Starts from the slide's maximum scan bound. When a lens, protocol and device all exist, it
    * instead uses the device bottom (mm × 1000) plus a fixed offset plus the lens working
    * distance. Without the Z-shift flag, the lens Z shift is subtracted.
    */
   private double _getUpperLimit(boolean p_WithZShift)
   {
      double topZ_cc;


      topZ_cc = ICScanner.getSharedInstance().getSlide().getScanBoundMaxZ_sc();

      AcquisitionProtocol acqProtocol = ProtocolConfig.getCurrentProtocol();
      ICLen current = ScanManager.getSharedInstance().getCurrentLens();

      if (current != null && acqProtocol != null && acqProtocol.getDevice() != null)
      {
         // The same sum places the red working-distance triangle in paintComponent, so that
         // triangle marks the shifted limit.
         topZ_cc = ((acqProtocol.getDevice().getBottomHeight_mm() * 1000) + 112.21122112211222)
                 + ScanManager.getSharedInstance().getCurrentLens().getWorkingDistance_um();
      }

      if (!p_WithZShift)
      {
         topZ_cc -= current.getZShift();
      }

      return topZ_cc;

   }

   /**
    * Moves the current z position to that specified. This method is not safe to call from the ui thread.
    *
    * @param p_Z_cc The coordinate to move to.
    * @param p_FastSnap Whether to take a fast snapshot
    *
    */

   public boolean moveZ(double p_Z_cc, int p_WheelClicks, boolean p_FastSnap)
   {
      // Clip the z range to minz and maxz for the current slide type
      boolean ok = true;

      // Clips between the slide's minimum scan bound and the shifted upper limit before any
      // motion.
      p_Z_cc = ICCommands.clipZCoord_cc(p_Z_cc,
                      ICScanner.getSharedInstance().getSlide().getScanBoundMinZ_sc(),
                      _getUpperLimit(true),
                      ScanManager.getSharedInstance().getCurrentLens().getZShift(), "Z", true);

      repaint();

      // Move the slide if it's moved
      if (Math.abs(p_Z_cc - NonProtocolModel.getInstance().getZPosition_cc()) > 0.01)
      {

         _snapshot(p_Z_cc, false, p_FastSnap);
      }

      return ok;
   }

   /**
    * Called to enable/disable mouse control of the z position
    *
    */
   @Override
   public void setEnabled(boolean p_IsEnabled)
   {
      m_IsEnabled = p_IsEnabled;
   }

   /**
    * Takes a snapshot at the specified Z coordinate
    *
    * @param p_Z_cc The z coordinate of the snapshot
    * @param p_Synchronous If true wait for snapshot to return
    * @param p_FastSnap If true the snapshot is taken at the explicit stage coordinates
    *
    */
   private void _snapshot(double p_Z_cc, boolean p_Synchronous, boolean p_FastSnap)
   {
      // Exposure and binning come from the settings source, and the ROI is a default-constructed
      // CameraRoiSettings.
      final PerfUtil.PerfMark perfMark = PerfUtil.getMark(this);

      ImagingSettingsSource imagingSettingsSource = m_ImagingSettings;
      double exp = imagingSettingsSource.getExposureTime();
      CameraRoiSettings cameraSettings = new CameraRoiSettings();
      int binning = imagingSettingsSource.getBinning();
      // A normal snapshot first updates the model Z and the camera Z. A fast snapshot passes
      // explicit X, Y and Z to the action and leaves both untouched, so currentZ_cc does not
      // change here on that path.
      if (!p_FastSnap)
      {
         NonProtocolModel.getInstance().setZPosition_cc(p_Z_cc, false);
         ICScanner.getSharedInstance().getCamera().setCameraPositionZ_cc(p_Z_cc);
         ImageSnapshotAction.exec(exp, cameraSettings, binning, true, p_Synchronous); // Take image--exposure time limit the speed and accuracy
      }
      else
      {
         ImageSnapshotAction.exec(exp, cameraSettings, binning, true, p_Synchronous, m_X_cc, m_Y_cc, Double.valueOf(p_Z_cc), m_X_cc, m_Y_cc, Double.valueOf(p_Z_cc)); // Take image--exposure time limit the speed and accuracy
      }

      perfMark.mark("FocusFinder snapshot");
   }

   /**
    * The bar's short extent whatever the orientation: component width when vertical, height when
    * horizontal.
    */
   protected int getFFWidth()
   {
      return isVertical() ? getWidth() : getHeight();
   }

   /**
    * The bar's long extent, along which Z is mapped.
    */
   protected int getFFHeight()
   {
      return isVertical() ? getHeight() : getWidth();
   }

   /**
    * Reserves room for a wide sample string. Vertical example: a 120 × 300 component with 60 px of
    * text gives a bar at (20, 10) that is 40 wide and 300 − 20 − 20 = 260 high.
    */
   protected void initBarRect(Graphics p_Graphics)
   {
      Graphics2D g2 = (Graphics2D) p_Graphics;
      GuiUtil.antiAlias(g2);
      Rectangle2D stringSize = g2.getFontMetrics().getStringBounds("-0000.0000", p_Graphics);
      int ffWidth = getFFWidth();
      int ffHeight = getFFHeight();
      if (isVertical())
      {
         int barHeight = (int) (ffHeight - 20.0);
         m_Bx = 20;
         m_By = 10;
         m_Bwidth = ffWidth - m_Bx - stringSize.getWidth();
         m_Bheight = barHeight - (2.0 * m_By);
      }
      else
      {
         // In the rotated frame the long extent becomes m_Bheight, reduced by the text height
         // shown under the bar.
         int barHeight = (int) (ffWidth - 20.0);
         m_Bx = 20;
         m_By = 20;
         m_Bwidth = barHeight - m_Bx;
         m_Bheight = ffHeight - m_By - stringSize.getHeight();
      }
   }

   @Override
   protected void paintComponent(Graphics p_Graphics)
   {
      // Geometry is recomputed on every paint, so resizes need only a repaint.
      initBarRect(p_Graphics);

      // Upper Z maps to the top. With bounds 0 to 2000, current Z 500, m_By 10 and m_Bheight 260,
      // the fraction is 0.25 and pos_Y = 10 + 0.75 × 260 = 205.
      double fl_range = m_UpperZ_cc - m_LowerZ_cc;
      double fl_z = (currentZ_cc() - m_LowerZ_cc) / fl_range;
      double pos_Y = m_By + ((1.0 - fl_z) * m_Bheight);

      //
      // First draw the text, so we can figure out the bar rect offsets before
      // drawing the rectangle (and then pass it to added drawing methods)
      //

      Graphics2D g2 = (Graphics2D) p_Graphics;
      GuiUtil.antiAlias(g2);

      // getLabel's sample text sets the size of the current-Z hit rectangle.
      Rectangle2D stringSize = g2.getFontMetrics().getStringBounds(getLabel(), p_Graphics);
      // Draw a background to cover any traces
      g2.setBackground(getBackground());
      g2.clearRect(0, 0, getWidth(), getHeight());

      g2.setColor(Color.black);
      // Text is drawn before any rotation. In horizontal mode, Z increases to the right along
      // screen x, and the labels and current-Z rectangle sit below the bar.
      if (isVertical())
      {
         g2.drawString(String.format("%.0f", m_LowerZ_cc), (int) (m_Bx + m_Bwidth + 5), (int) (m_By + m_Bheight + (stringSize.getHeight() * 0.5)));
         g2.drawString(String.format("%.0f", m_UpperZ_cc), (int) (m_Bx + m_Bwidth + 5), (int) (m_By + (stringSize.getHeight() * 0.5)));
         m_CurrentZRect = new Rectangle((int) (m_Bx + m_Bwidth + 5), (int) (pos_Y - (stringSize.getHeight() * 0.5)), (int) stringSize.getWidth(), (int) stringSize.getHeight());
      }
      else
      {
         g2.drawString(String.format("%.0f", m_UpperZ_cc), (int) (m_By + m_Bheight - (stringSize.getWidth() * 0.5)), (int) (m_Bx + m_Bwidth + 5 + stringSize.getHeight()));
         g2.drawString(String.format("%.0f", m_LowerZ_cc), (int) (m_By - (stringSize.getWidth() * 0.5)), (int) (m_Bx + m_Bwidth + 5 + stringSize.getHeight()));
         m_CurrentZRect = new Rectangle((int) (m_By + (m_Bheight * fl_z) - (stringSize.getWidth() * 0.5)), (int) (m_Bx + m_Bwidth + 5), (int) stringSize.getWidth(), (int) stringSize.getHeight());
      }

      g2.setColor(IUIResources.getLinkColor(null));

      Hashtable<TextAttribute, Object> attrs = new Hashtable<TextAttribute, Object>();

      g2.setFont(g2.getFont().deriveFont(attrs));
      g2.drawString(String.format("%.0f", currentZ_cc()), m_CurrentZRect.x, (int) (m_CurrentZRect.y + stringSize.getHeight()));


      //
      // Draw the initial focus label
      //

      AttributedString as = new AttributedString("Z0");
      as.addAttribute(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUB, 1, 2);
      as.addAttribute(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE, 0, 2);
      drawLabelAtTop(g2,
              initialFocus_cc(),
              as,
              Color.black);

      // From here on, horizontal mode draws in a frame rotated a quarter turn, so the bar, markers
      // and curves below use the vertical coordinates unchanged.
      if (!isVertical())
      {
         g2.rotate(Math.PI / 2);
         g2.translate(0, -getFFHeight() + 10);
      }

      // Draw the border around the zfocus control
      g2.setColor(Color.black);
      // Also serves as the clip for the select band and the extras drawn at the end.
      m_BarRect = new Rectangle((int) m_Bx, (int) m_By, (int) m_Bwidth, (int) m_Bheight);
      g2.drawRect(m_BarRect.x, m_BarRect.y, m_BarRect.width, m_BarRect.height);

      drawPlate(g2);

      // Draw the filled part of the z focus control that moves as the mouse is
      // dragged.
      Rectangle rect = new Rectangle(m_BarRect.x + 1, (int) pos_Y, m_BarRect.width - 2, (int) (m_By + m_BarRect.height - pos_Y));
      g2.setColor(Color.LIGHT_GRAY);
      g2.fillRect(rect.x, rect.y, rect.width, rect.height);

      // Draw the bar at the position of the z focus
      g2.setColor(Color.black);
      g2.setStroke(new BasicStroke(4f));
      g2.drawLine((int) m_Bx, (int) pos_Y, (int) (m_Bx + m_Bwidth + 2), (int) pos_Y);

      // Draw the focus finder rect. This rect shows the bounds of which the
      // current z focus can be changed using the mouse.
      double mult = 0.05;
      double halfRangeY = (m_Bheight * mult);
      g2.setStroke(new BasicStroke(1f));

      g2.setColor(IUIResources.getLinkColor(null));
      m_SelectBarRect = new Rectangle((int) m_Bx, (int) (pos_Y - halfRangeY), (int) m_Bwidth, (int) (halfRangeY * 2.0));
      // Clipping keeps the band inside the bar when the current Z is near either end.
      g2.setClip(m_BarRect);
      g2.drawRect(m_SelectBarRect.x, m_SelectBarRect.y, m_SelectBarRect.width, m_SelectBarRect.height);
      g2.setClip(null);


      // Each marker is a triangle with its tip on the bar's left edge, 2 × ll wide and ±ll high;
      // adding 0.5 before truncation rounds to the nearest pixel.
      int ll = 3;
      AcquisitionProtocol acqProtocol;
      acqProtocol = ProtocolConfig.getCurrentProtocol();

      // Marker for the bottom of the plate
      double bottomZ_cc = (acqProtocol.getDevice().getBottomHeight_mm() * 1000);
      double bottomFL_Z = (bottomZ_cc - m_LowerZ_cc) / fl_range;
      int bottomPos_Y = (int) (m_By + ((1.0 - bottomFL_Z) * m_Bheight) + 0.5);

      int[] x_ = new int[3];
      int[] y_ = new int[3];
      x_[0] = m_BarRect.x;
      x_[1] = m_BarRect.x - (2 * ll);
      x_[2] = m_BarRect.x - (2 * ll);
      y_[0] = bottomPos_Y;
      y_[1] = bottomPos_Y - ll;
      y_[2] = bottomPos_Y + ll;

      g2.setColor(Color.blue);
      g2.fillPolygon(x_, y_, 3);

      // Marker for the nominal focus
      double nominalFocusZ_cc = acqProtocol.getDevice().calculateNominalFocus_um();
      double nominalFocusFL_Z = (nominalFocusZ_cc - m_LowerZ_cc) / fl_range;
      int nominalFocusPos_Y = (int) (m_By + ((1.0 - nominalFocusFL_Z) * m_Bheight) + 0.5);

      int[] x2_ = new int[3];
      int[] y2_ = new int[3];
      x2_[0] = m_BarRect.x;
      x2_[1] = m_BarRect.x - (2 * ll);
      x2_[2] = m_BarRect.x - (2 * ll);
      y2_[0] = nominalFocusPos_Y;
      y2_[1] = nominalFocusPos_Y - ll;
      y2_[2] = nominalFocusPos_Y + ll;

      g2.setColor(Color.green.darker().darker());
      g2.fillPolygon(x2_, y2_, 3);


      // Marker for the working distance of the lens
      double workingDistanceZ_cc = bottomZ_cc + 112.21122112211222 + ScanManager.getSharedInstance().getCurrentLens().getWorkingDistance_um();
      double workingDistanceFL_Z = (workingDistanceZ_cc - m_LowerZ_cc) / fl_range;
      int workingDistancePos_Y = (int) (m_By + ((1.0 - workingDistanceFL_Z) * m_Bheight) + 0.5);

      int[] x3_ = new int[3];
      int[] y3_ = new int[3];
      x3_[0] = m_BarRect.x;
      x3_[1] = m_BarRect.x - (2 * ll);
      x3_[2] = m_BarRect.x - (2 * ll);
      y3_[0] = workingDistancePos_Y;
      y3_[1] = workingDistancePos_Y - ll;
      y3_[2] = workingDistancePos_Y + ll;

      g2.setColor(Color.red);
      g2.fillPolygon(x3_, y3_, 3);

      // Curves, upper-limit line and initial-focus line are clipped to the bar so values outside
      // the range are not drawn over the labels.
      g2.setClip(m_BarRect);
      drawExtras(g2);
      drawUpperLimitLine(g2);
      drawInitialFocusMarkerLine(g2);
      g2.setClip(null);
   }

   @Override
   public void swafChanged(SwafEvent event)
   {
      // Only changes to the current protocol trigger a repaint.
      if (event.isFromCurrentProtocol())
      {
         repaint();
      }
   }

   @Override
   public void ScannerStatusChanged(ICScannerEvent event)
   {
   }

   /**
    * Channel, protocol and device changes all discard the figure-of-merit curves, because they no
    * longer describe the current setup.
    */
   @Override
   public void channelModified(ChannelModifiedEvent event)
   {
      refresh(true);
   }

   @Override
   public void currentChannelChange(CurrentChannelEvent event 
           )
   {
      refresh(true);
   }

   @Override
   public void deviceChanged(DeviceEvent event)
   {
      refresh(true);
   }

/**
 * Sample text used only to size the current-Z hit rectangle; a subclass can override it.
 */
protected String getLabel()
{
   return "0000.0";
}
@Override
public void protocolChange(CurrentProtocolEvent event)
{
   refresh(true);
}

   @Override
   public void objectiveChange(ObjectiveEvent event)
   {
      // Only a new objective resets the bounds, looked up by the lens id carried in the event, and
      // then discards the curves.
      if (event.getReason() == ObjectiveEvent.Reason.NEW_OBJECTIVE)
      {
         ICLen len = ICScanner.getSharedInstance().getICLenList().getLensById(event.getObjectiveLensInfo().getId());
         m_LowerZ_cc = ICScanner.getSharedInstance().getSlide().getScanBoundMinZ_cc(len);
         m_UpperZ_cc = ICScanner.getSharedInstance().getSlide().getScanBoundMaxZ_cc(len);
         m_Range = m_UpperZ_cc - m_LowerZ_cc;
         refresh(true);
      }
   }

   @Override
   public void zChange(ZEvent event)
   {
      // Repaints so the bar follows the model Z.
      recalcRange();
      repaint();
   }


   /**
    * Recalculates the current range of z focus.
    *
    */
   public void recalcRange()
   {
   }


   protected void drawPlate(Graphics2D p_Graphics)
   {
      p_Graphics.setStroke(new BasicStroke(2f));
      p_Graphics.drawLine((int) m_Bx - 1, m_BarRect.y - 5, (int) (m_Bx + m_Bwidth + 1), m_BarRect.y - 5);

      for (int i = 0; i <= 8; i++)
      {
         int x_pos = (int) (m_Bx + 5 + (i * ((m_Bwidth - 5) / 8.0)));
         int xb_pos = x_pos - 3;
         int y_pos = m_BarRect.y - 5;

         p_Graphics.drawLine(x_pos, y_pos, xb_pos, y_pos - 5);
      }
   }

   /**
    * Red line at the upper limit without the lens Z shift, so it sits below the red
    * working-distance triangle by that shift. It draws on a copy so the red colour does not reach
    * the caller.
    */
   protected void drawUpperLimitLine(Graphics2D g2)
   {
      int lineY;
      double fl_z;
      fl_z = (_getUpperLimit(false) - m_LowerZ_cc) / m_Range;
      lineY = (int) Math.round(m_By + ((1.0 - fl_z) * m_Bheight));

      g2 = (Graphics2D) g2.create();
      g2.setColor(Color.red);
      g2.drawLine((int) m_Bx,
              lineY,
              (int) (m_Bx + m_Bwidth), lineY);

   }

   /**
    * Dashed line (10 on, 10 off) at the initial focus; the stroke is reset to solid 1 px
    * afterwards for later drawing.
    */
   protected void drawInitialFocusMarkerLine(Graphics2D g2)
   {
      float[] dash1 =
         {
         10f
      };
      g2.setStroke(new BasicStroke(1.0f,
              BasicStroke.CAP_BUTT,
              BasicStroke.JOIN_MITER,
              10.0f, dash1, 0.0f));

      // Find the initial autofocus position
      double fl_z = (initialFocus_cc() - m_LowerZ_cc) / m_Range;
      int lineY = (int) Math.round(m_By + ((1.0 - fl_z) * m_Bheight));
      g2.drawLine((int) m_Bx, lineY, (int) (m_Bx + m_Bwidth), lineY);

      // Reset the line width
      g2.setStroke(new BasicStroke(1f));
   }

   /**
    * Works on a graphics copy. Vertical labels sit at x = 2, centred on the Z height. Horizontal
    * labels, drawn before rotation, use fl_z × m_Bheight as the x position at text-height y.
    */
   protected void drawLabelAtTop(Graphics2D p_Graphics, double p_Z_cc, AttributedString p_Label, Color p_Color)
   {
      double fl_range = m_Range;
      double fl_z = (p_Z_cc - m_LowerZ_cc) / fl_range;
      double pos_Y = (isVertical()) ? (m_By + ((1.0 - fl_z) * m_Bheight)) : (fl_z * m_Bheight);

      p_Graphics = (Graphics2D) p_Graphics.create();
      p_Graphics.setStroke(new BasicStroke(1f));

      p_Graphics.setColor(p_Color);

      Rectangle2D stringSize = p_Graphics.getFontMetrics().getStringBounds(p_Label.toString(), p_Graphics);

      if (isVertical())
      {
         p_Graphics.drawString(p_Label.getIterator(), 2, (int) (pos_Y + (stringSize.getHeight() / 2.0)));
      }
      else
      {
         p_Graphics.drawString(p_Label.getIterator(), (int) (pos_Y), (int) (stringSize.getHeight()));
      }
   }

   /**
    * Data maps Z to a merit value; active curves with two or more points are plotted as 2 px dots.
    * Vertical: x = left + width × value / max, so a value of 50 with max 100 on a 40 px bar lands
    * 20 px in. Otherwise the minimum sits at the right edge and the maximum at 90% of the width
    * leftwards.
    */
   protected void drawExtras(Graphics2D p_Graphics)
   {
      for (FigureOfMerit fom : m_FigureOfMeritManager.getFiguresOfMerit())
      {
         if (fom.isActive())
         {
            p_Graphics.setColor(Color.red);
            p_Graphics.setStroke(new BasicStroke(2f));
            LinkedHashMap<Double, Double> data = fom.getData();
            if (data != null && data.keySet().size() > 1)
            {
               Double min = Collections.min(data.values());
               Double max = Collections.max(data.values());
               double vertPixelsPerUnit = m_Bheight / m_Range;

               if (isVertical())
               {
                  double horizPixelsPerUnit = (double) m_BarRect.width;
                  double zero_X = (double) m_BarRect.x;
                  double zero_Y = (double) m_BarRect.y + m_BarRect.height; // Pick bottom of bar rect
                  for (Map.Entry<Double, Double> curEntry : data.entrySet())
                  {

                     int bottom_X = (int) (zero_X + (horizPixelsPerUnit * curEntry.getValue() / max));
                     int bottom_Y = (int) (zero_Y - ((curEntry.getKey() - m_LowerZ_cc) * vertPixelsPerUnit));

                     p_Graphics.drawLine(bottom_X, bottom_Y, bottom_X, bottom_Y);
                  }
               }
               else
               {
                  double horizPixelsPerUnit = 0.9 * (double) (m_BarRect.width / (max - min));
                  double zero_X = m_BarRect.width + m_BarRect.x; // Pick right hand side of bar rect
                  double zero_Y = (double) m_BarRect.y + m_BarRect.height; // Pick bottom of bar rect

                  for (Map.Entry<Double, Double> curEntry : data.entrySet())
                  {

                     int bottom_X = (int) (zero_X - (horizPixelsPerUnit * (curEntry.getValue() - min)));
                     int bottom_Y = (int) (zero_Y - ((curEntry.getKey() - m_LowerZ_cc) * vertPixelsPerUnit));

                     p_Graphics.drawLine(bottom_X, bottom_Y, bottom_X, bottom_Y);
                  }
               }
            }
         }
      }
   }

   /**
    * Repaints whether or not the curves are cleared.
    */
   public void refresh(boolean p_ClearData)
   {
      if (p_ClearData)
      {
         for (FigureOfMerit item : m_FigureOfMeritManager.getFiguresOfMerit())
         {
            item.clearData();
         }
      }
      repaint();
   }

   /**
    * Lets a subclass veto a drag target; when it returns false, mouseDragged only repaints.
    */
   public boolean isDragged(double p_Z_cc)
   {
      return true;
   }

   /**
    * Worker thread that performs the drag and scan operation.
    *
    */
   class DragWorker
      extends SwingWorker<Void, Void>
   {
      /**
       * The stop flag is set on the event thread by requestStop, and the background loop polls it.
       */
      boolean m_Stop = false;
      FocusFinderZControl m_Control = null;
      protected double m_Z = 0;
      protected double m_LastZ = 0;
      private double m_Offset = 0;

      /**
       * Constructs a new DragWorker instance
       *
       * @param p_ZControl The FocusFinderZControl
       *
       */

      public DragWorker(FocusFinderZControl p_ZControl)
      {
         super();

         // Runs on the event thread inside mousePressed and captures the camera X and Y, so every
         // fast snapshot during this drag uses the press-time position.
         ICCamera ic_cam = ICScanner.getSharedInstance().getCamera();
         m_X_cc = ic_cam.getCameraPositionX_cc();
         m_Y_cc = ic_cam.getCameraPositionY_cc();

         m_Control = p_ZControl;
      }

      /**
       * Requests the worker to stop
       *
       */
      public void requestStop()
      {
         // If the loop or its cleanup is still running, a wait cursor is shown until done() resets
         // it.
         m_Stop = true;
         if (!isDone())
         {
            BoxerAppWindow.getSharedInstance().setCurrentCursor(Cursors.WAIT_CURSOR);
         }
      }

      /**
       * Sets the current z value
       *
       */
      public void setZ(double p_Z_cc)
      {
         // Called from mouseDragged; the background loop picks the new target up on its next poll.
         m_Z = p_Z_cc;
      }

      /**
       * Runs on a background thread
       *
       */
      @Override
      protected Void doInBackground()
         throws Exception
      {
         // startFocusFinder takes the shared lock; mousePressed spins until that lock is held.
         Thread.currentThread().setName("DragWorkerBThread");
         startFocusFinder();

         try
         {
            // While registered, every finished snapshot recomputes the figures of merit.
            ScanManager.getSharedInstance().addImageAcquirationEventListener(FocusFinderZControl.this);

            boolean result = true;
            int nClicks = 0;
            // mousePressed set the target to the current Z, so this call usually only repaints,
            // unless clipping moves the value.
            m_Control.moveZ(m_Z, nClicks, false);
            m_LastZ = m_Z;

            boolean fast = false;

            ScanResponseManager.getInstance(3);
            Thread.currentThread().setName("Snapshot Retake");
            ScanManager.getSharedInstance().setHighPerformanceThreading(true);
            // moveZ always returns true here, so only requestStop ends the loop. The first changed
            // target takes a full snapshot and later ones take fast snapshots. The 10 ms sleep
            // avoids busy spinning while the mouse is still.
            while (!m_Stop && result)
            {
               if (m_Z != m_LastZ)
               {
                  result = m_Control.moveZ(m_Z, (int) Math.signum(m_Z - m_LastZ), fast);
                  fast = true;
                  m_LastZ = m_Z;
               }
               else
               {
                  Thread.sleep(10);
               }
            }
         }
         catch (Throwable t)
         {
            t.printStackTrace();
         }
         finally
         {
            // Waits until no scan responses are outstanding before detaching the listener and
            // restoring settings, so these steps follow any pending snapshot.
            while (!isReady())
            {
               Thread.sleep(10);
            }
            ScanManager.getSharedInstance().removeImageAcquirationEventListener(m_Control);
            // Pairs with the getInstance(3) call made before the loop.
            ScanResponseManager.getInstance(0);
            ScanManager.getSharedInstance().setHighPerformanceThreading(false);

            // Restore the binning
            AcquisitionProtocol p = ProtocolConfig.getCurrentProtocol();
            int binning = p.getCamera().getBinning();
            Debug.debug("Reset binning to " + binning);
            ChangeBinningAction.exec(binning);
            ChangeCameraRoiAction.exec(p.getCamera().getRoiValue());
            if (NonProtocolModel.getInstance().getCurrentWavelength() != null)
            {
               ICScanner.getSharedInstance().setExposureTime_sec(NonProtocolModel.getInstance().getCurrentWavelength().getExposure_sec());
            }
            stopFocusFinder();
         }
         return null;
      }

      @Override
      public void done()
      {
         // Runs on the event thread after the background work and clears any wait cursor set by
         // requestStop.
         BoxerAppWindow.getSharedInstance().resetCurrentCursor(true);
      }
   }

   /**
    * Object that performs a click operation.
    *
    */
   class WheelWorker
      extends SwingWorker<Void, Void>
   {
      /**
       * One click batch per worker. Ctrl or Shift selects FINE and anything else NORMAL; this
       * worker never chooses SUPERFINE.
       */
      protected FocusFinderZControl m_Control = null;
      protected int m_Clicks = 0;
      private Fineness m_Fineness;

      public WheelWorker(FocusFinderZControl p_Control, int p_Clicks, boolean p_IsControlDown, boolean p_IsShiftDown)
      {
         super();
         m_Control = p_Control;
         m_Clicks = p_Clicks;
         m_Fineness = Fineness.NORMAL;
         if (p_IsControlDown || p_IsShiftDown)
         {
            m_Fineness = Fineness.FINE;
         }
      }

      @Override
      protected Void doInBackground()
         throws Exception
      {
         Thread.currentThread().setName("WheelWorkerBThread");

         // Same lock and cleanup as the drag worker, but without the response-manager and
         // threading-mode changes.
         startFocusFinder();

         try
         {
            ScanManager.getSharedInstance().addImageAcquirationEventListener(m_Control);
            if (NonProtocolModel.getInstance().getCurrentWavelength() != null)
            {
               m_Control.moveZ(m_Clicks, false, m_Fineness);
            }
         }
         finally
         {
            while (!isReady())
            {
               Thread.sleep(10);
            }

            ScanManager.getSharedInstance().removeImageAcquirationEventListener(m_Control);
            // Restore the binning
            AcquisitionProtocol p = ProtocolConfig.getCurrentProtocol();
            int binning = p.getCamera().getBinning();
            Debug.debug("Reset binning to " + binning);
            ChangeBinningAction.exec(binning);
            ChangeCameraRoiAction.exec(p.getCamera().getRoiValue());
            if (NonProtocolModel.getInstance().getCurrentWavelength() != null)
            {
               ICScanner.getSharedInstance().setExposureTime_sec(NonProtocolModel.getInstance().getCurrentWavelength().getExposure_sec());
            }
            stopFocusFinder();
         }
         return null;
      }
   }

   // MouseMotionListener methods

   @Override
   public void mouseDragged(MouseEvent e)
   {
      // Mouse position maps to Z as upper − (range / m_Bheight) × (pos − m_By). With bounds 0 to
      // 2000, a 260 px bar, m_By 10 and y 140, that gives 2000 − 7.69 × 130 ≈ 1000. The grab
      // offset is then subtracted.
      if (!m_IsEnabled)
      {
         return;
      }
      if (NonProtocolModel.getInstance().getCurrentWavelength() == null)
      {
         return;
      }
      if (m_Dragging)
      {
         double fl_pixelrange = m_Range / m_Bheight; // um per Y pixel
         double ipos_Y = isVertical() ? (e.getY()) : m_By + m_Bheight - e.getX();
         double newz = m_UpperZ_cc - (fl_pixelrange * (ipos_Y - m_By));
         newz -= m_Offset;

         // Clip the dragging to maxz and minz of the current slide type.
         // Do not yet clip to minz/maxz of the current lens as that would
         // require a slide move.
         if (newz > m_UpperZ_cc)
         {
            newz = m_UpperZ_cc;
         }
         if (newz < m_LowerZ_cc)
         {
            newz = m_LowerZ_cc;
         }
         if (isDragged(newz))
         {
            m_DragWorker.setZ(newz);
            m_LastZ = newz;
            repaint();
         }
         else
         {
            repaint();
         }
      }
   }

   @Override
   public void mouseMoved(MouseEvent e)
   {
   }

   // MouseListener methods

   @Override
   public void mouseClicked(MouseEvent e)
   {
   }

   @Override
   public void mousePressed(MouseEvent mouseEvent)
   {
      if (NonProtocolModel.getInstance().getCurrentWavelength() == null)
      {
         return;
      }
      if (mouseEvent.getButton() != MouseEvent.BUTTON1)
      {
         return;
      }
      if (!m_IsEnabled)
      {
         return;
      }
      double fl_pixelrange = 0;

      Point pt = mouseEvent.getPoint();
      // In horizontal mode the point is swapped into the bar's frame before the hit tests.
      if (!isVertical())
      {
         pt = new Point(pt.y, (int) (m_By + m_Bheight - pt.x));
      }
      // The current-Z label is tested before the band, so a press on the label saves Z and never
      // starts a drag.
      if (m_CurrentZRect.contains(pt))
      {
         firePropertyChange(NEW_SAVED_Z_PROPERTY_STR, null, currentZ_cc());
      }
      else if (m_SelectBarRect.contains(pt))
      {
         fl_pixelrange = m_Range / m_Bheight;
         double ipos_Y = isVertical() ? mouseEvent.getY() : m_By + m_Bheight - mouseEvent.getX();

         double newz = m_UpperZ_cc - (fl_pixelrange * (ipos_Y - m_By));
         // Clip the dragging to maxz and minz of the current slide type.
         // Do not yet clip to minz/maxz of the current lens as that requires a move.
         if (newz > m_UpperZ_cc)
         {
            newz = m_UpperZ_cc;
         }
         if (newz < m_LowerZ_cc)
         {
            newz = m_LowerZ_cc;
         }

         // The drag begins at the real Z and remembers the grab offset. Grabbing at 1038 while at
         // 1000 gives an offset of 38, so moving the mouse to 1100 later targets 1062.
         double zChange = currentZ_cc();
         m_Dragging = true;

         // Place the motion on a background thread
         m_DragWorker = new DragWorker(this);
         m_DragWorker.setZ(zChange);
         m_Offset = newz - zChange;

         m_LastZ = currentZ_cc();
         // Spins on the event thread until the worker holds the lock, so wheel events that follow
         // are counted as skipped clicks instead of starting a second worker.
         m_DragWorker.execute();
         while (!ConcurrencyManager.s_FocusFinderLock.isLocked())
         {
            Thread.yield();
         }
      }
   }

   @Override
   public void mouseReleased(MouseEvent mouseEvent)
   {
      if (NonProtocolModel.getInstance().getCurrentWavelength() == null)
      {
         return;
      }
      if (mouseEvent.getButton() != MouseEvent.BUTTON1)
      {
         return;
      }
      if (!m_IsEnabled)
      {
         return;
      }
      // Only signals the worker; its finally block does the restoring and unlocking.
      m_Dragging = false;
      if (m_DragWorker != null)
      {
         m_DragWorker.requestStop();
      }

   }

   @Override
   public void mouseEntered(MouseEvent e)
   {
   }

   @Override
   public void mouseExited(MouseEvent e)
   {
   }

   //
   // ComponentListener methods
   //

   @Override
   public void componentResized(ComponentEvent e)
   {
      // Repaint is enough because paintComponent recomputes the geometry.
      repaint();
   }

   @Override
   public void componentMoved(ComponentEvent e)
   {
   }

   @Override
   public void componentShown(ComponentEvent e)
   {
   }

   @Override
   public void componentHidden(ComponentEvent e)
   {
   }

   //
   // MouseWheelListener methods
   //

   @Override
   public void mouseWheelMoved(MouseWheelEvent mouseWheelEvent)
   {
      if (NonProtocolModel.getInstance().getCurrentWavelength() == null)
      {
         return;
      }
      if (!m_IsEnabled)
      {
         return;
      }

      // Implement click queuing
      int nClicks = mouseWheelEvent.getWheelRotation();

      // When idle, opposite-sign backlog is discarded. Skipped +2 with a new +1 gives −1 − 2 = −3
      // clicks; skipped +2 with a new −1 gives a product below zero, the backlog resets, and the
      // move is +1.
      if (!ConcurrencyManager.s_FocusFinderLock.isLocked())
      {
         // If the number of clicks is in the opposite direction, throw away
         // skipped clicks which would negate moving.
         if (nClicks * m_SkippedClicks < 0)
         {
            // Ignore any skipped clicks while the thread was busy.
            m_SkippedClicks = 0;
         }

         m_WheelWorker = new WheelWorker(this, -nClicks - m_SkippedClicks, mouseWheelEvent.isControlDown(), mouseWheelEvent.isShiftDown());
         m_WheelWorker.execute();
         // Waits until the worker holds the lock so that events arriving during the move go to the
         // skipped count.
         while (!ConcurrencyManager.s_FocusFinderLock.isLocked())
         {
            Thread.yield();
         }
         m_SkippedClicks = 0;
      }
      else
      {
         // Remember the clicks received while the worker is busy
         m_SkippedClicks += nClicks;
      }
   }


   /**
    * Returns 0.0 when there is no current protocol.
    */
   public static double initialFocus_cc()
   {
      AcquisitionProtocol ap = ProtocolConfig.getCurrentProtocol();
      return (ap == null) ? 0.0 : ap.getSoftwareAutofocus().getInitFocus_cc();
   }

   public static boolean isRunning()
   {
      return s_IsRunning;
   }


   /**
    * Returns the current z coordinate.
    *
    * @return double The current z coordinate (micrometers)
    *
    */

   public static double currentZ_cc()
   {
      return NonProtocolModel.getInstance().getZPosition_cc();
   }

   /**
    * Returns true if the scanner is ready to accept a new instruction
    *
    * @return boolean True if the scanner is ready to accept a new instruction
    *
    */
   public static boolean isReady()
   {
      // Ready means the response manager has no outstanding entries.
      return ScanResponseManager.getInstance().count() == 0;
   }

   /**
    * Will block until the ic scanner is ready for a new instruction
    */
   public static void waitForReady()
   {
      // Polls every 10 ms; an interrupt is ignored and polling continues.
      while (ScanResponseManager.getInstance().count() > 0)
      {
         try
         {
            Thread.sleep(10);
         }
         catch (InterruptedException e)
         {
         }
      }
   }

   @Override
   public void imageAcquirationStatusChanged(ImageAcquirationEvent p_ImageAcquirationEvent)
   {
      // Acts only while visible, and only for scan type 1 snapshot-finished or lock-release
      // events. It recomputes every figure of merit from the scanner's latest image and then
      // announces both the new curves and the new image.
      if (isVisible())
      {
         if ((p_ImageAcquirationEvent.getEventID() == ImageAcquirationEvent.EID_SNAP_SHOT_FINISHED) ||
                 (p_ImageAcquirationEvent.getEventID() == ImageAcquirationEvent.EID_LOCK_RELEASE))
         {

            if (p_ImageAcquirationEvent.getScanType() == 1)
            {
               ScannerImage img = ScanManager.getSharedInstance().getScannerImage();
               m_FigureOfMeritManager.calculateAll(img);

               firePropertyChange(NEW_FOM_PROPERTY_STR, null, true);
               firePropertyChange(NEW_IMAGE_PROPERTY_STR, null, true);
            }
         }
      }
   }

   public void startFocusFinder()
   {
      // Takes the shared lock first, so the preview save below and the restore in stopFocusFinder
      // happen inside one locked run; the ROI overlay uses the protocol camera's adjusted rows and
      // columns.
      ConcurrencyManager.s_FocusFinderLock.lock(getClass().getSimpleName() + ".startFocusFinder");
      s_IsRunning=true;
      m_SavedPreviewInfo = PlateViewerManager.getSharedInstance().getPreviewChannel();
      Camera camera = ProtocolConfig.getCurrentProtocol().getCamera();

      int cell_rows = camera.getAdjustedRows();
      int cell_cols = camera.getAdjustedCols();

      int rows_i = Math.round(cell_rows);
      int cols_i = Math.round(cell_cols);

      CameraRoiSettings cameraSettings = new CameraRoiSettings(rows_i, cols_i);

      BoxerAppWindow.getProtocolByChannelRenderer().displayFocusFinderROIOverlay(true, cameraSettings);
   }

   public void stopFocusFinder()
   {
      // Hides the overlay, restores the saved preview channel and refreshes the plate image before
      // releasing the lock and clearing the running flag.
      BoxerAppWindow.getProtocolByChannelRenderer().displayFocusFinderROIOverlay(false, null);

      PlateViewerManager.getSharedInstance().setPreviewChannel(m_SavedPreviewInfo);
      BoxerAppWindow.getPlateViewerUI().getPlateViewerPanel().refreshImage(true);

      ConcurrencyManager.s_FocusFinderLock.unlock(getClass().getSimpleName() + ".stopFocusFinder");
      s_IsRunning=false;
      // Called from worker threads, so the viewer refresh is queued onto the Swing event thread.
      SwingUtilities.invokeLater(new Runnable()
            {
               @Override
               public void run()
               {
                  BoxerAppWindow.getProtocolByChannelRenderer().getViewerPanel().refresh(true);
               }
            });
   }
}
