/*
 * Builds the toolbar for a multi-image viewer. Optional controls are added one at a time by
 * separate add* calls: an animation drop-down, a single-channel or combined wavelength/colour
 * popup, movie and volume-viewer buttons, a refresh-rate spinner and a layout grid picker. Each
 * click handler reads the container's focused renderer when it fires, so the controls always act
 * on whatever view currently has focus. Wavelength popups are undecorated dialogs that hide when
 * they lose focus or when the main frame is activated. A layout change resizes the grid and hands
 * the new panel list to the wavelength chooser. Drags export through a transfer handler, and drops
 * are forwarded as a renderer-swap request.
 */
package com.api.applications.boxer.ui.imageviewers;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.events.DataReviewEvent;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImageViewLayoutSetupEvent;
import com.api.applications.boxer.listeners.ImageViewLayoutSetupEventListener;
import com.api.applications.boxer.ui.components.datareview.DRAnimationPanel;
import com.api.applications.boxer.ui.components.userdefined.ActionButton;
import com.api.applications.boxer.ui.components.userdefined.DropDownButton;
import com.api.applications.boxer.ui.components.userdefined.RefreshRateSpinner;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.renderers.CompositeViewer;
import com.api.applications.boxer.ui.datareview.renderers.IDataReviewRenderer;
import com.api.applications.boxer.ui.datareview.renderers.IMultipleRendererContainer;
import com.api.applications.boxer.ui.dialogs.explorer.MovieSetupDialog;
import com.api.applications.boxer.ui.dialogs.volumeviewer.VolumeViewerDialog;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIActionButton;
import com.api.applications.boxer.ui.panels.ColorImageWavelengthColorMapSetupPanel;
import com.api.applications.boxer.ui.panels.ImageViewLayoutSetupPanel;
import com.api.applications.boxer.ui.panels.SingleChannelWavelengthColorMapSetupPanel;
import com.api.applications.boxer.ui.panels.utils.DataReviewTransferHandler;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.framework.util.SimpleImageIcon;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.TransferHandler;

/**
 * Implements three interfaces so the toolbar can act as a drag source (mouse motion), supply the
 * key identifying its renderer, and receive the objects dropped onto it.
 */
