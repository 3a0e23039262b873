/*
 * Builds the Swing focus-finding panel: a Z diagram control, a toolbar with exposure and binning
 * settings, save-to-protocol and autofocus buttons, a marker label, and coarse/fine Z arrow
 * buttons. Pressing an arrow starts a SwingWorker that steps the objective Z through
 * FocusFinderZControl.moveZ until the button is released, then restores the protocol's binning,
 * ROI and exposure. The panel subscribes to EventNotifier topics and property changes from the Z
 * control, and responds by refreshing the Zo label, the exposure minimum or the diagram. The inner
 * classes share the outer fields m_ZControl, m_ButtonControls and m_Orientation, so the
 * constructor must set the orientation and build the button panel before the toolbar, which in
 * horizontal layout takes the arrow buttons from m_ButtonControls.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.focusfinder.FigureOfMerit;
import com.api.applications.boxer.data.focusfinder.FigureOfMeritManager;
import com.api.applications.boxer.data.focusfinder.MaxIntenFigureOfMerit;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.ChannelModifiedEvent;
import com.api.applications.boxer.events.CurrentChannelEvent;
import com.api.applications.boxer.events.CurrentProtocolEvent;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ObjectiveEvent;
import com.api.applications.boxer.events.SwafEvent;
import com.api.applications.boxer.listeners.ChannelModifiedListener;
import com.api.applications.boxer.listeners.CurrentChannelListener;
import com.api.applications.boxer.listeners.CurrentProtocolListener;
import com.api.applications.boxer.listeners.ObjectiveListener;
import com.api.applications.boxer.listeners.SwafListener;
import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.applications.boxer.ui.actions.ChangeBinningAction;
import com.api.applications.boxer.ui.actions.ChangeCameraRoiAction;
import com.api.applications.boxer.ui.components.userdefined.ActionButton;
import com.api.applications.boxer.ui.components.userdefined.BinningSpinner;
import com.api.applications.boxer.ui.components.userdefined.DropDownButton;
import com.api.applications.boxer.ui.components.userdefined.ExposureSpinner;
import com.api.applications.boxer.ui.components.userdefined.FocusFinderZControl;
import com.api.applications.boxer.ui.components.userdefined.SoftwareAutoFocusButton;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIActionButton;
import com.api.applications.boxer.ui.panels.utils.WrappingToolBarLayout;
import com.api.framework.util.Cursors;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.icsconnector.managers.ScanResponseManager;
import com.api.iwl.util.GuiUtil;
import com.api.ui.UIUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Registered as a property listener on the Z control and on five notifier topics in the
 * constructor; the listener callbacks below route those changes to repaints and refreshes.
 */
