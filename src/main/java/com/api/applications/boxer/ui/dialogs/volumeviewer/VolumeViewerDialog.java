/*
 * Loads a multi-channel image stack into a VolumeViewerDataModel and shows it as a rotating
 * rendered volume, with a second view for choosing a sub-region. The dialog, the renderer panel
 * and the controls panel each register on the model and react to its named property events, moving
 * that work onto the event thread first. User input flows back the other way: toolbar buttons send
 * property events to the drawing and navigation panels, and spinners, sliders and channel rows
 * write into the model. The shared m_IsListening flag stops widget refreshes that come from the
 * model from being written back to it. A CardLayout swaps the render and navigate panels in step
 * with the model's display mode, and a background _Animator thread steps through 36 frames while
 * the animation dialog's Play is active.
 */
package com.api.applications.boxer.ui.dialogs.volumeviewer;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerDataModel;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerResources;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerResources.DisplayMode;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerResources.ResetReason;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerResources.State;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerResources.ThreeDMode;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerUtils;
import com.api.applications.boxer.events.RangeSliderEvent;
import com.api.applications.boxer.listeners.RangeSliderEventListener;
import com.api.applications.boxer.ui.actions.ImageSaveAsAction;
import com.api.applications.boxer.ui.components.DataReviewInternalFrameToolBar;
import com.api.applications.boxer.ui.components.PlateViewerInternalFrameToolBar2;
import com.api.applications.boxer.ui.components.datareview.DRFieldSpinner;
import com.api.applications.boxer.ui.components.datareview.DRTimePointSpinner;
import com.api.applications.boxer.ui.components.datareview.DRWellListComboBox;
import com.api.applications.boxer.ui.components.userdefined.SplitButton;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.dialogs.BugFixFileChooser;
import com.api.applications.boxer.ui.dialogs.explorer.MovieSetupDialog;
import com.api.applications.boxer.ui.imageviewers.MultiImageMasterToolBar;
import com.api.applications.boxer.ui.imageviewers.ViewerToolBar;
import com.api.applications.boxer.ui.lookandfeel.IUIActionButton;
import com.api.applications.boxer.ui.panels.utils.RangeSlider;
import com.api.applications.boxer.utils.AVIMovieFileChooserFilter;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.file.filters.JpgFileFilter;
import com.api.framework.file.filters.SuffixAwareFilter;
import com.api.framework.file.filters.XDCEFileFilter;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.ui.dialogs.FileChooser;
import com.api.ui.dialogs.impl.ImageFileChooserImpl;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Top-level window that owns the model and all child panels; it handles the open button as an
 * ActionListener and model events as a PropertyChangeListener.
 */