public class MultiImageMasterToolBar extends ViewerToolBar 
	implements DataReviewTransferHandler.IObjectTransfer, DataReviewTransferHandler.IKeyProvider, MouseMotionListener
{
	/**
	 * Holds the same object that the constructor passes to super as a Container, kept here with
	 * its interface type so the layout listener can read and set rows and columns.
	 */
	private final IMultipleRendererContainer m_LayoutManager;
    
    //////// Table ///////////////////
    private DropDownButton m_TableButton;
    /**
     * Grid picker shown in the table button's drop-down menu; it stays null until addTableControl
     * runs.
     */
    private ImageViewLayoutSetupPanel m_ImageViewLayoutSetupPanel;

    ///////// Wave Length Chooser ////
    private DropDownButton m_WavelengthChooserButton;
    /**
     * Both wavelength add methods write this field, so the last one called owns it. release sets
     * it to null, which is why later users check it for null.
     */
    private SingleChannelWavelengthColorMapSetupPanel m_SingleChannelWavelengthChooserPanel;
    /**
     * Undecorated dialog used in place of the button's own drop-down menu, so it can hold full
     * setup panels.
     */
    private JDialog m_WavelengthChooserPopup;
    
    ///////// Movie ///////////////////
    private ActionButton m_MovieButton;
  
    /**
     * Renderer whose key getKey returns; it must implement IKeyProvider, because getKey casts it.
     */
    private IDataReviewRenderer m_Renderer;
    ///////// Animation ///////////////
    private DropDownButton m_AnimationButton;
    private DRAnimationPanel m_AnimationPanel;
    /**
     * Null until addRefreshRateControl runs, and not read anywhere else in this class.
     */
    private BoxerNumberSpinner m_RefreshRateSpinner = null;
    private IUIActionButton s_VolumeRendererButton;
    /**
     * Created on the first volume-viewer click and reused by every later click.
     */
    private VolumeViewerDialog m_VVDialog;
    //////////////////////////////
    public static ImageIcon s_MovieIcon = SimpleImageIcon.loadImageIcon("/images/play_movie20.png");
    public static ImageIcon s_VolViewerIcon = SimpleImageIcon.loadImageIcon("/images/vol_viewer20.png");
    /**
     * Static, so a single movie dialog is shared by every toolbar instance. Its position is set
     * only when it is created, below the movie button of whichever toolbar was clicked first.
     */
    private static MovieSetupDialog s_MovieDialog = null;
 
    /**
     * layoutmgr must be both an IMultipleRendererContainer and a Container, because it is cast for
     * super. No controls are built here; the caller chooses them through the add* methods.
     */
    public MultiImageMasterToolBar(BoxerAppWindow mainFrame, IMultipleRendererContainer parent, IDataReviewRenderer renderer, 
    		IMultipleRendererContainer layoutmgr, IViewerImagePanelProvider panelProvider) {
        super(mainFrame, parent, (Container)layoutmgr, panelProvider);
        m_Renderer = renderer;
        this.m_LayoutManager = layoutmgr;
    }


    //////////////////////////////////////
    // public api //
    //////////////////////////////////////
    public void addAnimationControl(IDataReviewViewerModel model)
    {
        // Each add* method appends its control at the current end of the toolbar, so the order of
        // calls sets the order of the buttons.
        m_AnimationButton = new DropDownButton(SimpleImageIcon.loadImageIcon("/images/refresh1_24.gif"));
    	
        m_AnimationButton.setToolTipText("Display images in an animation loop...");
        m_AnimationButton.setMargin(new Insets(0,6,0,6));
        
        // Setting all four sizes fixes the button at 50x26, so the toolbar layout cannot stretch
        // or shrink it.
        Dimension d = new Dimension(50,  26);
        m_AnimationButton.setSize(d);
        m_AnimationButton.setPreferredSize(d);
        m_AnimationButton.setMinimumSize(d);
        m_AnimationButton.setMaximumSize(d);
        // Double.valueOf(26.0).intValue() gives 26, so the menu opens at the button's bottom edge.
        m_AnimationButton.setDropDownLocation(new Point(0, Double.valueOf(d.getHeight()).intValue()));
        m_AnimationButton.setTriangleSize(5);
 
        // The animation panel is built from the caller's model and opens through the
        // DropDownButton's normal menu handling.
        m_AnimationPanel = new DRAnimationPanel(model);
        m_AnimationButton.getMenu().add(m_AnimationPanel);
 
        add(m_AnimationButton);
    
    }
    
	//////////////////////////////////////////////////////////////////////////////////////////////////
    public void addCombinedWavelengthControl()
    {
        // Combined variant for composite viewers: the popup stacks a single-channel panel above a
        // colour-image panel.
        m_WavelengthChooserButton  =   new DropDownButton(SimpleImageIcon.loadImageIcon("/images/wavelength20.png"));
        m_WavelengthChooserButton.setToolTipText("Choose channels and colors to display.");
        m_WavelengthChooserButton.setMargin(new Insets(0,6,0,6));
 
        Dimension d = new Dimension(50, 26);
        m_WavelengthChooserButton.setSize(d);
        m_WavelengthChooserButton.setPreferredSize(d);
        m_WavelengthChooserButton.setMinimumSize(d);
        m_WavelengthChooserButton.setMaximumSize(d);
        m_WavelengthChooserButton.setDropDownLocation(new Point(0, Double.valueOf(d.getHeight()).intValue()));
        m_WavelengthChooserButton.setTriangleSize(5);
        
        // create the dialog box for the display
        m_WavelengthChooserPopup = new JDialog(m_Parent);
        // An undecorated dialog looks like a drop-down rather than a separate window.
        m_WavelengthChooserPopup.setUndecorated(true);
               
        // create the setup panels for the channel and color chooser
        m_WavelengthChooserPopup.setLayout(new BorderLayout());
        m_SingleChannelWavelengthChooserPanel = new SingleChannelWavelengthColorMapSetupPanel(m_WavelengthChooserPopup);
        m_SingleChannelWavelengthChooserPanel.setBorder(BorderFactory.createTitledBorder("Single Channel Images"));
        // Columns 0 and 3 are hidden only in this combined chooser; the single-channel variant
        // leaves every column visible.
        m_SingleChannelWavelengthChooserPanel.hideColumn(0);
        m_SingleChannelWavelengthChooserPanel.hideColumn(3);
        
        m_ColorImageWavelengthColorMapPanel = new ColorImageWavelengthColorMapSetupPanel( m_WavelengthChooserPopup );
        m_ColorImageWavelengthColorMapPanel.setBorder(BorderFactory.createTitledBorder("Color Image"));
        
        m_WavelengthChooserPopup.add(m_SingleChannelWavelengthChooserPanel, BorderLayout.NORTH);
        m_WavelengthChooserPopup.add(m_ColorImageWavelengthColorMapPanel, BorderLayout.CENTER);
        // pack gives an initial size, but each click resets the size from the panels' current
        // preferred sizes.
        m_WavelengthChooserPopup.pack();
        m_WavelengthChooserPopup.setFocusable(true);
        m_WavelengthChooserPopup.setEnabled(true);
        // replace the button's own drop-down handling with the popup dialog
        m_WavelengthChooserButton.removeActionListener(m_WavelengthChooserButton);
        // The popup opens only while it is hidden; a click while it is showing does nothing here,
        // and focus loss is what closes it.
        m_WavelengthChooserButton.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e)
            {
                if((m_WavelengthChooserPopup != null) && (!m_WavelengthChooserPopup.isVisible())) 
                {
                	// place the popup just below the button
                	m_WavelengthChooserPopup.setLocation( m_WavelengthChooserButton.getLocationOnScreen().x,
                			m_WavelengthChooserButton.getLocationOnScreen().y + m_WavelengthChooserButton.getHeight());
                	// The width is the wider of the two panels and the height is their sum; for
                	// example, panels of 300x120 and 260x90 give a 300x210 popup.
                	int totalWidth = Math.max(m_SingleChannelWavelengthChooserPanel.getPreferredSize().width, m_ColorImageWavelengthColorMapPanel.getPreferredSize().width);
                	int totalHeight = m_SingleChannelWavelengthChooserPanel.getPreferredSize().height + 
                		m_ColorImageWavelengthColorMapPanel.getPreferredSize().height;
                	
                	m_WavelengthChooserPopup.setSize(new Dimension(totalWidth, totalHeight));
                	
                	GuiUtil.adjustWindowToApp(m_WavelengthChooserPopup);
                	
                	// The panels are refreshed only when the focused renderer is a
                	// CompositeViewer; otherwise the popup shows its previous contents.
                	if((m_Container != null) && (m_Container.getFocusedRenderer() != null) && (m_Container.getFocusedRenderer() instanceof CompositeViewer))
                	{
                		List<ViewerImagePanel> listOfAllPanels = m_Container.getFocusedRenderer().getAllImagePanels();
                	
                		List<ViewerImagePanel> viewerPanels = new ArrayList<ViewerImagePanel>();
                		ViewerImagePanel colorImagePanel = null;
                	
                		// Single-channel panels keep their order in the list. If more than one
                		// colour panel is present, the last one found is used.
                		for(ViewerImagePanel panel : listOfAllPanels)
                		{
                			if(panel instanceof SingleChannelViewerImagePanel)
                			{
                				viewerPanels.add(panel);
                			}
                			else if (panel instanceof ColorViewerImagePanel)
                			{
                				colorImagePanel = panel;
                			}
                		}
                		
                		m_SingleChannelWavelengthChooserPanel.setListOfPanels(viewerPanels);
                		// idx counts positions in the filtered list, so chooser row i matches the
                		// i-th single-channel panel, not its place in the full list.
                		int idx = 0;
                		for(ViewerImagePanel panel : viewerPanels)
                		{
                			m_SingleChannelWavelengthChooserPanel.updateWavelengthFromColorMapChange(idx++, panel);
                		}
                		// The colour panel is bound to the composite viewer's scaling model and to
                		// the canvas of the colour panel found above.
                		m_ColorImageWavelengthColorMapPanel.setModel( ((CompositeViewer)m_Container.getFocusedRenderer()).getColorDisplayScalingModel());
                		m_ColorImageWavelengthColorMapPanel.setImageCanvas( colorImagePanel.getImageCanvas());
                	}
                    m_WavelengthChooserPopup.setVisible(true);
                }
            }
        });

        // hide the popup when it loses focus, unless one of its own windows is showing
        m_WavelengthChooserPopup.addWindowFocusListener(new WindowAdapter()
        {
            public void windowLostFocus(final WindowEvent e)
            {
            	// If a window owned by the popup is visible, focus has moved into that window, so
            	// the popup stays open.
            	boolean hasVisOwned = false;
            	
            	// get all the owned windows
            	Window[] owns = m_WavelengthChooserPopup.getOwnedWindows();
            	for(int i=0; i<m_WavelengthChooserPopup.getOwnedWindows().length; i++)
            	{
            		if(owns[i].isVisible())
            			hasVisOwned = true;
            	}
                if(m_WavelengthChooserPopup.isVisible() && !hasVisOwned)
                {
                    m_WavelengthChooserPopup.setVisible(false);
                }
            }
        }
        );
        
        // Activating the main frame, for example by clicking back into it, closes an open popup.
        // Each call of this method registers another listener on the frame.
        m_MainFrame.addWindowListener(new WindowAdapter()
        {
        	public void windowActivated(WindowEvent e)
        	{
        		if(m_WavelengthChooserPopup.isVisible())
        			m_WavelengthChooserPopup.setVisible(false);
        	}
        });
 
        add(m_WavelengthChooserButton);
    
    }

    /**
     * Uses this toolbar as both the IObjectTransfer and the IKeyProvider for the handler; the
     * mouse-motion listener is what starts the drags.
     */
    public void addDnDSupport()
    {

    	setTransferHandler(new DataReviewTransferHandler(this));
    	addMouseMotionListener(this);
    }

    

    /**
     * Adds two buttons, movie and volume viewer, both working on the renderer that has focus at
     * click time.
     */
    public void addMovieControl()
    {
        m_MovieButton = new IUIActionButton();
        m_MovieButton.addActionListener(new ActionListener()
        {
        	public void actionPerformed(ActionEvent e)
        	{
        		// create the dialog if needed.
        		if(s_MovieDialog == null)
        		{
        			// The movie dialog is owned by the shared application window, not by
        			// m_MainFrame.
        			s_MovieDialog = new MovieSetupDialog(BoxerAppWindow.getSharedInstance());
        			
        			// place the dialog just below the movie button
        			Point location = m_MovieButton.getLocationOnScreen();   					
        			// The dialog is placed 20 pixels below the top of the button on screen.
        			if(location !=null)
        				s_MovieDialog.setLocation(location.x, location.y + 20);
        		}
        		
        		// The stack, field index and well id are read on every click, so the dialog
        		// reflects the current focus rather than the focus at creation time.
        		ImageStack stack = m_Container.getFocusedRenderer().getDataReviewModel().getDRImageStack();
        		int fieldIdx = m_Container.getFocusedRenderer().getDataReviewModel().getDRFieldIndex();
        		String wellString = m_Container.getFocusedRenderer().getDataReviewModel().getDRWellId();
        		
        		// When the focused model has no stack, the click creates the dialog if needed but
        		// neither sets it up nor shows it.
        		if((s_MovieDialog != null) && (stack != null) )
        		{
        			s_MovieDialog.setup(stack,wellString, fieldIdx);
        			
        			// check if this is a color image or a single channel image
        			
        			ViewerImagePanel panel = null;
        			CompositeViewer colorViewer = null;
        			// A composite viewer supplies its colour renderer and itself. Any other
        			// renderer supplies the provider's focused image panel, and colorViewer stays
        			// null.
        			if(m_Container.getFocusedRenderer() instanceof CompositeViewer)
        			{
        				CompositeViewer viewer = (CompositeViewer)m_Container.getFocusedRenderer();
        				colorViewer = viewer;
        				panel = viewer.getColorRenderer();        				
        			}
        			else if((m_PanelProvider.getFocusedImagePanel() != null))
        			{
        				panel = m_PanelProvider.getFocusedImagePanel();
        			}
        				
        			// With no panel, setViewerPanel is skipped and the dialog keeps whatever panel
        			// it was given before.
        			if(panel != null)
        				s_MovieDialog.setViewerPanel(colorViewer, panel, m_Container.getDataReviewModel());
        			
        			s_MovieDialog.setVisible(true);
        		}
        		
        	}
        });
        // The icon and tooltip are assigned through _addButtonToToolBar rather than on the button
        // directly.
        _addButtonToToolBar(this, m_MovieButton,
            s_MovieIcon,
            "Generate Movies...");
        
        // Add Volume Rendering...
        s_VolumeRendererButton = new IUIActionButton();
        s_VolumeRendererButton.addActionListener(new ActionListener()
        {
        	public void actionPerformed(ActionEvent e)
        	{
        		if(m_VVDialog == null)
        			m_VVDialog = new VolumeViewerDialog(m_MainFrame);
        		
        		m_VVDialog.setVisible(true);
        		// The model is handed over after the dialog is shown, on every click, taken from
        		// the renderer focused at that moment.
        		m_VVDialog.setImageStack(m_Container.getFocusedRenderer().getDataReviewModel());
        	}
        });
        _addButtonToToolBar(this, s_VolumeRendererButton, s_VolViewerIcon, "Volume Viewer...");
        
        

    }

    public void addRefreshRateControl()
    {
        // A 25-pixel strut separates this group from the preceding controls. The two labels carry
        // the same tooltip, so hovering either part explains the setting.
        add(Box.createHorizontalStrut(25));
        JLabel label = new JLabel("Refresh Every ");
        label.setToolTipText("<HTML>Refresh the acquisition display every Nth image. "
            + "Use 1 to view every image. Use larger numbers for better acquisition "
            + "performance.<BR><I>This setting mainly affects acquisitions using smaller image sizes (512x512 or smaller)");
        add(label);
        // No listener is attached to the spinner here; it is only created and placed.
        m_RefreshRateSpinner = new RefreshRateSpinner();
        add(m_RefreshRateSpinner);
        JLabel label2 = new JLabel(" Acquisitions");
        label2.setToolTipText("<HTML>Refresh the acquisition display every Nth image. "
            + "Use 1 to view every image. Use larger numbers for better acquisition "
            + "performance.<BR><I>This setting mainly affects acquisitions using smaller image sizes (512x512 or smaller)");

        add(label2);
    }

    public void addSingleChannelWavelengthControl()
    {
        // Single-channel variant: a single panel fills the popup, and on each click its panels are
        // gathered from the whole container rather than from the focused renderer.
        m_WavelengthChooserButton  =   new DropDownButton(SimpleImageIcon.loadImageIcon("/images/wavelength20.png"));
        m_WavelengthChooserButton.setToolTipText("Choose the channel and color to display.");
        m_WavelengthChooserButton.setMargin(new Insets(0,6,0,6));
 
        Dimension d = new Dimension(50, 26);
        m_WavelengthChooserButton.setSize(d);
        m_WavelengthChooserButton.setPreferredSize(d);
        m_WavelengthChooserButton.setMinimumSize(d);
        m_WavelengthChooserButton.setMaximumSize(d);
        m_WavelengthChooserButton.setDropDownLocation(new Point(0, Double.valueOf(d.getHeight()).intValue()));
        m_WavelengthChooserButton.setTriangleSize(5);
 
        // create the dialog box for the display
        m_WavelengthChooserPopup = new JDialog(m_Parent);
        m_WavelengthChooserPopup.setUndecorated(true);
               
        // create the setup panel for the channel and color chooser
        m_WavelengthChooserPopup.setLayout(new BorderLayout());
        m_SingleChannelWavelengthChooserPanel = new SingleChannelWavelengthColorMapSetupPanel(m_WavelengthChooserPopup);
        m_WavelengthChooserPopup.add(m_SingleChannelWavelengthChooserPanel, BorderLayout.CENTER);
        m_WavelengthChooserPopup.setFocusable(true);
        m_WavelengthChooserPopup.setEnabled(true);
        // replace the button's own drop-down handling with the popup dialog
        m_WavelengthChooserButton.removeActionListener(m_WavelengthChooserButton);
        m_WavelengthChooserButton.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e)
            {
                if((m_WavelengthChooserPopup != null) && (!m_WavelengthChooserPopup.isVisible())) 
                {
                	// place the popup just below the button
                	m_WavelengthChooserPopup.setLocation( m_WavelengthChooserButton.getLocationOnScreen().x,
                			m_WavelengthChooserButton.getLocationOnScreen().y + m_WavelengthChooserButton.getHeight());
                	
                	// populate the list ..
                	List<ViewerImagePanel> listOfAllPanels = m_Container.asListOfViewerPanels();
                	
                	List<ViewerImagePanel> viewerPanels = new ArrayList<ViewerImagePanel>();
                	
                	// Only SingleChannelViewerImagePanel instances are passed on; any other panel
                	// type is dropped.
                	for(ViewerImagePanel panel : listOfAllPanels)
                	{
                		if(panel instanceof SingleChannelViewerImagePanel)
                		{
                			viewerPanels.add(panel);
                		}
                	}
                	
                	m_SingleChannelWavelengthChooserPanel.setListOfPanels(viewerPanels);
                	int idx = 0;
                	for(ViewerImagePanel panel : viewerPanels)
                	{
                		// idx advances only for panels that pass every readiness check. With
                		// panels A (not ready) and B (ready), B is updated as index 0 even though
                		// it is second in the list given to setListOfPanels.
                		if((panel.get5DImage() != null) && (panel.getImageCanvas() != null) && (panel.isImageReady()) && (panel.getImageCanvas().isDrawingImage()) && (panel.getImageCanvas().isImageRendered()))
                			m_SingleChannelWavelengthChooserPanel.updateWavelengthFromColorMapChange(idx++, panel);
                	}
                	// The popup takes the panel's preferred size each time it opens; this variant
                	// never calls pack.
                	m_WavelengthChooserPopup.setSize(m_SingleChannelWavelengthChooserPanel.getPreferredSize());
                	
                    m_WavelengthChooserPopup.setVisible(true);
                }
            }
        });

        // hide the popup when it loses focus, unless one of its own windows is showing
        m_WavelengthChooserPopup.addWindowFocusListener(new WindowAdapter()
        {
            public void windowLostFocus(final WindowEvent e)
            {
            	boolean hasVisOwned = false;
            	
            	// get all the owned windows
            	Window[] owns = m_WavelengthChooserPopup.getOwnedWindows();
            	for(int i=0; i<m_WavelengthChooserPopup.getOwnedWindows().length; i++)
            	{
            		if(owns[i].isVisible())
            			hasVisOwned = true;
            	}
                if(m_WavelengthChooserPopup.isVisible() && !hasVisOwned)
                {
                    m_WavelengthChooserPopup.setVisible(false);
                }
            }
        }
        );
        
        m_MainFrame.addWindowListener(new WindowAdapter()
        {
        	public void windowActivated(WindowEvent e)
        	{
        		if(m_WavelengthChooserPopup.isVisible())
        			m_WavelengthChooserPopup.setVisible(false);
        	}
        });
 
        add(m_WavelengthChooserButton);
    
    }
    
    public void addTableControl(boolean addToToolBar)
    {
        // create the setup button 
        m_TableButton = new DropDownButton(SimpleImageIcon.loadImageIcon("/images/table_sizer20.png"));
        m_TableButton.setToolTipText("Image View Layout...");
        m_TableButton.setMargin(new Insets(0,6,0,6));
        
        Dimension d = new Dimension(50,  26);
        m_TableButton.setSize(d);
        m_TableButton.setPreferredSize(d);
        m_TableButton.setMinimumSize(d);
        m_TableButton.setMaximumSize(d);
        m_TableButton.setDropDownLocation(new Point(0, Double.valueOf(d.getHeight()).intValue()));
        m_TableButton.setTriangleSize(5);
 
        m_ImageViewLayoutSetupPanel = new ImageViewLayoutSetupPanel(15,15);
        m_TableButton.getMenu().add(m_ImageViewLayoutSetupPanel);
        
        if(addToToolBar)
        	add(m_TableButton);

        m_ImageViewLayoutSetupPanel.addImageViewLayoutSetupEventListener(new ImageViewLayoutSetupEventListener(){

            public void layoutChanged(ImageViewLayoutSetupEvent event)
            {
                // Rows and columns are updated and the layout refreshed only when either value
                // differs; choosing 2x3 over a 2x2 grid changes the columns to 3, while re-picking
                // 2x2 skips the refresh. The menu closes in both cases.
                int row = event.getSelectedRow(), col = event.getSelectedCol();
                if((m_LayoutManager.getCurrentRows()!= row) || (m_LayoutManager.getCurrentCols() != col))
                {
                    m_LayoutManager.setCurrentRows(row);
                    m_LayoutManager.setCurrentCols(col);
                    m_LayoutManager.refreshLayout();
                    
                    // After a refresh, the chooser gets the rebuilt panel list so its rows match
                    // the new grid.
                    if(m_SingleChannelWavelengthChooserPanel != null )
                    	m_SingleChannelWavelengthChooserPanel.setListOfPanels(m_LayoutManager.asListOfViewerPanels());
                    
                }
                m_TableButton.getMenu().setVisible(false);
            }
        });

        
    }

    public ImageViewLayoutSetupPanel getImageViewLayoutSetup()
    {
        return m_ImageViewLayoutSetupPanel;
    }

    @Override
	public Object getKey()
    {
    	// Throws ClassCastException if the renderer does not implement IKeyProvider.
    	return (((DataReviewTransferHandler.IKeyProvider)m_Renderer).getKey());
    }

	public JButton getMovieButton()
    {
    	return(m_MovieButton);
    }
	
	public SingleChannelWavelengthColorMapSetupPanel getWavelengthChooser()
	{
		return(m_SingleChannelWavelengthChooserPanel);
	}

    /**
     * Starts a copy drag from the source component using its transfer handler, which addDnDSupport
     * installs on this toolbar.
     */
    @Override
	public void mouseDragged(MouseEvent e)
    {
        if(null == null)
        {
        	JComponent comp = (JComponent)e.getSource();
        	TransferHandler t = comp.getTransferHandler();
            t.exportAsDrag(comp, e, TransferHandler.COPY);
        }

    }

    /**
     * Empty; present only because MouseMotionListener requires it.
     */
    public void mouseMoved(MouseEvent e)
    {
    }

	/**
	 * After this runs, the layout listener and _enableControls skip the chooser, because both
	 * check it for null.
	 */
	@Override
	public void release()
	{
		if(m_SingleChannelWavelengthChooserPanel != null )
			m_SingleChannelWavelengthChooserPanel.release();
		
		m_SingleChannelWavelengthChooserPanel = null;
	}
	
    /**
     * The toolbar changes nothing itself; any response to the swap comes from listeners of
     * EventNotifier.
     */
    @Override
	public void transferObject(Object srcObj, Object targetObj)
    {
        // just forward a data review request with the kind of transfer
    	EventNotifier.notifyDataReviewRequest(DataReviewEvent.SWAP_RENDERERS, srcObj, targetObj);
    }
	
	//////////////////////////////////////////////////////////////////////////////////
    @Override
	protected void _enableControls(boolean mode)
    {
        // Base controls are toggled first. Each own button is null-checked because the add* method
        // that creates it is optional; the table and animation buttons are not toggled here.
        super._enableControls(mode);
        if(m_WavelengthChooserButton != null)
        	m_WavelengthChooserButton.setEnabled(mode);
        if(m_MovieButton != null)
        	m_MovieButton.setEnabled(mode);
        if(s_VolumeRendererButton != null)
        	s_VolumeRendererButton.setEnabled(mode);
    }
    
    /**
     * A convenience method to add a space after a component in the tool bar
     * @param spaceWidth the number of pixels of spaceing to add
     */
    private void _addSpace(int spaceWidth)
    {
        addSeparator (new Dimension(spaceWidth,2));
    }

}