public class FocusFinderPanel extends JPanel implements PropertyChangeListener, SwafListener,
																															 CurrentChannelListener, ChannelModifiedListener, ObjectiveListener,
																															 CurrentProtocolListener {
	
	/**
	 * Shared by the toolbar's change listener, the Zo label handler and every ArrowWorker, which
	 * all act on this one instance.
	 */
	private  FocusFinderZControl                          m_ZControl;
	/**
	 * Passed to the Z control as its imaging settings source, so the diagram reads exposure and
	 * binning from the toolbar spinners.
	 */
	private  FocusFinderToolBar                           m_ToolBar;
	/**
	 * Clickable HTML label showing the protocol Zo; a left click moves Z there.
	 */
	private  JLabel                                       m_P0Label;
	/**
	 * Holds the figures of merit that the Z control draws; the constructor adds one
	 * maximum-intensity figure, already active.
	 */
	private  FigureOfMeritManager                         m_FigureOfMeritManager;
	/**
	 * Owns the four arrow buttons; in horizontal orientation the toolbar places those buttons and
	 * this panel itself is not added to the layout.
	 */
	private  ButtonPanel                                  m_ButtonControls;
	private  FocusFinderZControl.Orientation              m_Orientation;
	/**
	 * propertyChange compares the event name with these string values, not with the constant
	 * names, so an emitter must send exactly these strings.
	 */
	private static final String                           FIGURE_OF_MERIT_ACTIVE_PROPERTY_STR	 = "FIGURE_OF_MERIT_PROPERTY_STR";
	private static final String                           CLEAR_FIGURE_OF_MERIT_PROPERTY_STR	 = "CLEAR_FIGURE_OF_MERIT_PROPERTY_STR";
	
	public FocusFinderPanel(BoxerAppWindow parent, FocusFinderZControl.Orientation orientation) {		
		setLayout(new BorderLayout());
		// Has to come before the ButtonPanel is built, because that constructor calls isVertical()
		// to choose icons and axes.
		m_Orientation = orientation;
		m_ButtonControls = new ButtonPanel();
		// Built after m_ButtonControls because in horizontal orientation the toolbar constructor
		// adds m_ButtonControls' buttons, which would throw NullPointerException if the panel did
		// not exist yet.
		m_ToolBar = new FocusFinderToolBar();
		m_FigureOfMeritManager = new FigureOfMeritManager();

		// A single figure of merit is registered and switched on, so the diagram has a measure to
		// plot from the start.
		FigureOfMerit figureOfMerit = new MaxIntenFigureOfMerit();
		figureOfMerit.setActive(true);
		m_FigureOfMeritManager.add(figureOfMerit);

		// The toolbar is passed in as the ImagingSettingsSource so spinner values reach the Z
		// control without further wiring.
		m_ZControl = new FocusFinderZControl(m_ToolBar, m_FigureOfMeritManager, orientation);
		m_P0Label = new JLabel("", JLabel.CENTER);
		m_P0Label.setToolTipText("Protocol initial focus value (Zo) in microns. Press the underlined value to move to focus. If not set, the value is zero.");
		
		setBorder(new TitledBorder("Focus Finder"));

		JPanel controlsPanel = new JPanel();
		controlsPanel.setLayout(new BorderLayout());
		// Vertical: arrow buttons sit above the Zo label in a controls panel north of the Z
		// control. Horizontal: the label goes to the panel's south edge and the arrows go into the
		// toolbar.
		if(isVertical()) {
			controlsPanel.add(m_ButtonControls, BorderLayout.CENTER);
			controlsPanel.add(m_P0Label, BorderLayout.SOUTH);
		}

		JPanel zPanel = new JPanel();
		zPanel.setLayout(new BorderLayout());
		
		zPanel.add(m_ZControl, BorderLayout.CENTER);
		if(isVertical()) {
			zPanel.add(controlsPanel, BorderLayout.NORTH);
		}

		add(zPanel, BorderLayout.CENTER);
		if(!isVertical()) {
			add(m_P0Label, BorderLayout.SOUTH);
		}
		add(m_ToolBar, BorderLayout.NORTH);
	
		m_P0Label.addMouseListener(new MouseAdapter() {
					
					@Override
					public void mousePressed(MouseEvent e) {
						// Only a left click acts; the wait cursor stays up while setZPosition_cc
						// runs on the event thread and is reset afterward.
						if(e.getButton() == MouseEvent.BUTTON1) {
							BoxerAppWindow.getSharedInstance().setCurrentCursor(Cursors.WAIT_CURSOR);
							NonProtocolModel.getInstance().setZPosition_cc(FocusFinderZControl.initialFocus_cc());
							BoxerAppWindow.getSharedInstance().resetCurrentCursor(true);
						}
					}
				});

		// Figure-of-merit activation, clear and new-figure events from the Z control arrive in
		// propertyChange.
		m_ZControl.addPropertyChangeListener(this);
		// Subscribes this panel to the swaf, current channel, channel modified, objective lens and
		// current protocol topics.
		EventNotifier.addPropertyListener("protocol.swaf", this);
		EventNotifier.addPropertyListener("channelmodel.channel", this);
		EventNotifier.addPropertyListener("protocol.channels.channel_modified", this);
		EventNotifier.addPropertyListener("protocol.objectiveLensInfo", this);
		EventNotifier.addPropertyListener("protocol.protocol", this);
  
		// Fills the label at once so it does not stay empty until the first event arrives.
		updateP0Label();

	}
	
	public void propertyChange(PropertyChangeEvent e) {
		
		// For this event the old value carries the FigureOfMerit and the new value a Boolean flag;
		// any other types would fail the casts with ClassCastException. The repaint shows the
		// changed set of active figures.
		if(e.getPropertyName().equals(FIGURE_OF_MERIT_ACTIVE_PROPERTY_STR)) {
			((FigureOfMerit)e.getOldValue()).setActive(((Boolean)e.getNewValue()).booleanValue());
			m_ZControl.repaint();
		}
		else if(e.getPropertyName().equals(CLEAR_FIGURE_OF_MERIT_PROPERTY_STR)) {
			((FigureOfMerit)e.getOldValue()).clearData();
			m_ZControl.repaint();
		}
		else if(e.getPropertyName().equals("NEW_FOM_PROPERTY_STR")) {
			m_ZControl.repaint();
		}
	
	}

	@Override
	public void swafChanged(SwafEvent evt) {
		// Swaf changes from a protocol other than the current one leave the Zo label as it is.
		if(evt.isFromCurrentProtocol()){
			updateP0Label();
		}
	}

	/**
	 * Channel, protocol and objective changes all go through the same refresh, which updates the
	 * label and the exposure minimum.
	 */
	@Override
	public void channelModified(ChannelModifiedEvent evt) {
		refresh(true);
  }

	@Override
	public void currentChannelChange(CurrentChannelEvent evt) {
		refresh(true);
	}

	@Override
	public void protocolChange(CurrentProtocolEvent evt) {
		refresh(true);
	}

	@Override
	public void objectiveChange(ObjectiveEvent evt) {
		refresh(true);
	}
	
	/**
	 * Arrow buttons, Z control and toolbar are switched together so no Z move can start while the
	 * scanner is busy.
	 */
	public void setScannerAvailable() {
		m_ButtonControls.setEnabled(true);
		m_ZControl.setEnabled(true);
		m_ToolBar.setEnabled(true);
	}

	public void setScannerBusy() {
		m_ButtonControls.setEnabled(false);
		m_ZControl.setEnabled(false);
		m_ToolBar.setEnabled(false);
	}
  
  /**
   * Updates the Zo label, re-applies the minimum exposure for the current wavelength and repaints
   * the toolbar so the marker label redraws its values.
   */
  public void refresh(boolean resetZRange) {
	  updateP0Label();
	  m_ToolBar.refresh();
	  m_ToolBar.repaint();
  }
  
	/**
	 * %.0f rounds to whole microns, e.g. 1234.6 gives "1235"; the blue underline marks the value
	 * as the click target for moving to focus.
	 */
	public void updateP0Label() {
		String labelText = String.format(
    		"<HTML><I>Protocol Z<sub>o</sub></I>: <span style=\"text-decoration:underline; color:blue\">%.0f</span>",
    		FocusFinderZControl.initialFocus_cc() );
		m_P0Label.setText(labelText);
	}

	public boolean isVertical() { return m_Orientation == FocusFinderZControl.Orientation.VERTICAL; }

	/**
	 * Toolbar label drawing three rows, each a coloured triangle, a caption and a micron value;
	 * its preferred size follows the measured text, so each paint can change its width.
	 */
	private class MarkerLabel extends JLabel {

		/**
		 * Defaults that getPreferredSize uses before the first paint has measured the captions.
		 */
		private double m_Width = 200;
		private double m_Height = 24;
		private String m_Text1 = " Bottom Height   ";
		private String m_Text2 = " Nominal Focus   ";
		private String m_Text3 = " Working Distance";

		/**
		 * Empty until a paint finds a current protocol with a device; after that they keep the
		 * last computed values even if the protocol later goes away.
		 */
		private String m_ZPos1 = "";
		private String m_ZPos2 = "";
		private String m_ZPos3 = "";
		
		private double m_TextWidth1;
		private double m_TextHeight1;
		private double m_TextWidth2;
		private double m_TextHeight2;
		private double m_TextWidth3;
		private double m_TextHeight3;
				
		public MarkerLabel() {
			
		}
		
		protected void paintComponent(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;

			Font font = new Font("Lucida Sans", Font.PLAIN, 10);
			
			m_Text1 = " Bottom Height   ";
			m_Text2 = " Nominal Focus   ";
			m_Text3 = " Working Distance";
			
			
			// All three values need a protocol and a device; without them the captions are still
			// drawn next to whatever values were last set.
			final AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
			if(protocol != null && protocol.getDevice() != null) {
				// all numbers are in microns.
				double v1 = protocol.getDevice().getBottomHeight_mm()*1000;
				double v2 = protocol.getDevice().calculateNominalFocus_um();
				// Starts from the bottom height in microns, adds a fixed offset and the current
				// lens working distance, e.g. 1500 plus the offset plus 2000 for a 2000 µm working
				// distance.
				double v3 = v1 + 112.21122112211222 + ScanManager.getSharedInstance().getCurrentLens().getWorkingDistance_um();
				m_ZPos1 = String.format("%.0f", v1);
				m_ZPos2 = String.format("%.0f", v2);
				m_ZPos3= String.format("%.0f", v3);
			}

			g2d.setFont(font);
			final int index = 3;
			
			TextLayout l1 = new TextLayout(m_Text1, g2d.getFont(), g2d.getFontRenderContext());
			m_TextWidth1 = l1.getBounds().getWidth();
			m_TextHeight1 = l1.getBounds().getHeight();

			TextLayout l2 = new TextLayout(m_Text2, g2d.getFont(), g2d.getFontRenderContext());
			m_TextWidth2 = l2.getBounds().getWidth();
			m_TextHeight2 = l2.getBounds().getHeight();
			
			TextLayout l3 = new TextLayout(m_Text3, g2d.getFont(), g2d.getFontRenderContext());
			m_TextWidth3 = l3.getBounds().getWidth();
			m_TextHeight3 = l3.getBounds().getHeight();

			// Width is the widest caption plus 120 pixels, leaving room for the triangle and the
			// value column.
			m_Width = Math.max(m_TextWidth1, m_TextWidth2);
			m_Width = Math.max(m_Width, m_TextWidth3);
			m_Width += 120;			

			// Asks for a new layout so the toolbar picks up the preferred size just computed.
			this.revalidate();
			
			
			// Right-aligns the block: with a component width of 400 and m_Width of 220, x1 is 180,
			// the caption starts at 188 and the value at 278.
			int x1 = (int)(getWidth() - m_Width);
			int x2 = x1 + index + 5;
			int x3 = x2 + 90;

			// y is bottom of text.
			int y1 = (int)(3 + m_TextHeight3);
			int textY1 = Math.round(y1 - index + 4);
			int yArrowPoly[] = { y1, y1 - 2*index, y1 - 2*index };
			int xArrowPoly1[] = { x1, x1 - index, x1 + index };
			g2d.setColor(Color.blue);
			g2d.fillPolygon(xArrowPoly1, yArrowPoly, xArrowPoly1.length);
			
			
			g2d.setColor(Color.black);
			g2d.drawString(m_Text1, x2, textY1);
			g2d.drawString(m_ZPos1, x3, textY1);

			
			// Each row sits one text height plus 4 pixels below the previous one; the third
			// caption's height serves as the row height for all rows.
			int y2 = (int)(y1 + (m_TextHeight3 + 4));
			int textY2 = Math.round(y2 - index + 4);
			int yArrowPoly2[] = { y2, y2 - 2*index, y2 - 2*index };
			int xArrowPoly2[] = { x1, x1 - index, x1 + index };
			g2d.setColor(Color.green.darker().darker());
			g2d.fillPolygon(xArrowPoly2, yArrowPoly2, xArrowPoly2.length);
			
			g2d.setColor(Color.black);
			g2d.setFont(font);
			g2d.drawString(m_Text2, x2, textY2);
			g2d.drawString(m_ZPos2, x3, textY2);

			
			int y3 = (int)(y2 + (m_TextHeight3 + 4));
			int textY3 = Math.round(y3 - index + 4);
			int yArrowPoly3[] = { y3, y3 - 2*index, y3 - 2*index };
			int xArrowPoly3[] = { x1, x1 - index, x1 + index };
			g2d.setColor(Color.red);
			g2d.fillPolygon(xArrowPoly3, yArrowPoly3, xArrowPoly3.length);

			g2d.setColor(Color.black);
			g2d.setFont(font);
			g2d.drawString(m_Text3, x2, textY3);
			g2d.drawString(m_ZPos3, x3, textY3);


		}

		/**
		 * Height is at least 24 and otherwise three rows of text height plus 4, e.g. a text height
		 * of 8 gives 36; width adds 50 to the measured block.
		 */
		public Dimension getPreferredSize() {

			int height = (int)Math.max(m_Height, 3 * (m_TextHeight3+4));
			Dimension dim = new Dimension(50 + (int)m_Width, height);
			return dim;
		}

	}

	/**
	 * Supplies exposure and binning to the Z control and listens to both spinners so a settings
	 * change refreshes the diagram at once.
	 */
	class FocusFinderToolBar extends JToolBar implements FocusFinderZControl.ImagingSettingsSource, ChangeListener {
		private DropDownButton                                m_OptionsButton;
		private JPanel                                        m_FocusOptionsPanel;
		private ExposureSpinner                               m_ExposureSpinner;
		private ActionButton                                  m_SaveProtocolButton;
		private SoftwareAutoFocusButton                       m_SoftwareAutoFocusButton;
		private BinningSpinner                                m_BinningSpinner;
		private JLabel                                        m_MarkerField;

		public FocusFinderToolBar() {
			setFloatable(false);
			setRollover(true);
			setBorder(GuiUtil.emptyBorder);

			setLayout(new WrappingToolBarLayout());

			
			// The Settings button gets a fixed 80-pixel width at the default button height, so the
			// wrapping layout cannot stretch or shrink it.
			Dimension size = new Dimension(80, UIUtility.getDefaultButtonHeight());
			
			m_OptionsButton = new com.api.applications.boxer.ui.components.userdefined.DropDownButton("Settings");
			m_OptionsButton.setToolTipText("Set Focus Finder Options (like camera binning and exposure time)");
			m_OptionsButton.setSize(size);
			m_OptionsButton.setPreferredSize(size);
			m_OptionsButton.setMinimumSize(size);
			m_OptionsButton.setMaximumSize(size);

			// Opens the drop-down directly below the button, offset by the button height.
			m_OptionsButton.setDropDownLocation(new Point(0, Double.valueOf(size.getHeight()).intValue()));
			m_OptionsButton.setMargin(new Insets(0, 6, 0, 6));
			m_OptionsButton.setTriangleSize(5);

			JLabel exposureLabel = new JLabel("Exposure:", JLabel.RIGHT);
			String exposureToolTip = "Exposure time (in seconds) used when imaging with the Focus Finder.";
			exposureLabel.setToolTipText(exposureToolTip);
			
			BoxerApplicationConfigInfo info = BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo();

			m_ExposureSpinner = new ExposureSpinner(true);
			// Starts at the configured minimum exposure, but never below 0.005 s.
			m_ExposureSpinner.setValue(Math.max(0.005, info.getMinExposureTime_secs()));
			m_ExposureSpinner.setToolTipText(exposureToolTip);
			m_ExposureSpinner.addChangeListener(this);

			addSeparator(new Dimension(15, getHeight()));
			JLabel binningLabel = new JLabel("Binning:", JLabel.RIGHT);

			String binningToolTip = "Binning used when imaging with the Focus Finder. Enables short exposure times and rapid acquisition.";
			binningLabel.setToolTipText(binningToolTip);
			m_BinningSpinner = new BinningSpinner(true);

			// Default binning is 4, lowered to the camera's maximum X binning, e.g. a camera
			// limited to 2 gets 2.
			int binningValue = 4;
			if(binningValue > ICScanner.getSharedInstance().getCamera().getMaxBinningX())
				binningValue = ICScanner.getSharedInstance().getCamera().getMaxBinningX();
			m_BinningSpinner.setBinningValue(binningValue);
			
			m_BinningSpinner.setToolTipText(binningToolTip);
			m_BinningSpinner.addChangeListener(this);

			JLabel imageSize = new JLabel("Image Size: ");
			String imageSizeToolTip = "Focus Finder always uses full size images. A red, dashed boundary will be displayed if "
					+ "the acquisition protocol is configured to use a smaller image size.";
			imageSize.setToolTipText(imageSizeToolTip);
			
			JLabel imageSizeFull = new JLabel("Full");
			imageSizeFull.setToolTipText(imageSizeToolTip);
			
			m_FocusOptionsPanel = new JPanel();
			m_FocusOptionsPanel.setBorder(BorderFactory.createTitledBorder("Focus Finder Settings"));

			m_FocusOptionsPanel.setLayout(new GridLayout(0, 2));
			m_FocusOptionsPanel.add(exposureLabel);
			m_FocusOptionsPanel.add(m_ExposureSpinner);
			m_FocusOptionsPanel.add(binningLabel);
			m_FocusOptionsPanel.add(m_BinningSpinner);
			m_FocusOptionsPanel.add(imageSize);
			m_FocusOptionsPanel.add(imageSizeFull);
			// The settings grid appears only inside the Settings drop-down menu, not on the
			// toolbar itself.
			m_OptionsButton.getMenu().add(m_FocusOptionsPanel);
			
			ImageIcon icon = SimpleImageIcon.loadImageIcon("/images/save_to_protocol20.png");
			m_SaveProtocolButton = new IUIActionButton(icon);
			m_SaveProtocolButton.setToolTipText("<HTML>Save the current Z position to the protocol <I>Z<sub>0</sub></I>.");
			// Stores the camera's current Z as the protocol's software-autofocus initial focus;
			// nothing happens when no protocol is current.
			m_SaveProtocolButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					double z = ICScanner.getSharedInstance().getCamera().getCameraPositionZ_cc();
					AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
					if(protocol != null) {
						protocol.getSoftwareAutofocus().setInitFocus_cc(z);
					}
				}
			});
			m_SoftwareAutoFocusButton = new SoftwareAutoFocusButton();

			
			// In horizontal orientation the arrow buttons are placed on the toolbar, flanking Z
			// and z labels, because ButtonPanel only fills its own subpanels when vertical.
			if(!isVertical()) {
				add(m_ButtonControls.m_CoarseDownButton);
				JLabel label1 = new JLabel("Z");
				label1.setToolTipText("Coarse Z control. Use the arrows to move up and down with large Z steps while acquiring images.");
				add(label1);
				add(m_ButtonControls.m_CoarseUpButton);

				addSeparator(new Dimension(15, getHeight()));
			
				add(m_ButtonControls.m_FineDownButton);
				JLabel label2 = new JLabel("z");
				label2.setToolTipText("Fine Z control. Use the arrows to move up and down with small Z steps while acquiring images.");
				add(label2);
				add(m_ButtonControls.m_FineUpButton);

				addSeparator(new Dimension(15, getHeight()));
			}
			
			add(m_SoftwareAutoFocusButton);
			add(m_SaveProtocolButton);
			
			addSeparator(new Dimension(15, getHeight()));

			add(m_OptionsButton);
			
			ImageIcon infoIcon = SimpleImageIcon.loadImageIcon("/images/info32.png");
			
			JLabel infoLabel = new JLabel(infoIcon);
			infoLabel.setToolTipText("<HTML>Locate focus by moving the objective Z position, represented by the black bar in the diagram below.<BR>" + 
					"<BR>There are three ways to change the Z position:" + 
					"<UL>" + 
					"<LI>Drag the bar left or right. The cursor can be anywhere between the blue, vertical lines. Drag left to move towards -Z. Drag right for +Z." +
					"<LI>Use the arrow buttons to the left. The large Z buttons provide coarse control and the small z buttons provide fine control." +
					"<LI>Use the mouse wheel. Hold the control or shift key to provide fine control." +
					"</UL>" +					
					"<BR>Hints:" + 
					"<UL>" + 
					"<LI>Start from the -Z side of the desired plane of focus." + 
					"<LI>Watch for objects on the bottom surface of the plate/slide while moving in the positive Z direction." +
					"<LI>Reverse direction when past the plane of best focus." +
					"<LI>When an out-of-focus object is visible in the image display, center the object before continuing with focus." +
					"<LI>Use software autofocus when near the plane of best focus. Or, switch to fine focus." +
					"<LI>Record the Z position by pressing the pencil shaped button."
					);
			
			add(infoLabel);
			
			// A fixed strut separates the controls from the marker label at the end of the
			// toolbar.
			add(Box.createHorizontalStrut(50));
			m_MarkerField = new MarkerLabel();
			add(m_MarkerField);
			

		}

		/**
		 * Does nothing while no wavelength is selected, since the minimum exposure depends on that
		 * wavelength's excitation filter.
		 */
		public void refresh() {

			BoxerApplicationConfigInfo info = BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo();
			
			if(NonProtocolModel.getInstance().getCurrentWavelength() == null)
				return;
			double minExposure = info.getMinExposureTime_secs(NonProtocolModel.getInstance().getCurrentWavelength().getExFilterName());
			
			// The value is raised first, then the minimum is set, so the spinner never holds a
			// value below its new bound; e.g. a value of 0.002 with a minimum of 0.01 becomes
			// 0.01.
			m_ExposureSpinner.setValue(Math.max(minExposure, ((Double)m_ExposureSpinner.getValue()).doubleValue()));
			m_ExposureSpinner.setMinimum(minExposure);
		}
		
		/**
		 * Enables or disables the options, autofocus, save and binning controls together with the
		 * scanner state.
		 */
		public void setEnabled(boolean enable) {
		
			m_OptionsButton.setEnabled(enable);
			m_SoftwareAutoFocusButton.setEnabled(enable);
			m_SaveProtocolButton.setEnabled(enable);
			m_BinningSpinner.setEnabled(enable);

		}

		// FocusFinderZControl.ImagingSettingsSource
		public double getExposureTime() {
			// Assumes the spinner model holds Double values.
			return ((Double)m_ExposureSpinner.getValue()).doubleValue();
		}
		
		public int getBinning() {
			return m_BinningSpinner.getBinningValue();
		}

		public void stateChanged(ChangeEvent e) {
			// A change in either spinner makes the Z control refresh with the new exposure and
			// binning.
			if(e.getSource() == m_BinningSpinner || e.getSource() == m_ExposureSpinner) 
				m_ZControl.refresh(true);
		}
	}

	/**
	 * One handler per arrow button; direction and coarse/fine step are fixed when the handler is
	 * created.
	 */
	class ArrowMouseHandler extends MouseAdapter {
		private boolean                                       m_IsUp;
		private boolean                                       m_IsFine;
		private ArrowWorker                                   m_Worker;

		public ArrowMouseHandler(boolean isUp, boolean isFine) {
			m_IsUp = isUp;
			m_IsFine = isFine;
		}

		/**
		 * A left press with a selected wavelength starts a new worker, then yields in a loop until
		 * the shared focus-finder lock reports locked before returning.
		 */
		public void mousePressed(MouseEvent e) {
			if(e.getButton() == MouseEvent.BUTTON1) {

				if(NonProtocolModel.getInstance().getCurrentWavelength() == null)
					return;
				
				m_Worker = new ArrowWorker(m_ZControl, m_IsUp, m_IsFine);
				m_Worker.execute();

				while(!ConcurrencyManager.s_FocusFinderLock.isLocked()) {
					Thread.yield();
				}

			}
		}

		/**
		 * Release asks the worker from the last press to stop; its stepping loop ends at the next
		 * check of the flag.
		 */
		public void mouseReleased(MouseEvent e) {
			if(e.getButton() == MouseEvent.BUTTON1) {
				
				if(NonProtocolModel.getInstance().getCurrentWavelength() == null)
					return;
				
				if(m_Worker != null) {
					m_Worker.requestStop();
				}
			}
		}

	}
	
	/**
	 * Steps Z in the background for as long as an arrow is held; m_Stop is written from the event
	 * thread and read by the stepping loop.
	 */
	class ArrowWorker extends SwingWorker<Void, Void> {

		private FocusFinderZControl                           m_Control = null;
		private boolean                                       m_Stop = false;
		private boolean                                       m_ScanUp;
		private boolean                                       m_IsFine;

		public ArrowWorker(FocusFinderZControl control, boolean scanUp, boolean isFine) {
			m_ScanUp = scanUp;
			m_Control = control;
			m_IsFine = isFine;
		}

		/**
		 * When the worker is still running, a wait cursor is shown until done() resets it after
		 * cleanup.
		 */
		public void requestStop() {
			m_Stop = true;
			if(!isDone()) {
				BoxerAppWindow.getSharedInstance().setCurrentCursor(Cursors.WAIT_CURSOR);
			}
		}

		/**
		 * Flow: start the focus finder, register the Z control for acquisition events, make a
		 * first step, keep stepping until told to stop or moveZ returns false, then restore
		 * settings in the finally block.
		 */
		protected Void doInBackground() throws Exception {

			Thread.currentThread().setName("ArrowWorkerBThread");
			m_ZControl.startFocusFinder();

			// Read after startFocusFinder so steps are measured from the position when the press
			// began.
			double startCC = FocusFinderZControl.currentZ_cc();

			// Lets the Z control receive each acquired image while moving; the finally block
			// removes it again.
			ScanManager.getSharedInstance().addImageAcquirationEventListener(m_Control);

			boolean keepMoving = true;

			try {
			
				ICCamera camera = ICScanner.getSharedInstance().getCamera();
				double xPos = camera.getCameraPositionX_cc();
				double yPos = camera.getCameraPositionY_cc();

				// With a step of 10, a down press from 500 gives a delta of -10; the first move
				// goes to 490, and each loop pass then moves 10 further.
				int direction = m_ScanUp ? +1 : -1;
				double delta = direction * m_Control.getZStep(m_IsFine ? FocusFinderZControl.Fineness.FINE : FocusFinderZControl.Fineness.NORMAL);
				double nextCC = startCC + delta;
				m_Control.setXY(xPos, yPos);
				// The first move passes false as its last argument and every loop move passes
				// true; the loop stops as soon as moveZ returns false.
				m_Control.moveZ(nextCC, direction, false);

				ScanResponseManager.getInstance(3);
				Thread.currentThread().setName("Snapshot Retake");
				
				ScanManager.getSharedInstance().setHighPerformanceThreading(true);
				
				// keep stepping until the button is released or moveZ reports it cannot continue
				while(!m_Stop && keepMoving) {
					nextCC += delta;
					keepMoving = m_Control.moveZ(nextCC, direction, true);
				}

			} catch(Throwable e) {
				e.printStackTrace();
				
			} finally {
				// Polls every 10 ms until the Z control reports ready, so the listener is not
				// removed while a move is still in progress.
				while(!FocusFinderZControl.isReady()) {
					Thread.sleep(10);
				}
				ScanManager.getSharedInstance().removeImageAcquirationEventListener(m_Control);

				ScanResponseManager.getInstance(0);
				ScanManager.getSharedInstance().setHighPerformanceThreading(false);

				// Restore settings.
				AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
				if(protocol != null) {
					int binningValue = protocol.getCamera().getBinning();
					Debug.debug("Reset binning to " + binningValue);
					ChangeBinningAction.exec(binningValue);
						
					ChangeCameraRoiAction.exec(protocol.getCamera().getRoiValue());
				}

				
				// Puts back the current wavelength's own exposure time in place of the toolbar's
				// exposure.
				if(NonProtocolModel.getInstance().getCurrentWavelength() != null) {
					ICScanner.getSharedInstance().setExposureTime_sec(NonProtocolModel.getInstance().getCurrentWavelength().getExposure_sec());
				}
				m_ZControl.stopFocusFinder();
			}

			return null;
		}

		/**
		 * Runs on the event thread after doInBackground and its cleanup have finished, and resets
		 * the cursor set by requestStop.
		 */
		public void done() {
			Debug.debug("Arrow stop done");
			BoxerAppWindow.getSharedInstance().resetCurrentCursor(true);
		}

	}

	/**
	 * Builds the coarse and fine up/down buttons with up/down icons when vertical and right/left
	 * when horizontal; it adds them to its own subpanels only in vertical orientation.
	 */
	class ButtonPanel extends JPanel {
		protected JButton                                     m_CoarseUpButton;
		protected JButton                                     m_CoarseDownButton;
		protected JButton                                     m_FineUpButton;
		protected JButton                                     m_FineDownButton;

		public ButtonPanel() {
			// The main axis runs opposite to the orientation: side by side for a vertical panel,
			// stacked for a horizontal one.
			setLayout(new BoxLayout(this, isVertical() ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));

			ImageIcon bigUp = SimpleImageIcon.loadImageIcon("/images/play_up.png");
			ImageIcon bigDown = SimpleImageIcon.loadImageIcon("/images/play_down.png");
			
			ImageIcon bigLeft = SimpleImageIcon.loadImageIcon("/images/play_left.png");
			ImageIcon bigRight = SimpleImageIcon.loadImageIcon("/images/play_right.png");

			JPanel coarsePanel = new JPanel();
			coarsePanel.setBorder(new TitledBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4), "Z", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION));
			coarsePanel.setLayout(new BoxLayout(coarsePanel, isVertical() ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS	));

			
			m_CoarseUpButton = new JButton(isVertical() ? bigUp : bigRight);
			// Makes the coarse buttons square by giving them a width equal to their preferred
			// height.
			Dimension bigArrowSize = m_CoarseUpButton.getPreferredSize();
			bigArrowSize.width = bigArrowSize.height;
			m_CoarseUpButton.setPreferredSize(bigArrowSize);
			m_CoarseUpButton.addMouseListener(new ArrowMouseHandler(true, false));

			m_CoarseDownButton = new JButton(isVertical() ? bigDown : bigLeft);
			m_CoarseDownButton.addMouseListener(new ArrowMouseHandler(false, false));
			m_CoarseDownButton.setPreferredSize(bigArrowSize);

			if(isVertical()) {
				coarsePanel.add(m_CoarseUpButton);
				coarsePanel.add(m_CoarseDownButton);
			}
			
			// Fine-step icons are the coarse icons scaled down to 16×16, so no separate images are
			// loaded.
			ImageIcon smallUp = new ImageIcon(bigUp.getImage().getScaledInstance(16, 16, java.awt.Image.SCALE_FAST));
			ImageIcon smallDown = new ImageIcon(bigDown.getImage().getScaledInstance(16, 16, java.awt.Image.SCALE_FAST));
			ImageIcon smallLeft = new ImageIcon(bigLeft.getImage().getScaledInstance(16, 16, java.awt.Image.SCALE_FAST));
			ImageIcon smallRight = new ImageIcon(bigRight.getImage().getScaledInstance(16, 16, java.awt.Image.SCALE_FAST));

			JPanel finePanel = new JPanel();
			finePanel.setBorder(new TitledBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1), "z", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION));
			finePanel.setLayout(new BoxLayout(finePanel,  isVertical() ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));

			m_FineUpButton = new JButton(isVertical() ? smallUp : smallRight);
			Dimension smallArrowSize = m_FineUpButton.getPreferredSize();
			smallArrowSize.width = smallArrowSize.height;

			m_FineUpButton.addMouseListener(new ArrowMouseHandler(true, true));
			m_FineUpButton.setPreferredSize(smallArrowSize);

			m_FineDownButton = new JButton(isVertical() ? smallDown : smallLeft);
			m_FineDownButton.addMouseListener(new ArrowMouseHandler(false, true));
			m_FineDownButton.setPreferredSize(smallArrowSize);

			if(isVertical()) {
				finePanel.add(m_FineUpButton);
				finePanel.add(m_FineDownButton);
			}
			
			// Glue on both sides centres each group within its row.
			JPanel coarseRow = new JPanel();
			coarseRow.setLayout(new BoxLayout(coarseRow, isVertical() ? BoxLayout.X_AXIS	: BoxLayout.Y_AXIS));
			coarseRow.add(Box.createHorizontalGlue());
			coarseRow.add(coarsePanel);
			coarseRow.add(Box.createHorizontalGlue());
			
			JPanel fineRow = new JPanel();
			fineRow.setLayout(new BoxLayout(fineRow, BoxLayout.X_AXIS));
			fineRow.add(Box.createHorizontalGlue());
			fineRow.add(finePanel);
			fineRow.add(Box.createHorizontalGlue());
			
			add(coarseRow);
			add(fineRow);			
		}

		/**
		 * Swing does not pass enabled state down to child components, so each arrow button is
		 * switched explicitly.
		 */
		public void setEnabled(boolean enable) {
			super.setEnabled(enable);
			m_FineUpButton.setEnabled(enable);
			m_FineDownButton.setEnabled(enable);
			m_CoarseUpButton.setEnabled(enable);
			m_CoarseDownButton.setEnabled(enable);
		}
	}

}