public class VolumeViewerDialog extends JDialog 
	implements ActionListener, PropertyChangeListener
{
	private static final String VOLUME_VIEWER_TITLE = "Volume Viewer";
	private VolumeViewerNavigationImagePanel	m_NavigationPanel;
	private VolumeViewerImagePanel				m_DrawingPanel;
	private JToolBar							m_ToolBar;
	private IUIActionButton						m_OpenButton;
	private ImageFileChooserImpl				m_FileChooser;
	private JLabel								m_StatusLabel;
	private _VolumeViewerControls				m_ControlsPanel;
	private VolumeViewerDataModel				m_Model;
	/**
	 * Animation speed from the frame-rate slider, 0 to 100, default 50; the animator thread reads
	 * it for each delay and the AVI export scales it.
	 */
	private int									m_FrameRate = 50;
	/** The animator the Play button started last; an earlier one ends at its next check. */
	private volatile _Animator					m_Animator;
	private _VolumeImageRenderer				m_VolumeImageRenderer;
	private _ViewerCardPanel					m_CardPanel;
	private Container							m_LeftPanel;
	/**
	 * Set when a stack finishes loading and cleared on LOADING_DATA_DONE, so only the data load
	 * that follows a new stack switches the controls to navigate mode.
	 */
	private boolean								m_LoadedImageStack = false;
	
	/**
	 * Construction order matters: the model comes first because every panel is built on it, and
	 * each panel must exist before the code that adds or registers it.
	 */
	public VolumeViewerDialog(Window owner)
	{
		super(owner);
		setTitle(VOLUME_VIEWER_TITLE);
		
		m_Model = new VolumeViewerDataModel();
		m_Model.addPropertyChangeListener(this);
		
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		
		// Both panels share the one model and must exist before _ViewerCardPanel, which adds them
		// as cards, and before the renderer, which wires buttons to them.
		m_DrawingPanel = new VolumeViewerImagePanel(m_Model);
		m_NavigationPanel = new VolumeViewerNavigationImagePanel(m_Model);
		// Must precede the renderer, whose constructor places m_CardPanel in its centre.
		m_CardPanel = new _ViewerCardPanel();
		
		m_VolumeImageRenderer = new _VolumeImageRenderer();
		
		contentPane.add(m_VolumeImageRenderer, BorderLayout.CENTER);
		
		// The left panel must exist before _addToolBar, which puts the toolbar in its north slot.
		m_LeftPanel = new JPanel();
		m_LeftPanel.setLayout(new BorderLayout());
		
		// _VolumeViewerControls reads m_Model and registers on it, so it is built after the model.
		m_ControlsPanel = new _VolumeViewerControls();
		m_ControlsPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
		
		_addToolBar();
		
		m_LeftPanel.add(m_ControlsPanel, BorderLayout.CENTER);
		
		contentPane.add(m_LeftPanel, BorderLayout.WEST);
		
		// Status bar
		m_StatusLabel = new JLabel(" ");
		contentPane.add(m_StatusLabel, BorderLayout.SOUTH);
		
		// pack sizes the window from the preferred sizes of the panels added above.
		this.pack();

		// A glass pane with a mouse listener takes mouse events while visible, so clicks cannot
		// reach the controls while _propertyChangeEDT shows it during loading.
		getGlassPane().addMouseListener(new _GlassPaneAdapter());
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		// Only the open button is registered with this listener; any other source is ignored.
		if (evt.getSource() == m_OpenButton)
		{
			if (m_FileChooser == null)
			{
				// Created once on first use and then reused.
				m_FileChooser = new ImageFileChooserImpl(this);
			}

			SuffixAwareFilter filters[] = 
				{
					new XDCEFileFilter()
				};

			int retVal = m_FileChooser.showLoadDialog(this, "Open Image Stack File", 1, filters);

			// A cancelled or closed chooser leaves the model untouched.
			if (retVal == JFileChooser.APPROVE_OPTION)
			{
				// Loading runs through the model; its state events then drive the cursor, title
				// and mode changes in _propertyChangeEDT.
				m_Model.loadImageStack(m_FileChooser.getSelectedFile(), true, true);
			}
		}
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Model events may arrive from another thread, so _propertyChangeEDT is wrapped to run on
		// the event dispatch thread, directly if already there, otherwise queued with invokeLater.
		Runnable runnable = new RunnableWithArgs(evt)
		{
			@Override
			public void run()
			{
				VolumeViewerDialog.this._propertyChangeEDT((PropertyChangeEvent)getArgs()[0]);
			}
		};
		
		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);
	}
	
	/**
	 * Delegates to the model; the dialog keeps no reference to drData.
	 */
	public void setImageStack(IDataReviewViewerModel drData)
	{
		m_Model.setImageStack(drData);
	}
	
	/**
	 * Sets the status bar text and logs it through Debug.info, on the event thread, queued when
	 * called from another thread.
	 */
	private void _setStatus(final String status)
	{
		Runnable runnable = new RunnableWithArgs(status)
		{
			@Override
			public void run()
			{
				String status = (String)getArgs()[0];
				m_StatusLabel.setText(status);
				Debug.info(status);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);
	}
	
	/**
	 * Adds a non-floating toolbar holding only the open button; this dialog is its action
	 * listener, so presses reach actionPerformed.
	 */
	private void _addToolBar()
	{
		Container contentPane = getContentPane();
		
		m_ToolBar = new JToolBar();
		m_ToolBar.setFloatable(false);
		
		m_OpenButton = new IUIActionButton(DataReviewInternalFrameToolBar.s_OpenImageStackIcon);
		m_OpenButton.setToolTipText("Open an image stack (XDCE file) from a previous scan...");
		m_OpenButton.addActionListener(this);
		m_ToolBar.add(m_OpenButton);
		
		m_LeftPanel.add(m_ToolBar, BorderLayout.NORTH);
	}
	
	/******************************************************************************
	 * EVENT HANDLING
	 *****************************************************************************/
	private void _propertyChangeEDT(PropertyChangeEvent evt)
	{
		// Handles two properties: load state drives the cursor, glass pane, title and the switch
		// to navigate mode, and status text goes to the status bar.
		String propName = evt.getPropertyName();
		
		if (propName.equals("VV.state"))
		{
			State state = (State)evt.getNewValue();
			// Both loading states count as busy: the wait cursor shows and the glass pane blocks
			// mouse input; any other state restores the default cursor and hides the pane.
			boolean isLoading = state == State.LOADING_DATA ||
				state == State.LOADING_IMAGE_STACK_START;
		
			int cursorType = isLoading ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR;
			setCursor(new Cursor(cursorType));

			getGlassPane().setVisible(isLoading);
			
			// The title becomes "Volume Viewer: " followed by the loaded stack's file name.
			if (state == State.LOADING_IMAGE_STACK_END)
			{
				// Show the loaded file name in the title.
				setTitle(String.format("%s: %s", VOLUME_VIEWER_TITLE, m_Model.getJyImageStack().getFilename()));
				
				// Remembered until LOADING_DATA_DONE so data reloads not caused by a new stack do
				// not force navigate mode.
				m_LoadedImageStack = true;
			}
			else if (state == State.LOADING_IMAGE_STACK_FAILED)
			{
				// Shows the model's warnings; when it has none, nothing is displayed.
				_displayWarningsDialog();
			}
			else if (state == State.LOADING_DATA_DONE)
			{
				// Switch to navigate mode after a new image stack has been loaded
				if (m_LoadedImageStack)
					m_ControlsPanel.setNavigateMode();
					
				// Cleared on every LOADING_DATA_DONE, whether or not the switch happened.
				m_LoadedImageStack = false;
			}
		}
		else if (propName.equals("VV.status"))
		{
			// The status text travels in the event's old value, not its new one.
			_setStatus((String)evt.getOldValue());
		}
	}
	
	/**
	 * Lower display bound for a channel, computed from the model's projected data range with a
	 * lower limit of 0, a bckSubPercent of 20 and the midpoint of min and max, e.g. data 100..900
	 * passes 500; without a range it returns 0.
	 */
	private float _getAutoScalingMin(int wavelengthIndex)
	{
		Point2D valueMinMax = m_Model.getProjectedDataMinMax(wavelengthIndex);
		if (valueMinMax == null)
		{
			return 0f;
		}
		
		double dataMin = valueMinMax.getX();
		double dataMax = valueMinMax.getY();
		
		double dataLoLimit = 0.0;
		float bckSubPercent = 20.0f;
		
		return (float)PlateViewerInternalFrameToolBar2.getAutoScaleMin(dataMin,
			dataMax, 0.5d * (dataMin + dataMax), dataLoLimit, true, bckSubPercent);
	}
	
	/**
	 * Upper counterpart of _getAutoScalingMin, using 65535 as the upper limit; without a range it
	 * returns 1000.
	 */
	private float _getAutoScalingMax(int wavelengthIndex)
	{
		Point2D valueMinMax = m_Model.getProjectedDataMinMax(wavelengthIndex);
		if (valueMinMax == null)
		{
			return 1000f;
		}
		
		double dataMin = valueMinMax.getX();
		double dataMax = valueMinMax.getY();
		
		double dataUpLimit = 65535.0;
		float bckSubPercent = 20.0f;
		
		return (float)PlateViewerInternalFrameToolBar2.getAutoScaleMax(dataMin,
			dataMax, 0.5d * (dataMin + dataMax), dataUpLimit, true, bckSubPercent);
	}
	
	/**
	 * Builds one warning box: a fixed heading, then each warning on its own "- " line.
	 */
	private void _displayWarningsDialog()
	{
		List<String> warnings = m_Model.getWarnings();
		if (warnings.size() > 0)
		{
			StringBuffer warningsBuffer = new StringBuffer("The image stack cannot be viewed in Volume Viewer:\n\n");
			for (String warning : warnings)
			{
				warningsBuffer.append("- " + warning + "\n");
			}
			JOptionPane.showMessageDialog(this, warningsBuffer.toString(), 
				"Warnings", JOptionPane.WARNING_MESSAGE);
		}
	}
	
	/******************************************************************************
	 * NESTED CLASSES
	 *****************************************************************************/
	private class _VolumeImageRenderer extends JPanel
		implements PropertyChangeListener
	{
		/**
		 * Zoom, clip and fill buttons list the panels as their property listeners; the save and
		 * movie buttons list this renderer, which handles their property names in propertyChange.
		 */
		private VolumeViewerToolbarActionButton m_ZoomInButton;
		private IUIActionButton m_ZoomOutButton;
		private IUIActionButton m_ZoomHomeButton;
		private VolumeViewerToolbarActionButton m_ClipButton;
		private VolumeViewerToolbarActionButton	m_FillButton;
		private VolumeViewerToolbarActionButton m_SaveImageButton;
		private VolumeViewerToolbarActionButton m_MovieButton;
		/**
		 * Created on the first movie button press and then reused.
		 */
		private _AnimationDialog m_AnimationDialog;
		
		/**
		 * Builds the image toolbar above the card panel; m_DrawingPanel, m_NavigationPanel and
		 * m_CardPanel must already exist.
		 */
		public _VolumeImageRenderer()
		{
			super();
			
			setLayout(new BorderLayout());
			
			JToolBar toolBar = new JToolBar();
			toolBar.setFloatable(false);
			
			// Zoom buttons notify both panels, so the render and navigate views each receive every
			// zoom request.
			m_ZoomHomeButton = new VolumeViewerToolbarActionButton(ViewerToolBar.getHomeIcon(), "VV.zoom_home");
			m_ZoomHomeButton.setToolTipText("Reset the zoom level within the ROI view. Use the region selection mode to modify the sub-region.");
			m_ZoomHomeButton.addPropertyChangeListener(m_DrawingPanel);
			m_ZoomHomeButton.addPropertyChangeListener(m_NavigationPanel);
			
			m_ZoomInButton = new VolumeViewerToolbarActionButton(ViewerToolBar.getZoomInIcon(), "VV.zoom_in");
			m_ZoomInButton.setToolTipText("Zoom in for a closer view of specific structures within the current sub-region.");
			m_ZoomInButton.addPropertyChangeListener(m_DrawingPanel);
			m_ZoomInButton.addPropertyChangeListener(m_NavigationPanel);
			
			m_ZoomOutButton = new VolumeViewerToolbarActionButton(ViewerToolBar.getZoomOutIcon(), "VV.zoom_out");		
			m_ZoomOutButton.setToolTipText("Zoom out to view more of the current sub-region. Use the region selection mode to enlarge the sub-region.");
			m_ZoomOutButton.addPropertyChangeListener(m_DrawingPanel);
			m_ZoomOutButton.addPropertyChangeListener(m_NavigationPanel);
			
			// Starts with the clip-off icon; propertyChange swaps icons on VV.clip_start and
			// VV.clip_end events.
			m_ClipButton = new VolumeViewerToolbarActionButton(ViewerToolBar.getZoomToRoiOffIcon(), "VV.clip_start");
			m_ClipButton.setToolTipText("Crop the existing sub-region to create a smaller sub-region. Use the region selection mode to enlarge the sub-region.");
			m_ClipButton.addPropertyChangeListener(m_DrawingPanel);
			m_ClipButton.addPropertyChangeListener(m_NavigationPanel);
			// The renderer listens to both panels and the model, the sources of its clip, mode and
			// image-drawn events.
			m_DrawingPanel.addPropertyChangeListener(this);
			m_NavigationPanel.addPropertyChangeListener(this);
			m_Model.addPropertyChangeListener(this);
			
			// Fill notifies only the drawing panel, not the navigation panel.
			m_FillButton = new VolumeViewerToolbarActionButton(VolumeViewerResources.s_FillIcon, "VV.fill");
			m_FillButton.setToolTipText("Zoom the current sub-region to fill the display window.");
			m_FillButton.addPropertyChangeListener(m_DrawingPanel);
			
			m_SaveImageButton = new VolumeViewerToolbarActionButton(ViewerToolBar.getSaveAsIcon(), "VV.save_as_jpeg");
			m_SaveImageButton.setToolTipText(ViewerToolBar.getSaveAsJpgString());
			m_SaveImageButton.addPropertyChangeListener(this);
			// Disabled until a VV.image_drawn event with a non-null value arrives in render mode.
			m_SaveImageButton.setEnabled(false);
			
			m_MovieButton = new VolumeViewerToolbarActionButton(MultiImageMasterToolBar.s_MovieIcon, "VV.open_movie_dialog");
			m_MovieButton.setToolTipText("Display a set of control buttons for viewing the images like a movie. Export the movie to an AVI formatted file.");
			m_MovieButton.addPropertyChangeListener(this);
			
			// Two 30-pixel struts split the toolbar into zoom, crop and output groups.
			toolBar.add(m_ZoomHomeButton);
			toolBar.add(m_ZoomInButton);
			toolBar.add(m_ZoomOutButton);
			toolBar.add(Box.createHorizontalStrut(30));
			toolBar.add(m_ClipButton);
			toolBar.add(m_FillButton);
			toolBar.add(Box.createHorizontalStrut(30));
			toolBar.add(m_SaveImageButton);
			toolBar.add(m_MovieButton);
			
			add(toolBar, BorderLayout.NORTH);
			
			add(m_CardPanel, BorderLayout.CENTER);
		}
		
		/**
		 * Dispatches on property name; names not listed here are ignored.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			String propName = evt.getPropertyName();
			
			if (propName.equals("VV.clip_start"))
			{
				m_ClipButton.setIcon(ViewerToolBar.getZoomToRoiOnIcon());
			}
			else if (propName.equals("VV.clip_end"))
			{
				m_ClipButton.setIcon(ViewerToolBar.getZoomToRoiOffIcon());
			}
			else if (propName.equals("VV.save_as_jpeg"))
			{
				// The chooser allows one file, only the JPEG filter and no all-files option.
				JFileChooser fc = new BugFixFileChooser();
				fc.setDialogTitle("Save Image As");
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fc.setMultiSelectionEnabled(false);
				fc.setAcceptAllFileFilterUsed(false);
				
				// Starts in the user's saved-images folder when that preference is set.
				String filePath = PreferenceConfigInfo.getSharedInstance().getUserSavedImagesDir();
				if (filePath != null)
				{
					fc.setCurrentDirectory(new File(filePath));
				}
				
				fc.resetChoosableFileFilters();
				fc.addChoosableFileFilter(new JpgFileFilter());
				
				int returnVal = fc.showDialog(this, "Save");
				if (returnVal == JFileChooser.APPROVE_OPTION)
				{
					// The extension helper may return a different file, so the existence check is
					// made on its result.
					File saveFile = ImageSaveAsAction.appendJpgOrTifExtension(fc.getSelectedFile(), fc);
					// With no existing file the save proceeds as if OK had been pressed; with one,
					// the overwrite prompt decides.
					returnVal = JOptionPane.OK_OPTION;
					if (saveFile.exists())
					{
						returnVal = JOptionPane.showConfirmDialog(this, "Overwrite existing file?",
							"Confirm Overwrite", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
					}
					
					if (returnVal == JOptionPane.OK_OPTION)
					{
						try
						{
							// Saves the model's image for the current frame; a null image shows a
							// "No current image." error instead.
							BufferedImage image = m_Model.getBufferedImage(m_Model.getCurrentFrame());
							if (image != null)
							{
								// Always save the entire image.
								Rectangle sourceBounds = new Rectangle(0, 0, image.getWidth(), image.getHeight());								
								ImageSaveAsAction.saveBufferedImageAsJpeg(saveFile, image, sourceBounds);
								_setStatus("Image saved as JPEG: " + saveFile.getAbsolutePath());
							}
							else
							{
								JOptionPane.showMessageDialog(this, "No current image.", "Error", JOptionPane.ERROR_MESSAGE);
							}
						}
						catch (IllegalArgumentException iae)
						{
							// IllegalArgumentException gets its own message; any other exception
							// shows its message in an HTML error box.
							JOptionPane.showMessageDialog(this, "Unable to find the destination file path.", "Error", JOptionPane.ERROR_MESSAGE);
							
						}
						catch (Exception e)
						{
							JOptionPane.showMessageDialog(this, "<HTML>Failed to save image<BR><BR>" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			}
			else if (propName.equals("VV.open_movie_dialog"))
			{
				// Placed only once, 120 pixels right of and 20 below the movie button's position
				// measured from the renderer's location; later opens keep the dialog where it is.
				if (m_AnimationDialog == null)
				{
					m_AnimationDialog = new _AnimationDialog(VolumeViewerDialog.this);
					Point pt = new Point(m_VolumeImageRenderer.getLocation().x + m_MovieButton.getLocation().x + 120, 
						m_VolumeImageRenderer.getLocation().y + m_MovieButton.getLocation().y + 20);
					m_AnimationDialog.setLocation(pt);
				}
				m_AnimationDialog.setVisible(true);
			}
			else if (propName.equals("VV.mode"))
			{
				// The save and movie buttons work only in RENDER display mode.
				m_SaveImageButton.setEnabled(m_Model.getDisplayMode() == DisplayMode.RENDER);
				m_MovieButton.setEnabled(m_Model.getDisplayMode() == DisplayMode.RENDER);
			}
			else if (propName.equals("VV.image_drawn"))
			{
				// The event's new value is the drawn image; a null value or a non-render mode
				// disables saving.
				m_SaveImageButton.setEnabled((evt.getNewValue() != null) &&
					m_Model.getDisplayMode() == DisplayMode.RENDER);
			}
		}
	}
	
	/**
	 * Non-modal playback window: Play starts an _Animator thread, Stop or hiding the window ends
	 * it, the step buttons move one frame, and Save exports an AVI through the model.
	 */
	private class _AnimationDialog extends JDialog
		implements PropertyChangeListener
	{
		private VolumeViewerToolbarActionButton m_PlayMovieButton;
		private VolumeViewerToolbarActionButton m_StopMovieButton;
		private javax.swing.JSlider			    m_FrameRateSlider;
		private IUIActionButton				    m_SaveButton;
		private VolumeViewerToolbarActionButton m_StepBackwardButton;
		private VolumeViewerToolbarActionButton m_StepForwardButton;
		private FileChooser						m_AVISaveFileChooser;
		
		public _AnimationDialog(Window owner)
		{
			super(owner, "Animation Controls");
			// Non-modal, so the viewer stays usable while these controls are open.
			setModal(false);
			setLayout(new GridBagLayout());
			
			m_SaveButton = new VolumeViewerToolbarActionButton(MovieSetupDialog.s_SaveMovieIcon, "VV.save_movie");
			m_SaveButton.setToolTipText("Save as AVI movie...");
			m_SaveButton.addPropertyChangeListener(this);
			
			m_StepForwardButton = new VolumeViewerToolbarActionButton(MovieSetupDialog.s_StepForwardIcon, "VV.movie_step_foreward");
			m_StepForwardButton.setToolTipText("Step one frame forward");
			m_StepForwardButton.addPropertyChangeListener(this);
			
			m_StepBackwardButton = new VolumeViewerToolbarActionButton(MovieSetupDialog.s_StepBackwardIcon, "VV.movie_step_backward");
			m_StepBackwardButton.setToolTipText("Step one frame backward");
			m_StepBackwardButton.addPropertyChangeListener(this);
			
			m_PlayMovieButton = new VolumeViewerToolbarActionButton(MovieSetupDialog.s_PlayMovieIcon, "VV.start_animate");
			m_PlayMovieButton.setToolTipText("Start animation");
			m_PlayMovieButton.addPropertyChangeListener(this);
			
			m_StopMovieButton = new VolumeViewerToolbarActionButton(MovieSetupDialog.s_StopMovieIcon, "VV.stop_animate");
			m_StopMovieButton.setToolTipText("Stop animation");
			m_StopMovieButton.addPropertyChangeListener(this);
			// Only Play is active at first; _animating flips the enabled states afterwards.
			m_StopMovieButton.setEnabled(false);
			
			m_FrameRateSlider = new javax.swing.JSlider();
			
			m_FrameRateSlider.setToolTipText("Adjust the animation speed");
			// The no-argument JSlider runs from 0 to 100, so m_FrameRate maps straight onto a
			// slider position.
			m_FrameRateSlider.setValue(m_FrameRate);
			
			// Labels at both ends and the middle of the 0 to 100 range.
			Hashtable<Integer, JLabel> htable 
				= new Hashtable<Integer, JLabel>();
			htable.put(new Integer(0), new JLabel("Slow"));
			htable.put(new Integer(50), new JLabel("<HTML><B>Frame Rate"));
			htable.put(new Integer(100), new JLabel("Fast"));
			m_FrameRateSlider.setLabelTable(htable);
			m_FrameRateSlider.setMinorTickSpacing(10);
			m_FrameRateSlider.setPaintTicks(true);
			m_FrameRateSlider.setPaintLabels(true);
			// Each move rewrites the shared m_FrameRate, which a running animator picks up when it
			// computes its next delay.
			m_FrameRateSlider.addChangeListener(new ChangeListener() 
			{
				public void stateChanged(ChangeEvent evt) 
				{
					m_FrameRate = m_FrameRateSlider.getValue(); 
				}
			});
			
			// Row 0 holds the slider across all seven columns; row 1 centres the five buttons
			// between two glue cells of weight 2; row 2 is a 10-pixel strut.
			int gridy = 0;
			add(m_FrameRateSlider, new GridBagConstraints(0, gridy, 7, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(20, 20, 20, 20), 0, 0));
			gridy++;
			
			add(Box.createHorizontalGlue(), new GridBagConstraints(0, gridy, 1, 1, 2.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			
			add(m_SaveButton, new GridBagConstraints(1, gridy, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			add(m_StopMovieButton, new GridBagConstraints(2, gridy, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			add(m_StepBackwardButton, new GridBagConstraints(3, gridy, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			add(m_StepForwardButton, new GridBagConstraints(4, gridy, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			add(m_PlayMovieButton, new GridBagConstraints(5, gridy, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			
			add(Box.createHorizontalGlue(), new GridBagConstraints(6, gridy, 1, 1, 2.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			gridy++;
			
			add(Box.createVerticalStrut(10), new GridBagConstraints(0, gridy, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			
			pack();
		}
		
		/**
		 * Hiding first stops any animation, so closing the window never leaves frames playing
		 * without a Stop button.
		 */
		@Override
		public void setVisible(boolean b)
		{
			if (!b)
			{
				_animating(false);
			}
			super.setVisible(b);
		}
		
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			String prop = evt.getPropertyName();
			if (prop.equals("VV.start_animate"))
			{
				// Play stays disabled while animating. An animator that Stop left waiting for its
				// next frame ends there, as it is no longer m_Animator, so one runs at a time.
				_animating(true);
				m_Animator = new _Animator();
				new Thread(m_Animator).start();
			}
			else if (prop.equals("VV.stop_animate"))
			{
				_animating(false);
			}
			else if (prop.equals("VV.movie_step_foreward"))
			{
				// Both step buttons go through _step, which wraps past either end.
				_step(m_Model.getCurrentFrame() + 1);
			}
			else if (prop.equals("VV.movie_step_backward"))
			{
				_step(m_Model.getCurrentFrame() - 1);
			}
			else if (prop.equals("VV.save_movie"))
			{
				// Created once with the AVI filter and reused on later saves.
				if (m_AVISaveFileChooser == null)
				{
					m_AVISaveFileChooser = new FileChooser();
					m_AVISaveFileChooser.setDialogTitle("Save AVI Movie");
					m_AVISaveFileChooser.setFileFilter(new AVIMovieFileChooserFilter());
				}
				if (m_AVISaveFileChooser.showSaveDialog(VolumeViewerDialog.this) == JFileChooser.APPROVE_OPTION)
				{
					File selFile = m_AVISaveFileChooser.getSelectedFile();
					// Adds ".avi" when the name lacks it, e.g. "spin" becomes "spin.avi"; the test
					// is case-sensitive, so "spin.AVI" becomes "spin.AVI.avi".
					if (!selFile.getName().endsWith(".avi"))
					{
						selFile = new File(selFile.getAbsolutePath() + ".avi");
					}
					try
					{
						// Passes 0.04 times the slider value, e.g. 2.0 at the default 50 or 4.0 at
						// 100.
						m_Model.makeMovie(selFile, 0.04 * m_FrameRate);
					}
					catch (Exception e)
					{
						JOptionPane.showMessageDialog(this, "<HTML>Failed to save movie<BR><BR>" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}
		
		/**
		 * Shows one frame: indexes wrap over 0..35, so 36 becomes 0 and -1 becomes 35; the image
		 * is fetched and set on the calling thread, and the slider and repaint are posted to the
		 * event thread.
		 */
		private void _step(int step)
		{
			if (step >= 36)
			{
				step = 0;
			}
			
			if (step < 0)
			{
				step = 35;
			}
			
			BufferedImage im = m_Model.getBufferedImage(step);
			m_DrawingPanel.setImage(step, im);

			final int st = step;
			// Setting the frame slider also fires its change listener, which fetches and sets the
			// same frame again.
			SwingUtilities.invokeLater(new RunnableWithArgs(st)
			{
				@Override
				public void run()
				{
					m_ControlsPanel.m_FrameSlider.setValue((Integer)getArgs()[0]);
					m_DrawingPanel.repaint();
				}
			});
		}
		
		/**
		 * Sets m_Stop on the drawing panel, which the animator checks after each delay, and
		 * enables Stop only while animating and the other four buttons only while not.
		 */
		private void _animating(boolean animating)
		{
			m_DrawingPanel.m_Stop = !animating;
			m_PlayMovieButton.setEnabled(!animating);
			m_StopMovieButton.setEnabled(animating);
			m_StepForwardButton.setEnabled(!animating);
			m_StepBackwardButton.setEnabled(!animating);
			m_SaveButton.setEnabled(!animating);
		}
	}
	
	/**
	 * Has no handlers; registering it on the glass pane is what makes the pane take mouse events
	 * while visible.
	 */
	private class _GlassPaneAdapter extends MouseAdapter
	{
	}
	
	/**
	 * Grid with one row per channel of the data-review model; each row is a check box, a color
	 * swatch and a range slider owned by a _ChannelRenderer.
	 */
	private class _ChannelList extends JPanel
	{
		/**
		 * Renderers in row order; after _update, the renderer at position i shows channel i.
		 */
		private ArrayList<_ChannelRenderer> m_Items;
		
		public _ChannelList()
		{
			super();
			
			setLayout(new GridBagLayout());
			
			m_Items = new ArrayList<_ChannelRenderer>();
		}
		
		/**
		 * Minimum and preferred sizes are both fixed at 10 by 100 pixels, whatever the number of
		 * rows.
		 */
		@Override
		public Dimension getMinimumSize()
		{
			return new Dimension(10, 100);
		}
		
		@Override
		public Dimension getPreferredSize()
		{
			return new Dimension(10, 100);
		}
		
		/**
		 * Adds or removes rows until there is one per channel, then refreshes all of them; an
		 * unchanged count only refreshes.
		 */
		private void _setNumberOfChannels()
		{
			int numberOfChannels = m_Model.getDRModel().getDRNumberOfChannels();
			if (numberOfChannels > m_Items.size())
			{
				for (int i = m_Items.size(); i < numberOfChannels; ++i)
				{
					_ChannelRenderer renderer = new _ChannelRenderer();
					m_Items.add(renderer);
					// Row i puts the check box in column 0, the swatch in column 1 and the slider
					// in column 2, which has five times the horizontal weight.
					add(renderer.m_CheckBox, new GridBagConstraints(0, i, 1, 1, 1.0, 1.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					add(renderer.m_ColorSwatch, new GridBagConstraints(1, i, 1, 1, 1.0, 1.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					add(renderer.m_MinMaxSlider, new GridBagConstraints(2, i, 1, 1, 5.0, 1.0,
						GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				}
			}
			else if (numberOfChannels < m_Items.size())
			{
				// Removes from the end downwards, e.g. four rows for two channels drops rows 3 and
				// then 2.
				for (int i = m_Items.size() - 1; i >= numberOfChannels; --i)
				{
					_ChannelRenderer renderer = m_Items.get(i);
					this.remove(renderer.m_CheckBox);
					this.remove(renderer.m_ColorSwatch);
					this.remove(renderer.m_MinMaxSlider);
					
					m_Items.remove(renderer);
				}
			}
			
			_update();
		}
		
		/**
		 * Refreshes every row against the protocol's wavelengths and the model's current channel
		 * selection.
		 */
		private void _update()
		{
			int index = 0;
			// 3D mode over all wavelengths; below, a second mode is taken over the selected
			// channels only, and each row uses both to decide whether it is usable.
			List<Wavelength> wlengths = m_Model.getDRModel().getDRImageStack().getProtocol().getWavelengths();
			ThreeDMode threeDMode = VolumeViewerUtils.get3DMode(wlengths);
			
			// Get the 3D mode of only the selected channels.
			List<Integer> chIndices = m_Model.getChannelIndices();
			List<Wavelength> chWlengths = new ArrayList<Wavelength>();
			// Each selected index is used as a position in the wavelength list.
			for (Integer chIndex : chIndices)
			{
				chWlengths.add(wlengths.get(chIndex));
			}
			ThreeDMode chMode = VolumeViewerUtils.get3DMode(chWlengths);
			
			// The sliders are set from the model here, so their listeners must not write back.
			m_ControlsPanel.m_IsListening = false;
			// The index increments per row, so the i-th renderer is bound to channel i.
			for (_ChannelRenderer renderer : m_Items)
			{
				renderer._update(index++, threeDMode, chMode);
			}
			m_ControlsPanel.m_IsListening = true;
		}
		
		/**
		 * Nested classes
		 */
		private class _ChannelRenderer
			implements RangeSliderEventListener,
				ActionListener, MouseListener
		{
			/**
			 * One row's widgets plus the channel index the row currently shows.
			 */
			private JCheckBox			m_CheckBox;
			private RangeSlider			m_MinMaxSlider;
			private int					m_Index;
			private _ColorSwatchPanel   m_ColorSwatch;
			
			public _ChannelRenderer()
			{
				// Index -1 until _update binds the row to a channel.
				m_ColorSwatch = new _ColorSwatchPanel(-1);
				m_ColorSwatch.addMouseListener(this);
				
				m_CheckBox = new JCheckBox();
				m_CheckBox.setOpaque(false);
				m_CheckBox.addActionListener(this);
				
				// Placeholder 0..100 range until _update sets real bounds.
				m_MinMaxSlider = new RangeSlider(0, 100, Color.black, Color.white, 8);
				m_MinMaxSlider.setCurrentMinValue(0);
				m_MinMaxSlider.setCurrentMaxValue(100);
				m_MinMaxSlider.addRangeSliderEventListener(this);
			}
			
			/**
			 * Toggles this row's channel in the model's selection.
			 */
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				m_Model.toggleChannelIndex(m_Index);
			}
			
			@Override
			public void rangeChanged(RangeSliderEvent evt)
			{
				// Skips slider moves made by _update while it loads values from the model.
				if (!m_ControlsPanel.m_IsListening)
				{
					return;
				}
				// Every range move by the user stores the new scaling and asks the model to rebuild
				// the frames for a blending change.
				Point2D.Double p = new Point2D.Double(evt.getRangeMinValue(), evt.getRangeMaxValue());
				m_Model.setScalingMinMax(m_Index, p);
				m_Model.updateFrames(ResetReason.BLENDING_CHANGE, new ArrayList<>());
			}

			@Override
			public void mouseClicked(MouseEvent evt)
			{
				// Opens a modal color chooser seeded with the color assigned to the swatch's
				// channel.
				_ColorSwatchPanel colorSwatch = (_ColorSwatchPanel)(evt.getSource());
				
				JColorChooser colorChooser = new JColorChooser();
				
				colorChooser.setColor(m_Model.getAssignedColor(Integer.valueOf(colorSwatch.m_Index)));
				
				// The dialog is modal; only its OK button assigns the chosen color.
				JColorChooser.createDialog(colorSwatch, "Choose a Color", true, colorChooser,
					e -> m_Model.setAssignedColor(colorSwatch._getIndex(), colorChooser.getColor()), null).setVisible(true);
				
				// The chooser is modal, so this repaint runs after it closes and shows any newly
				// assigned color.
				colorSwatch.repaint();
			}

			/**
			 * Only clicks matter; the other mouse callbacks are no-ops.
			 */
			@Override
			public void mousePressed(MouseEvent evt)
			{
			}

			@Override
			public void mouseReleased(MouseEvent evt)
			{
			}

			@Override
			public void mouseEntered(MouseEvent evt)
			{
			}

			@Override
			public void mouseExited(MouseEvent evt)
			{
			}
			
			/**
			 * Binds the row to a channel index and sets the check box, its label, the swatch and
			 * the slider from the model.
			 */
			private void _update(int index, ThreeDMode overall3DMode, ThreeDMode selChannelThreeDMode)
			{
				m_Index = index;
				
				Wavelength wavelength = (Wavelength)m_Model.getDRModel().getDRImageStack().getProtocol().getWavelengths().get(m_Index);
				String imageModeName = wavelength.getImageModeName();
				// The wavelength's image mode decides whether the channel counts as plain 3D,
				// deconvolution, or neither.
				boolean modeIs3D = ImageModeConfig.isMatchingAndValid(imageModeName, ImageModeConfig.IMAGE_TYPE_3D);
				boolean modeIsDeconvolution = ImageModeConfig.isMatchingAndValid(imageModeName, ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION);
				
				m_ColorSwatch._setIndex(m_Index);
				m_CheckBox.setSelected(m_Model.isSelectedChannelIndex(m_Index));
				m_CheckBox.setText(wavelength.wavelengthPairAsStrings1(false));
				Point2D minmax = m_Model.getScalingMinMax(m_Index);
				Point2D uiScalingMinMax = m_Model.getScalingUiMinMax(m_Index);
				
				boolean is3DVolume = false;
				// For example, when the selection's mode is THREE_D_DECON only deconvolution rows
				// pass, and plain 3D rows are disabled.
				if (overall3DMode == ThreeDMode.THREE_D_MIXED)
				{
					// Enabled when no channel is selected, or by a selected 3D or
					// deconvolution channel of the same kind.
					is3DVolume = (selChannelThreeDMode == ThreeDMode.NONE && (modeIs3D || modeIsDeconvolution)) ||
						(selChannelThreeDMode == ThreeDMode.THREE_D && modeIs3D) ||
						(selChannelThreeDMode == ThreeDMode.THREE_D_DECON && modeIsDeconvolution);
				}
				else
				{
					// Otherwise a row is usable only when its own kind matches the stack-wide
					// mode; any other combination leaves it unusable.
					is3DVolume = (overall3DMode == ThreeDMode.THREE_D && modeIs3D) ||
						(overall3DMode == ThreeDMode.THREE_D_DECON && modeIsDeconvolution);
				}
				
				// Unusable rows get a neutral 0..100 slider and all three widgets disabled.
				if (!is3DVolume)
				{
					m_MinMaxSlider.setRange(0, 100);
					m_MinMaxSlider.setCurrentMinValue(0);
					m_MinMaxSlider.setCurrentMaxValue(100);
					m_MinMaxSlider.setEnabled(false);
					
					m_CheckBox.setEnabled(false);
					m_ColorSwatch.setEnabled(false);
				}
				else if (m_CheckBox.isSelected() && 
					(minmax != null) &&	((minmax.getY() != 0) || (minmax.getX() != 0)))
				{
					// Selected rows with a scaling pair other than (0, 0) use the UI range as
					// bounds and the scaling pair as thumbs, truncated to int, e.g. scaling
					// 200.7..4000.2 with UI 50..6000 gives thumbs 200 and 4000.
					double minUi = uiScalingMinMax.getX();
					double maxUi = uiScalingMinMax.getY();
					m_MinMaxSlider.setRange((int)minUi, (int)maxUi);
					
					double min = minmax.getX();
					double max = minmax.getY();
					m_MinMaxSlider.setCurrentMinValue((int)min);
					m_MinMaxSlider.setCurrentMaxValue((int)max);
					m_MinMaxSlider.setEnabled(true);
					m_CheckBox.setEnabled(true);
					m_ColorSwatch.setEnabled(true);
				}
				else
				{
					// Usable rows that are unselected or not yet scaled keep the check box and
					// swatch enabled so the channel can be picked, but get a reset, disabled
					// slider.
					m_MinMaxSlider.setRange(0, 100);
					m_MinMaxSlider.setCurrentMinValue(0);
					m_MinMaxSlider.setCurrentMaxValue(100);
					m_MinMaxSlider.setEnabled(false);
					m_CheckBox.setEnabled(true);
					m_ColorSwatch.setEnabled(true);
				}
			}
		}
		
		/**
		 * Small panel that paints the model's color for its channel index.
		 */
		private class _ColorSwatchPanel extends JPanel
		{
			/**
			 * Returned as both preferred and maximum size, 16 by 16.
			 */
			Dimension m_Dims = new Dimension(16, 16);
			private int m_Index = 0;
			
			public _ColorSwatchPanel(int index)
			{
				super();
				
				m_Index = index;
			}
			
			private void _setIndex(int index)
			{
				m_Index = index;
				repaint();
			}
			
			private int _getIndex()
			{
				return m_Index;
			}
			
			@Override
			public void paintComponent(Graphics g)
			{
				// The color is looked up on each paint, so a model change shows on the next
				// repaint.
				Color color = m_Model.getAssignedColor(m_Index);
				
				Graphics2D g2D = (Graphics2D)g;
				
				g2D.clearRect(0, 0, getWidth(), getHeight());
				
				g2D.setColor(color);
				// A 16-pixel square centred in the panel, e.g. a 30 by 20 panel draws it from (7,
				// 2).
				g2D.fillRect(getWidth() / 2 - 8, getHeight() / 2 - 8, 16, 16);
			}
			
			@Override
			public Dimension getPreferredSize()
			{
				return m_Dims;
			}
			
			@Override
			public Dimension getMaximumSize()
			{
				return m_Dims;
			}
		}
	}
	
	/**
	 * Runs on its own thread, started by the Play button. It loops over frames 0..35, beginning at
	 * the model's current frame, until m_DrawingPanel.m_Stop is set or a later Play replaces it as
	 * m_Animator. Images are fetched and handed to the drawing panel on this thread; only the slider
	 * update and the repaint are posted to the event thread.
	 */
	private class _Animator extends RunnableWithArgs
	{
		/**
		 * Carries no arguments; run works from the dialog's fields.
		 */
		public _Animator()
		{
			super();
		}

		public void run()
		{
			// Resumes from the frame currently shown rather than from 0.
			int frame = m_Model.getCurrentFrame();
			for (;;)
			{
				BufferedImage im = m_Model.getBufferedImage(frame);
				m_DrawingPanel.setImage(frame, im);
				
				final int st = frame;
				// The frame is passed as an argument so the event-thread task uses this
				// iteration's value.
				SwingUtilities.invokeLater(new RunnableWithArgs(st)
				{
					@Override
					public void run()
					{
						m_ControlsPanel.m_FrameSlider.setValue((Integer)getArgs()[0]);
						m_DrawingPanel.repaint();
					}
				});

				// Advanced before the delay; wrapping happens after the stop check.
				++frame;
				
				try
				{
					// Delay in milliseconds is 10 + 1000 × (100 − rate) / 50, e.g. rate 100 gives
					// 10, 50 gives 1010 and 0 gives 2010; an interrupt only cuts the delay short.
					Thread.sleep(10 + (int)((double)1000 * (double)(100 - m_FrameRate) / 50.0));
				}
				catch (InterruptedException ie)
				{
				}
				
				// Tested after the delay, so Stop or a newer Play takes effect within one delay,
				// up to about 2 seconds at rate 0.
				if (m_DrawingPanel.m_Stop || m_Animator != this)
					break;
				
				// Frame 35 is followed by 0.
				if (frame >= 36)
				{
					frame = 0;
				}
			}
		}
	}
	
	/**
	 * Holds the drawing and navigation panels as cards named by their DisplayMode values, so
	 * showing a mode's name switches the view.
	 */
	private class _ViewerCardPanel extends JPanel
	{
		public _ViewerCardPanel()
		{
			super();
			
			setLayout(new CardLayout());
			add(m_DrawingPanel, VolumeViewerResources.DisplayMode.RENDER.toString());
			add(m_NavigationPanel, VolumeViewerResources.DisplayMode.NAVIGATE.toString());
		}
	}
	
	/**
	 * Left-side controls: well, field and time point selectors, a region split button whose menu
	 * holds the ROI spinners and Z clip slider, the channel list and the viewing-angle slider.
	 * Model events refresh these widgets and user edits are written back to the model.
	 */
	private class _VolumeViewerControls extends JPanel
		implements PropertyChangeListener
	{
		private JLabel	m_WellListLabel;
		private DRWellListComboBox m_WellListComboBox;
		private DRFieldSpinner m_FieldSpinner;
		private JLabel m_FieldLabel;
		private DRTimePointSpinner m_TimePointSpinner;
		private JLabel m_TimePointLabel;
		private JLabel m_RoiXLabel;
		private JLabel m_RoiYLabel;
		private JLabel m_RoiWLabel;
		private JSpinner m_RoiXSpinner;
		private JSpinner m_RoiYSpinner;
		private JSpinner m_RoiWSpinner;
		private JSpinner m_RoiHSpinner;
		private JSlider	m_FrameSlider;
		private JLabel m_RoiHLabel;
		private _ChannelList m_ChannelList;
		/**
		 * False while the controls are being loaded from the model; the ROI spinner, Z clip and
		 * channel range listeners return early during that time.
		 */
		private boolean m_IsListening = true;
		private SplitButton m_RoiButton;
		private JLabel m_RoiLabel;
		/**
		 * Starts at 0..3 and is reloaded from the model's Z range on CREATING_FRAMES and
		 * VV.z_clip.
		 */
		private RangeSlider m_ZClipSlider;
		private JLabel m_ZRangeLabel;
		
		public _VolumeViewerControls()
		{
			super();
			setLayout(new GridBagLayout());
			
			IDataReviewViewerModel drModel = m_Model.getDRModel();
			
			// Well selection
			m_WellListLabel = new JLabel("   Well: ", SwingConstants.RIGHT);
			m_WellListLabel.setToolTipText("Select the well to view.");
			m_WellListComboBox = new DRWellListComboBox(drModel);
			
			// Field selection
			BoxerSpinnerNumberModel spinModel = new BoxerSpinnerNumberModel(1, 1, 1, 1);
			m_FieldSpinner = new DRFieldSpinner(spinModel, m_Model.getDRModel());
			m_FieldSpinner.setMaximum(1);	// We don't allow viewing more than one field.

			m_FieldLabel = new JLabel("   Field: ", SwingConstants.RIGHT);
			m_FieldLabel.setToolTipText("Select the field number to view.");
			
			// Time point
			spinModel = new BoxerSpinnerNumberModel(1, 1, 1, 1);
			m_TimePointSpinner = new DRTimePointSpinner(spinModel, m_Model.getDRModel());
			m_TimePointLabel = new JLabel("   Time Point: ", SwingConstants.RIGHT);
			m_TimePointLabel.setToolTipText("Select the time point to view.");
			
			// Region of Interest 
			m_RoiLabel = new JLabel("Region: ", SwingConstants.RIGHT);
			m_RoiLabel.setToolTipText("Select a sub-region within the image. Use small regions to avoid obscuration.");
			
			m_RoiXLabel = new JLabel("<HTML>X<sub>center:", SwingConstants.RIGHT);
			m_RoiYLabel = new JLabel("<HTML>Y<sub>center:", SwingConstants.RIGHT);
			m_RoiWLabel = new JLabel("Width:", SwingConstants.RIGHT);
			m_RoiHLabel = new JLabel("Height:", SwingConstants.RIGHT);
			m_ZRangeLabel = new JLabel("Z Range:", SwingConstants.RIGHT);
			
			// The spinners start from the model's current ROI centre X and Y, width and height,
			// each limited to 0..2048 in steps of 1.
			Rectangle roi = m_Model.getROI();
			BoxerSpinnerNumberModel spinModelRoi = new BoxerSpinnerNumberModel((int)roi.getCenterX(),
				0, 2048, 1); // ROI center X
			BoxerSpinnerNumberModel spinModelRoiW = new BoxerSpinnerNumberModel(roi.width, 0, 
					2048, 1); // ROI-Width
			BoxerSpinnerNumberModel spinModelRoiY = new BoxerSpinnerNumberModel((int)roi.getCenterY(),
				0, 2048, 1); // ROI center Y
			BoxerSpinnerNumberModel spinModelRoiH = new BoxerSpinnerNumberModel(roi.height, 0, 
				2048, 1); // ROI-Height
			m_RoiXSpinner = new BoxerNumberSpinner(spinModelRoi);
			m_RoiYSpinner = new BoxerNumberSpinner(spinModelRoiY);
			m_RoiWSpinner = new BoxerNumberSpinner(spinModelRoiW);
			m_RoiHSpinner = new BoxerNumberSpinner(spinModelRoiH);
			
			// The initial 0..3 span matches the minimum span of 3 that the range listener
			// enforces.
			m_ZClipSlider = new RangeSlider(0, 3, Color.black, Color.black, 11);
			m_ZClipSlider.setCurrentMinValue(0);
			m_ZClipSlider.setCurrentMaxValue(3);
			m_ZClipSlider.setPreferredSize(new Dimension(220, 100));
			
			// The main button toggles navigate mode; its menu holds roiPanel.
			m_RoiButton = new SplitButton("Setup...");
			m_RoiButton.setPreferredSize(new Dimension(120, 28));
			m_RoiButton.setToolTipText("<HTML>Select a rectangular sub-region within the image.<BR>Press the left side to select the region with the mouse.<BR>Press the right side to view/adjust the cropping values.");
			
			// Channels
			m_ChannelList = new _ChannelList();
			
			// Frame slider
			int numFrames = 36;
			// 37 positions, 0 to 36, labelled every 9 ticks as 0, 90, 180, 270 and 360; the
			// listener treats 36 as frame 0.
			m_FrameSlider = new JSlider(0, numFrames, 0);
			Hashtable htable = new Hashtable();
			htable.put(new Integer(0), new JLabel("0"));
			htable.put(new Integer(numFrames / 4), new JLabel("90"));
			htable.put(new Integer(2 * numFrames / 4), new JLabel("180"));
			htable.put(new Integer(3 * numFrames / 4), new JLabel("270"));
			htable.put(new Integer(numFrames), new JLabel("360"));
			m_FrameSlider.setLabelTable(htable);
			m_FrameSlider.setMinorTickSpacing(1);
			m_FrameSlider.setPaintTicks(true);
			m_FrameSlider.setPaintLabels(true);
			
			m_FrameSlider.setToolTipText("Slide the bar to view different orientations about the axis of rotation.");
			
			// Row 0 holds centre X and Y, row 1 width and height, row 2 the Z clip slider across
			// three columns.
			JPanel roiPanel = new JPanel();
			roiPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			roiPanel.setLayout(new GridBagLayout());
			int row = 0;
			roiPanel.add(m_RoiXLabel, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			roiPanel.add(m_RoiXSpinner, new GridBagConstraints(1, row, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			roiPanel.add(m_RoiYLabel, new GridBagConstraints(2, row, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 20, 0, 0), 0, 0));
			roiPanel.add(m_RoiYSpinner, new GridBagConstraints(3, row, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			row++;
			roiPanel.add(m_RoiWLabel, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			roiPanel.add(m_RoiWSpinner, new GridBagConstraints(1, row, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			roiPanel.add(m_RoiHLabel, new GridBagConstraints(2, row, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 20, 0, 0), 0, 0));
			roiPanel.add(m_RoiHSpinner, new GridBagConstraints(3, row, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			
			row++;
			roiPanel.add(m_ZRangeLabel, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			roiPanel.add(m_ZClipSlider, new GridBagConstraints(1, row, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			
			m_RoiButton.getMenu().add(roiPanel);
			
			// Layout
			row = 0;
			// Column layout: well, field, time point, region, then the channel heading and list,
			// then the viewing-angle heading and frame slider.
			add(m_WellListLabel, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			add(m_WellListComboBox, new GridBagConstraints(1, row, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			row++;
			add(m_FieldLabel, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			add(m_FieldSpinner, new GridBagConstraints(1, row, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			row++;
			add(m_TimePointLabel, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			add(m_TimePointSpinner, new GridBagConstraints(1, row, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			row++;

			add(m_RoiLabel, new GridBagConstraints(0, row, 1, 1, 0.1, 0.1, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			add(m_RoiButton, new GridBagConstraints(1, row, 1, 1, 0.1, 0.1, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			
			// Stick in a spacer
			add(Box.createHorizontalStrut(100), new GridBagConstraints(2, row, 2, 1, 0.1, 0.1, GridBagConstraints.CENTER, 
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			row++;

			JScrollPane chScrollPane = new JScrollPane();
			chScrollPane.setViewportView(m_ChannelList);
			
			add(new JLabel("<HTML><U>Channels"), new GridBagConstraints(0, row, 4, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			row++;
			// Vertical weight 5 gives the channel list most of the spare height.
			add(chScrollPane, new GridBagConstraints(0, row, 4, 1, 1.0, 5.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0 , 0), 0, 0));
			row++;
			
			add(new JLabel("<HTML><U>Viewing Angle"), new GridBagConstraints(0, row, 4, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(20, 0, 0, 0), 0, 0));
			row++;
			add(m_FrameSlider, new GridBagConstraints(0, row, 4, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, 
				GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 20), 0, 0));
			
			// Model events call propertyChange directly.
			m_Model.addPropertyChangeListener(this);
			// Also listens to the data-review model for stack changes and well, field or time
			// point changes. The image stack reader fires them on its worker thread, so they are
			// handled on the event thread, as the model's own events are.
			m_Model.getDRModel().addPropertyChangeListener(evt ->
			{
				if (SwingUtilities.isEventDispatchThread())
					propertyChange(evt);
				else
					SwingUtilities.invokeLater(() -> propertyChange(evt));
			});
			
			// Listeners are attached last, after every widget exists and holds its initial value.
			_addListeners();
		}
		
		/**
		 * Enters region selection: the split button reads "Done", the navigation panel starts from
		 * the model's ROI, the navigate card shows and the model's display mode changes.
		 */
		public void setNavigateMode()
		{
			m_RoiButton.getMainButton().setText("Done");
			m_NavigationPanel.setLocalRoi(m_Model.getROI());
			((CardLayout)m_CardPanel.getLayout()).show(m_CardPanel, VolumeViewerResources.DisplayMode.NAVIGATE.toString());
			m_Model.setDisplayMode(VolumeViewerResources.DisplayMode.NAVIGATE);
		}
		
		/**
		 * Refreshes widgets from data-review and model events by name; the ROI and Z clip
		 * refreshes clear m_IsListening so their own listeners do not write back.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			String propName = evt.getPropertyName();
			if (propName.equals("DataReview.image_stack_change") ||
				propName.equals("DataReview.iwfctz_change"))
			{
				// Checked only when assertions are enabled.
				assert(m_Model != null && m_Model.getDRModel() != null && m_Model.getDRModel().getDRImageStack() != null);
				
				// Start with the first channel that is a valid compositing channel.
				Integer[] sel = {VolumeViewerUtils.findFirstValidChannel(m_Model.getDRModel().getDRImageStack().getProtocol().getWavelengths())};
				// Each stack or well, field or time point change resets the selection to that
				// single channel.
				m_Model.setChannelIndices(Arrays.asList(sel));
				// Resized after the selection is set, because _update reads the selection.
				m_ChannelList._setNumberOfChannels();
				m_FieldSpinner.setEnabled(true);
			}
			else if (propName.equals("VV.min_max"))
			{
				// The wavelength index arrives as the old value; the new scaling comes from the
				// auto-scaling helpers.
				int wavelengthIndex = (Integer)evt.getOldValue();
				Point2D.Double p = new Point2D.Double(_getAutoScalingMin(wavelengthIndex),
					_getAutoScalingMax(wavelengthIndex));
				m_Model.setScalingMinMax(wavelengthIndex, p);
				
				// Update UI Range
				// The UI min and max extend below the scaling min and above the scaling max,
				// so the user can set values outside the auto-scaled range.
				Point2D.Double uiScalingMinMax = new Point2D.Double(0.25 * p.getX(), 1.5 * p.getY());
				// E.g. scaling 200..4000 gives a UI range of 50..6000.
				m_Model.setScalingUiMinMax(wavelengthIndex, uiScalingMinMax);
				// Rows refresh before the frames are rebuilt, so the slider shows the new range.
				m_ChannelList._update();
				// The frames are blended again with the new range, as after a range move.
				m_Model.updateFrames(ResetReason.BLENDING_CHANGE, new ArrayList<>());
			}
			else if (propName.equals("VV.channel_removed"))
			{
				m_ChannelList._update();
			}
			else if (propName.equals("VV.state"))
			{				
				State state = (State)evt.getNewValue();
				// Only CREATING_FRAMES refreshes the ROI and Z clip widgets; other states are
				// ignored here.
				if (state == State.CREATING_FRAMES)
				{
					m_IsListening = false;
					// Honor the global ROI, which the user might have set.
					Rectangle roi = m_Model.getROI();
					m_RoiWSpinner.setValue((int)roi.getWidth());
					m_RoiHSpinner.setValue((int)roi.getHeight());
					m_RoiXSpinner.setValue((int)roi.getCenterX());
					m_RoiYSpinner.setValue((int)roi.getCenterY());
					m_ZClipSlider.setRange(m_Model.getZClipRangeMin(), m_Model.getZClipRangeMax());
					m_ZClipSlider.setCurrentMinValue(m_Model.getZClipMin());
					m_ZClipSlider.setCurrentMaxValue(m_Model.getZClipMax());
					m_IsListening = true;
				}
			}
			else if (propName.equals("VV.roi"))
			{
				// The same ROI refresh as for CREATING_FRAMES, without the Z clip.
				m_IsListening = false;
				Rectangle roi = m_Model.getROI();
				m_RoiWSpinner.setValue((int)roi.getWidth());
				m_RoiHSpinner.setValue((int)roi.getHeight());
				m_RoiXSpinner.setValue((int)roi.getCenterX());
				m_RoiYSpinner.setValue((int)roi.getCenterY());
				m_IsListening = true;
			}
			else if (propName.equals("VV.z_clip"))
			{
				// Range first, then thumbs, so the thumb values fall inside the new bounds.
				m_IsListening = false;
				m_ZClipSlider.setRange(m_Model.getZClipRangeMin(), m_Model.getZClipRangeMax());
				m_ZClipSlider.setCurrentMinValue(m_Model.getZClipMin());
				m_ZClipSlider.setCurrentMaxValue(m_Model.getZClipMax());
				m_IsListening = true;
			}
		}
		
		/**
		 * Wires the frame slider, ROI spinners, region button and Z clip slider to the model;
		 * called once from the constructor.
		 */
		private void _addListeners()
		{
			m_FrameSlider.addChangeListener(new ChangeListener() 
			{
				@Override
				public void stateChanged(ChangeEvent evt) 
				{
					// This listener has no m_IsListening check, so setValue calls from _step and
					// the animator also run it.
					int frame = m_FrameSlider.getValue();
					
					// Handle the case where the user scrolls to the last tick (360 degrees). We want
					// to interpret that as frame 0.
					if (frame == 36)
						frame = 0;
					// Fetches and sets the frame's image on the event thread, then repaints.
					BufferedImage im = m_Model.getBufferedImage(frame);
					
					m_DrawingPanel.setImage(frame, im);
					m_DrawingPanel.repaint();
				}
			});
			
			m_RoiXSpinner.addChangeListener(new ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent evt)
				{
					// Each ROI spinner writes one value to the model, e.g. a width of 200 calls
					// setROIWidth(200).
					if (!m_IsListening)
					{
						return;
					}
					Integer roiX = (Integer)m_RoiXSpinner.getValue();
					m_Model.setROICenterX(roiX);
				}
			});
			
			m_RoiWSpinner.addChangeListener(new ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent evt)
				{
					if (!m_IsListening)
					{
						return;
					}
					Integer roiW = (Integer)m_RoiWSpinner.getValue();
					m_Model.setROIWidth(roiW);
				}
			});
			
			m_RoiYSpinner.addChangeListener(new ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent evt)
				{
					if (!m_IsListening)
					{
						return;
					}
					Integer roiY = (Integer)m_RoiYSpinner.getValue();
					m_Model.setROICenterY(roiY);
				}
			});
			
			m_RoiHSpinner.addChangeListener(new ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent evt)
				{
					if (!m_IsListening)
					{
						return;
					}
					Integer roiH = (Integer)m_RoiHSpinner.getValue();
					m_Model.setROIHeight(roiH);
				}
			});
			
			// From RENDER it enters navigate mode; otherwise it applies the navigation panel's ROI
			// and returns to the render view.
			m_RoiButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent evt)
				{
					if (m_Model.getDisplayMode() == VolumeViewerResources.DisplayMode.RENDER)
					{
						setNavigateMode();
					}
					else
					{
						m_RoiButton.getMainButton().setText("Setup...");
						// setROI returns true when it applies the ROI; only then is the current
						// frame's image cleared by passing null.
						if (m_Model.setROI(m_NavigationPanel.getLocalRoi()))
						{
							m_DrawingPanel.setImage(m_Model.getCurrentFrame(), null);
						}
						((CardLayout)m_CardPanel.getLayout()).show(m_CardPanel, VolumeViewerResources.DisplayMode.RENDER.toString());
						m_Model.setDisplayMode(VolumeViewerResources.DisplayMode.RENDER);
					}
				}
			});
			
			m_ZClipSlider.addRangeSliderEventListener(new RangeSliderEventListener()
			{
				@Override
				public void rangeChanged(RangeSliderEvent evt)
				{
					if (!m_IsListening)
					{
						return;
					}
					
					// Enforce a minimum range to avoid degeneracies.
					int min = evt.getRangeMinValue();
					int max = evt.getRangeMaxValue();
					// Spans under 3 widen to exactly 3, e.g. in range 0..20, 5..6 becomes 4..7 and
					// 0..1 becomes 0..3; 19..20 first gives 18..21, which is pulled back to
					// 17..20.
					if (max - min < 3)
					{
						// Try decrementing the lower.
						min = Math.max(m_Model.getZClipRangeMin(), min - 1);
						max = min + 3;
						// If we exceeded the max... it should be at least 3 and there should be room
						// to move it down. 
						if (max > m_Model.getZClipRangeMax())
						{
							max = m_Model.getZClipRangeMax();
							min = max - 3;
						}
					}
					// The adjusted pair, or the user's pair when it spans 3 or more, goes to the
					// model.
					m_Model.setZClip(min, max, true);
				}
			});
		}
	}
	
}
