/*
 * Builds and runs a non-modal Swing editor that creates or edits a slide-holder definition and
 * saves it as a slide file. The constructors set m_IsNew and call _init, which may take the slide
 * named by the selected tree node and then builds the form. Icons load before components, and
 * components exist before layout, because the later steps use what the earlier ones create. OK,
 * Apply and the two stage-position buttons all call _apply, which builds a new Slide from the
 * spinners and radio buttons with _populateSlideObject. _apply then compares it with the copies in
 * the user and application repositories and either writes a user file, deletes a redundant user
 * copy, or does nothing, and then asks the parent UI to refresh.
 */
package com.api.applications.boxer.ui.dialogs.devicemanager;

import com.api.applications.boxer.config.BoxerConfigConstants;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.config.devicemanager.Slide;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.ui.actions.devicemanager.DeviceManagerActions;
import com.api.applications.boxer.ui.frames.devicemanager.IDeviceManagerUI;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberEditor;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.applications.boxer.utils.Unicode;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.hardware.ICSlide;
import com.api.iwl.util.GuiUtil;
import com.api.ui.UIUtility;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * <p>Title: NewSlideHolderDialog</p>
 *
 * <p>Description: This is the dialog for the SlideHolder editor.</p>
 *
 */
public class NewSlideHolderDialog extends NewDeviceBaseDialog {

	/**
	 * The slide holder being edited, or null when a new slide holder is created from scratch.
	 */
	private Slide m_Slide = null ;

	/**
	 * Slide-layout picture, loaded by _initializeIcons and shown on m_SlideAreaLayoutIconLabel in
	 * the Layout panel.
	 */
	private ImageIcon  m_SlideHolderLayoutIcon ;
	
	private JLabel m_SlideAreaLayoutIconLabel ;			//!< Icon/Label showing the slide layout
	private JLabel m_SlideAreaParametersIconLabel ;		//!< Icon/Label for changing Slide Parameters
	private JLabel m_SlideAreaOffsetIconLabel ;			//!< Icon/Label for changing Slide's Offset to A01
	private JLabel m_SlideNameLabel ;					//!< Label next to the Slide's Name
	private JLabel m_SlideInterfaceLabel ;				//!< Label next to the Slide's material
	private JLabel m_CoverSlipThicknessLabel ;			//!< Label next to the Slide's CoverSlip Thickness
	private JLabel m_CoverSlipPositionLabel ;			//!< Label next to the Slide's CoverSlip Position
	private JLabel m_SlideThicknessLabel ;				//!< Label next to the Slide's Thickness
	private JLabel m_BottomHeightLabel ;				//!< Label next to the Slide's Bottom Height
	private JLabel m_BottomHeightVariabilityLabel ;		//!< Label next to the Slide's Bottom variability
	private JLabel m_RowsLabel ;						//!< The label for number of rows
	private JLabel m_ColumnLabel ;						//!< The label for number of columns
	private JLabel m_IntervalLabel ;					//!< The label for the vertical and horizontal pitch

	private JTextField m_SlideNameTextField ;				//!< The name of the slide holder

	private BoxerNumberSpinner m_SlideThicknessSpinner ;			//!< The thickness of the current slide
	private BoxerNumberSpinner m_CoverSlipThicknessSpinner ;		//!< The thickness of the coverslip.
	private BoxerNumberSpinner m_BottomHeightSpinner ;			//!< The height of the bottom of the slide holder.
	private BoxerNumberSpinner m_BottomHeightVariabilitySpinner ;	//!< The variability of the height of the bottom of the slide holder.

	private ButtonGroup    m_TopBottomGroup ;				//!< Top or Bottom CoverSlip field.
	private JRadioButton   m_TopRadioButton ;				//!< Top CoverSlip field.
	private JRadioButton   m_BottomRadioButton ;			//!< Bottom CoverSlip field.

	/**
	 * Set only by the count-and-orientation constructor; _autoLayout reads it to decide which
	 * default dimension is the width.
	 */
	private boolean        m_IsHorizontal = true ;							//!< True if the slides have a horizontal layout

	/**
	 * True when the dialog produces a new holder. It decides whether the tree slide is cloned,
	 * whether the name field can be edited, how _populateSlideObject picks the file name, and what
	 * second argument _apply passes to _createDeviceFile.
	 */
	private boolean        m_IsNew ;
	
	/**
	 * Name of the last successful save. Once a new holder has been saved under a name, later
	 * applies under that same name pass the slide itself to _createDeviceFile instead of null.
	 */
	private String m_SavedName = new String() ;
	
	/**
	 * Default width of the slide in microns.
	 */
	private static final double DEFAULT_SLIDEHOLDER_WIDTH_UM = 73000.0;

	/**
	 * Default height of the slide in microns.
	 */
	private static final double DEFAULT_SLIDEHOLDER_HEIGHT_UM = 23000.0;

	/**
	 * The constructor for the SlideHolderFrame editor.
	 * 
	 * @param parent The calling IDeviceManagerUI
	 * @param n The number of slides.
	 * @param orientation The orientation for the layout
	 */
	public NewSlideHolderDialog(IDeviceManagerUI parent, int n, DeviceManagerActions.SlideHolderOrientation orientation) {
		// m_IsNew must be set before _init, which reads it to decide cloning and the original
		// name.
		super(parent) ;
		m_IsNew = true ;
		m_ParentFrame = parent ;
		// A count of zero or less means "start from the slide selected in the tree". A positive
		// count leaves m_Slide null, so the form starts from defaults.
		_init(n <= 0) ;
		// Counts and orientation apply only when no slide came from the tree; a slide found there
		// keeps its own rows and columns.
		if (m_Slide == null) {
			// A negative count is replaced by a single slide.
			if (n < 0) n = 1 ;
			// Horizontal stacks the slides as rows in one column. For example, n = 4 horizontal
			// gives 4 rows × 1 column, and vertical gives 1 row × 4 columns.
			m_IsHorizontal = (orientation == DeviceManagerActions.SlideHolderOrientation.HORIZONTAL) ;
			if (m_IsHorizontal) {
				m_NumRowSpinner.setValue(new Integer(n)) ;
				m_NumColSpinner.setValue(new Integer(1)) ;
			} else {
				m_NumRowSpinner.setValue(new Integer(1)) ;
				m_NumColSpinner.setValue(new Integer(n)) ;
			}
			// Must come after the count spinners are set, because _autoLayout commits and reads
			// them to derive sizes, offset and spacing.
			_autoLayout() ;
		}
	}

	/**
	 * The constructor for the SlideHolderFrame editor.
	 * 
	 * @param p The calling IDeviceManagerUI
	 * @param m_IsNew True if an existing Slide is being edited.
	 */
	public NewSlideHolderDialog(IDeviceManagerUI p, boolean m_IsNew) {
		// The parameter is the inverse of the field: passing true (editing an existing slide)
		// stores m_IsNew = false, and passing false makes the dialog create a copy.
		super(p) ;
		this.m_IsNew = !m_IsNew ;
		m_ParentFrame = p ;
		// This constructor always starts from the slide selected in the tree.
		_init(true) ;
	}

	/**
	 * The grand Kahuna initializer.
	 * @param fromtree  TRUE to take the slide from the node selected in the tree
	 *
	 */
	public void _init(boolean fromtree) {
		// A tree node must be selected, because its user object is cast to String and used
		// directly as the lookup name.
		if (fromtree) {
			DefaultMutableTreeNode node = m_ParentFrame.getDeviceManagerTreePanel().getM_CurrentSelectedNode();
			m_Slide = m_ParentFrame.findSelectedSlideByName((String)node.getUserObject());
			// When editing a slide that was found, the original name is its configuration file
			// path. Otherwise it is the encoded node name, which _populateSlideObject later
			// replaces for new holders.
			m_OrigName = !m_IsNew && m_Slide != null? m_Slide.getFileConfiguration() : Unicode.encode((String)node.getUserObject());
		}
		// If this is a new one, protect the one that is already there.
		if (m_IsNew && m_Slide != null) {
			// The clone supplies the prefilled values, so clearing its name leaves the instance
			// returned by findSelectedSlideByName unchanged.
			m_Slide = (Slide)  m_Slide.clone();
			m_Slide.setName(null) ;	// force prompt for new name
		}
		setTitle("Slide Holder Editor");
		// Window placement uses m_Width and m_Height, but pack at the end of _init resizes the
		// window to its components. Always-on-top is switched off around each confirmation box
		// further down so the prompts are not hidden behind this dialog.
		GuiUtil.positionWindow(this, m_Width, m_Height, "UpperCenter", 50);
		setResizable(false);
		setModal(false);
		setAlwaysOnTop(true);

		// Icons first, because _initializeComponents puts them on labels. Components next, because
		// the layout code below adds them to panels.
		_initializeIcons() ;
		_initializeComponents() ;
		//
		// Main content holders
		//
		Container contentPane = this.getContentPane();

		// Panel tree: holderPanel1 fills the content pane. Its north part (holderPanel2a) holds
		// two equal columns, General (3a) and layout/shape/offset (3b). Its south part
		// (holderPanel2b) holds the button row.
		JPanel holderPanel1 = new JPanel() ;
		{
			holderPanel1.setLayout(new BorderLayout()) ;
			holderPanel1.setBorder( new EmptyBorder(0,0,0,5) ) ;
			contentPane.add(holderPanel1,BorderLayout.CENTER);
		}
		
		JPanel holderPanel2a = new JPanel() ;
		{
			holderPanel2a.setBorder( BorderFactory.createCompoundBorder() ) ;
			holderPanel2a.setLayout(new GridLayout(1,2)) ;
			holderPanel1.add(holderPanel2a,BorderLayout.NORTH) ;
		}

		JPanel holderPanel2b = new JPanel() ;
		{
			holderPanel2b.setBorder( BorderFactory.createCompoundBorder() ) ;
			holderPanel1.add( holderPanel2b, BorderLayout.SOUTH ) ;
		}

		JPanel holderPanel3a = new JPanel() ;
		{
            holderPanel2a.add(holderPanel3a) ;
		}

		JPanel holderPanel3b = new JPanel() ;
		{
			holderPanel3b.setLayout(new GridBagLayout()) ;
			holderPanel3b.setBorder( BorderFactory.createCompoundBorder() ) ;
			holderPanel2a.add(holderPanel3b) ;
		}

		// Layout panel, on the top row of the right column, spanning both of its grid columns.
		JPanel holderPanel4a = new JPanel() ;
		{
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx      = 0;
			gbc.gridy      = 0;
			gbc.gridwidth  = 2;				// Span two columns of slidePanel
			gbc.gridheight = 1;
			gbc.weightx    = 1.0;			// Discretionary width
			gbc.weighty    = 0.0;			// Discretionary height
			gbc.fill       = GridBagConstraints.HORIZONTAL;
			gbc.anchor     = GridBagConstraints.CENTER;
			gbc.insets     = new Insets(1, 1, 1, 1);
			holderPanel3b.add(holderPanel4a, gbc);
		}

		// Size & Shape panel, lower left of the right column. It keeps its preferred size and sits
		// against the east edge.
		JPanel holderPanel4b = new JPanel() ;
		{
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx      = 0;
			gbc.gridy      = 1;
			gbc.gridwidth  = 1;
			gbc.gridheight = 1;
			gbc.weightx    = 0.0;			// Fixed width
			gbc.weighty    = 0.0;			// Fixed height
			gbc.fill       = GridBagConstraints.NONE;
			gbc.anchor     = GridBagConstraints.EAST;
			gbc.insets     = new Insets( 1, 1, 1, 1 );
			holderPanel3b.add( holderPanel4b, gbc );
		}

		// Offset panel, lower right of the right column. It takes the spare width and stretches
		// both ways.
		JPanel holderPanel4c = new JPanel() ;
		{
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx      = 1;
			gbc.gridy      = 1;
			gbc.gridwidth  = 1;
			gbc.gridheight = 1;
			gbc.weightx    = 0.5;			// Discretionary width
			gbc.weighty    = 0.0;			// Fixed height
			gbc.fill       = GridBagConstraints.BOTH;
			gbc.anchor     = GridBagConstraints.WEST;
			gbc.insets     = new Insets( 1, 1, 1, 1 );
			holderPanel3b.add( holderPanel4c, gbc );
		}

		{
			// The sketch is placed at grid row 3 while row 2 holds nothing. GridBagLayout gives an
			// empty row no height, so the sketch sits directly under the two panels.
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx      = 0;
			gbc.gridy      = 3;
			gbc.gridwidth  = 2;				// Span two columns of slidePanel
			gbc.gridheight = 1;
			gbc.weightx    = 0.5;			// Discretionary width/height
			gbc.weighty    = 0.0;
			gbc.fill       = GridBagConstraints.NONE;
			gbc.anchor     = GridBagConstraints.CENTER;
			gbc.insets     = new Insets(1, 1, 1, 1);
			holderPanel3b.add(m_SlideSketch, gbc);
		}


		holderPanel3a.setLayout( new GridBagLayout() ) ;
		holderPanel3a.setBorder( BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("General"),
				BorderFactory.createEmptyBorder()
		) ) ;


		// General panel rows: name, slide thickness in µm, bottom height in mm, and bottom height
		// variability in µm. The substrate and cover-slip sub-panels follow, each spanning all
		// three columns.
		int row=0 ;
		holderPanel3a.add(m_SlideNameLabel          , new GridBagConstraints( 0, row, 1, 1, 0.5, 0.0, GridBagConstraints.WEST,     GridBagConstraints.HORIZONTAL, new Insets( 1, 1,10, 1 ), 0, 0 ) ) ;
		holderPanel3a.add(m_SlideNameTextField      , new GridBagConstraints( 1, row, 1, 1, 0.5, 0.0, GridBagConstraints.WEST,     GridBagConstraints.HORIZONTAL, new Insets( 1, 1,10, 1 ), 0, 0 ) ) ;
		row ++ ;
		holderPanel3a.add(m_SlideThicknessLabel     , new GridBagConstraints( 0, row, 1, 1, 0.30, 0.0, GridBagConstraints.WEST,     GridBagConstraints.HORIZONTAL, new Insets( 1, 1,10, 1 ), 0, 0 ) ) ;
		holderPanel3a.add(m_SlideThicknessSpinner   , new GridBagConstraints( 1, row, 1, 1, 0.30, 0.0, GridBagConstraints.WEST,     GridBagConstraints.HORIZONTAL, new Insets( 1, 1,10, 5 ), 0, 0 ) ) ;
		holderPanel3a.add(_micrometersLabel()       , new GridBagConstraints( 2, row, 1, 1, 0.30, 0.0, GridBagConstraints.WEST,     GridBagConstraints.HORIZONTAL, new Insets( 1, 1,10, 1 ), 0, 0 ) ) ;
		row ++ ;
		holderPanel3a.add(m_BottomHeightLabel       , new GridBagConstraints( 0, row, 1, 1, 0.30, 0.0, GridBagConstraints.WEST,     GridBagConstraints.HORIZONTAL, new Insets( 1, 1,10, 1 ), 0, 0 ) ) ;
		holderPanel3a.add(m_BottomHeightSpinner     , new GridBagConstraints( 1, row, 1, 1, 0.30, 0.0, GridBagConstraints.WEST,     GridBagConstraints.HORIZONTAL, new Insets( 1, 1,10, 5 ), 0, 0 ) ) ;
		holderPanel3a.add(_millimetersLabel()       , new GridBagConstraints( 2, row, 1, 1, 0.30, 0.0, GridBagConstraints.WEST,     GridBagConstraints.HORIZONTAL, new Insets( 1, 1,10, 1 ), 0, 0 ) ) ;
		row ++ ;
		holderPanel3a.add(m_BottomHeightVariabilityLabel       , new GridBagConstraints( 0, row, 1, 1, 0.30, 0.0, GridBagConstraints.WEST,     GridBagConstraints.HORIZONTAL, new Insets( 1, 1,10, 1 ), 0, 0 ) ) ;
		holderPanel3a.add(m_BottomHeightVariabilitySpinner     , new GridBagConstraints( 1, row, 1, 1, 0.30, 0.0, GridBagConstraints.WEST,     GridBagConstraints.HORIZONTAL, new Insets( 1, 1,10, 5 ), 0, 0 ) ) ;
		holderPanel3a.add(_micrometersLabel()       , new GridBagConstraints( 2, row, 1, 1, 0.30, 0.0, GridBagConstraints.WEST,     GridBagConstraints.HORIZONTAL, new Insets( 1, 1,10, 1 ), 0, 0 ) ) ;

		// Substrate panel. Its title is taken from m_SlideInterfaceLabel's text; the label itself
		// is never added to the form.
		JPanel holderPanel5aa = new JPanel() ;
		holderPanel5aa.setLayout( new GridBagLayout() ) ;
		holderPanel5aa.setBorder( BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(m_SlideInterfaceLabel.getText()),
				BorderFactory.createEmptyBorder()
		) ) ;

		int rowsub=0 ;
		holderPanel5aa.add( m_PlasticRadioButton,   new GridBagConstraints( 0, rowsub, 1, 1, 0.3, 0.0, GridBagConstraints.WEST,  GridBagConstraints.HORIZONTAL, new Insets( 1, 1, 10, 1 ), 0, 0 ) ) ;
		holderPanel5aa.add( m_GlassRadioButton,     new GridBagConstraints( 1, rowsub, 1, 1, 0.3, 0.0, GridBagConstraints.WEST,  GridBagConstraints.HORIZONTAL, new Insets( 1, 1, 10, 5 ), 0, 0 ) ) ;
		// Moves the outer row past the variability row. rowsub only indexes the substrate panel's
		// own grid.
		row ++ ;
		holderPanel3a.add( holderPanel5aa, new GridBagConstraints( 0, row, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

		
		JPanel holderPanel5b = new JPanel() ;
		{
			holderPanel5b.setLayout( new GridBagLayout() ) ;
			holderPanel5b.setBorder( BorderFactory.createCompoundBorder(
					BorderFactory.createTitledBorder("Cover Slip"),
					BorderFactory.createEmptyBorder()
			) ) ;
			// Cover Slip panel goes on the row after the substrate panel.
			row ++ ;
			holderPanel3a.add( holderPanel5b, new GridBagConstraints( 0, row, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		}

		// row is reused as the Cover Slip panel's own row index; the General panel gets no more
		// rows after this.
		row=0 ;
		holderPanel5b.add(m_CoverSlipThicknessLabel , new GridBagConstraints( 0, row, 1, 1, 0.3, 0.0, GridBagConstraints.WEST,     GridBagConstraints.HORIZONTAL, new Insets( 1, 1,10, 1 ), 0, 0 ) ) ;
		holderPanel5b.add(m_CoverSlipThicknessSpinner, new GridBagConstraints( 1, row, 1, 1, 0.3, 0.0, GridBagConstraints.WEST,     GridBagConstraints.HORIZONTAL, new Insets( 1, 1,10, 5 ), 0, 0 ) ) ;
		holderPanel5b.add(_micrometersLabel()       , new GridBagConstraints( 2, row, 1, 1, 0.3, 0.0, GridBagConstraints.WEST,     GridBagConstraints.HORIZONTAL, new Insets( 1, 1,10, 1 ), 0, 0 ) ) ;
		row ++ ;

		holderPanel5b.add( m_CoverSlipPositionLabel, new GridBagConstraints( 0, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,  GridBagConstraints.HORIZONTAL, new Insets( 1, 1, 1, 1 ), 0, 0 ) ) ;
		row ++ ;
		holderPanel5b.add( m_TopRadioButton,     new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, new Insets( 1, 1, 10, 1 ), 0, 0 ) ) ;
		holderPanel5b.add( m_BottomRadioButton,  new GridBagConstraints( 1, row, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, new Insets( 1, 1, 10, 1 ), 0, 0 ) ) ;

		//
		// Controls for the Slide Arrangement
		//
		holderPanel4a.setLayout( new GridBagLayout() ) ;
		holderPanel4a.setBorder( BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Layout"),
				BorderFactory.createEmptyBorder()
		) ) ;

		// Layout grid: the "Spacing" header is in column 3, and the layout icon spans two rows in
		// column 0. Each following row pairs a count spinner with its spacing spinner: rows with
		// row spacing, columns with column spacing.
		int rown = 0 ;
		holderPanel4a.add( m_IntervalLabel,   new GridBagConstraints( 3, rown, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 5, 1), 0, 0));

		rown ++ ;
		holderPanel4a.add( m_SlideAreaLayoutIconLabel,    new GridBagConstraints( 0, rown, 1, 2, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 5,10), 0,20));
		holderPanel4a.add( m_RowsLabel,                   new GridBagConstraints( 1, rown, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 5,10), 0, 0));
		holderPanel4a.add( m_NumRowSpinner,               new GridBagConstraints( 2, rown, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 5,10), 0, 0));
		holderPanel4a.add( m_RowSpacingSpinner,     new GridBagConstraints( 3, rown, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 5,10), 0, 0));
		holderPanel4a.add( _millimetersLabel(),           new GridBagConstraints( 4, rown, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 5, 1), 0, 0));
		rown ++ ;
		holderPanel4a.add(m_ColumnLabel,                new GridBagConstraints( 1, rown, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 5,10 ), 0, 0));
		holderPanel4a.add(m_NumColSpinner,              new GridBagConstraints( 2, rown, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 5,10 ), 0, 0));
		holderPanel4a.add(m_ColSpacingSpinner,		    new GridBagConstraints( 3, rown, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 5,10), 0, 0));
		holderPanel4a.add( _millimetersLabel(),         new GridBagConstraints( 4, rown, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 5, 1), 0, 0));

		//
		// Controls for the Slide Shapes.
		//
		holderPanel4b.setLayout( new GridBagLayout() ) ;
		holderPanel4b.setBorder( BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Size & Shape"),
				BorderFactory.createEmptyBorder()
		) ) ;
		
		// Shape radios on the first row, then a nested grid holding the shape icon and the width
		// and height spinners with their units.
		int roww = 0 ;
		holderPanel4b.add(m_RoundRadioButton	, new GridBagConstraints(0,roww,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,	new Insets(1,1,1,1),0,0));
		holderPanel4b.add(m_SquareRadioButton	, new GridBagConstraints(1,roww,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,	new Insets(1,1,1,1),0,0));

		roww ++ ;

		JPanel holderPanel5d = new JPanel() ;
		holderPanel5d.setLayout(new GridBagLayout()) ;
		holderPanel5d.add(          m_SlideAreaParametersIconLabel, new GridBagConstraints(0,0,1,2,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,       new Insets(1, 1, 5, 5),0,0) ) ;
		holderPanel5d.add(          m_WellParametersWidthLabel,   new GridBagConstraints(1,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(1, 1, 1, 5),0,0) ) ;
		holderPanel5d.add(          m_WellParametersWidthSpinner, new GridBagConstraints(2,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(1, 1, 1, 5),0,0) ) ;
		holderPanel5d.add(_millimetersLabel(),                  new GridBagConstraints(3,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(1, 1, 1, 1),0,0));
		holderPanel5d.add(          m_WellParametersHeightLabel,  new GridBagConstraints(1,2,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(1, 1, 1, 5),0,0) ) ;
		holderPanel5d.add(          m_WellParametersHeightSpinner,new GridBagConstraints(2,2,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(1, 1, 1, 5),0,0) ) ;
		// The height unit label is the stored field created in _initializeComponents, not a fresh
		// label as the width uses.
		holderPanel5d.add(          m_WellParametersHeightMMLabel,new GridBagConstraints(3,2,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(1, 1, 1, 1),0,0));
		
		holderPanel4b.add(          holderPanel5d               , new GridBagConstraints(0,roww,2,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(1, 1, 1, 5),0,0) ) ;
		
		roww ++ ;

		holderPanel4c.setLayout(new GridBagLayout()) ;
		holderPanel4c.setBorder( BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Offset to A1"),
				BorderFactory.createEmptyBorder()
		) ) ;
		holderPanel4c.setToolTipText("The XY distances (in mm) between the upper left corner of the plate and the center of well A1.");

		// Offset grid: the horizontal offset is on the first row, then the offset icon with the
		// vertical offset below it.
		row = 0 ;
		holderPanel4c.add(m_WellParametersOffsetHorizontalSpinner	  , new GridBagConstraints(0,row,1,1,0.50,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(1, 1, 5, 5),0,0) ) ;
		holderPanel4c.add(_millimetersLabel()				   , new GridBagConstraints(1,row,1,1,0.50,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(1, 1, 5, 1),0,0));
		
		row++ ;
		
		holderPanel4c.add(m_SlideAreaOffsetIconLabel	  	  , new GridBagConstraints(0,row,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(5, 1, 1, 10),0,0) ) ;
		holderPanel4c.add(m_WellParametersOffsetVerticalSpinner	  , new GridBagConstraints(1,row,1,1,0.50,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(5, 1, 1, 5),0,0) ) ;
		holderPanel4c.add(_millimetersLabel()				   , new GridBagConstraints(2,row,1,1,0.00,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(5, 1, 1, 1),0,0));

		//
		//	Buttons for accept or decline the results
		//
		{
			// OK saves and closes, Apply saves and stays open, and Close disposes without saving
			// anything.
			m_OKButton = new JButton("OK");
			m_OKButton.setToolTipText("Apply the current settings to the PlateView, and then close the Slide editor.");
			m_OKButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					_apply(true) ;
				}
			});
		}
		{
			m_ApplyButton = new JButton("Apply");
			m_ApplyButton.setToolTipText("Apply the current settings to the PlateView, but do not close the Slide editor.");
			m_ApplyButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					_apply(false) ;
				}
			});
		}
		{
			m_CancelButton = new JButton("Close");
			m_CancelButton.setToolTipText("Close the Slide editor.");
			m_CancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
		}
		{
			m_DefineUpperLeftButton = new JButton("Define Upper Left Slide");
			m_DefineUpperLeftButton.setToolTipText("<HTML>Use the current XY location to define the center of the well in the upper left corner (well \"A01\").<BR>Position the plate before pressing.");
			m_DefineUpperLeftButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Reads the camera stage position from the shared scanner and scales it by
					// 1/1000 into the millimetre units of the offset spinners. For example, a
					// reading of 12345 becomes 12.345, shown as 12.3 in the prompt.
					double x = ((double)ICScanner.getSharedInstance().getCamera().getCameraPositionX_cc()) / 1000.0 ;
					double y = ((double)ICScanner.getSharedInstance().getCamera().getCameraPositionY_cc()) / 1000.0 ;
					// Lets the confirmation box appear above this dialog; always-on-top is
					// restored after the answer.
					setAlwaysOnTop(false) ;
					if (JOptionPane.showConfirmDialog(null,String.format("<HTML>Change the A01 slide center to the current XY location (%.1f, %.1f)?<BR><BR>Confirm the current field location in the PlateView.",x,y),"Reset Center?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						// On Yes the offsets are stored and saved at once through _apply(false),
						// so the dialog stays open.
						m_WellParametersOffsetHorizontalSpinner.setValue(x) ;
						m_WellParametersOffsetVerticalSpinner.setValue(y) ;
						_apply(false) ;
					}
					setAlwaysOnTop(true) ;
				}
			});
		}
		{
			m_DefineLowerRightButton = new JButton("Define Lower Right Slide");
			m_DefineLowerRightButton.setToolTipText("<HTML>Use the current XY location to define the center of the slide in the lower right corner.<BR>Position the plate and define the number of rows/cols before pressing.");
			m_DefineLowerRightButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					int nrows = ((Number)m_NumRowSpinner.getModel().getValue()).intValue() ;
					int ncols = ((Number)m_NumColSpinner.getModel().getValue()).intValue() ;
					// Spacing is a distance divided by the number of gaps (count - 1), so at least
					// one dimension must have more than one slide.
					if (nrows == 1 && ncols == 1) {
						// With a single slide the spacing cannot be determined.
						JOptionPane.showMessageDialog(null,"The layout contains only one row and one column of slides.","Undefined Slide Spacing",JOptionPane.WARNING_MESSAGE) ;
						return ;
					}
					double x = ((double)ICScanner.getSharedInstance().getCamera().getCameraPositionX_cc()) / 1000.0 ;
					double y = ((double)ICScanner.getSharedInstance().getCamera().getCameraPositionY_cc()) / 1000.0 ;
					// Starts from the current spacings so that a dimension with a single slide
					// keeps its value.
					double h = ((Double) m_ColSpacingSpinner.getValue()).doubleValue() ;
					double v = ((Double) m_RowSpacingSpinner.getValue()).doubleValue() ;
					// Column spacing is the distance from the A1 offset to the current position,
					// divided by the number of gaps. For example, an offset of 10.0, a position of
					// 70.0 and 4 columns give |60| / 3 = 20.0 mm; abs ignores the direction of
					// travel.
					if (ncols > 1)
						h = Math.abs(x - ((Double) m_WellParametersOffsetHorizontalSpinner.getValue()).doubleValue()) / (ncols-1) ;
					if (nrows > 1)
						v = Math.abs(y - ((Double) m_WellParametersOffsetVerticalSpinner.getValue()).doubleValue()) / (nrows-1) ;
					setAlwaysOnTop(false) ;
					// Only Yes stores both spacings and saves them immediately.
					if (JOptionPane.showConfirmDialog(null,String.format("<HTML>Change the column spacing to %.3f and the row spacing to %.3f mm?<BR><BR>Is the plate positioned at the lower right well?",h,v),"Reset Slide Spacing?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						m_ColSpacingSpinner.setValue(h) ;
						m_RowSpacingSpinner.setValue(v) ;
						_apply(false) ;
					}
					setAlwaysOnTop(true) ;
				}
			});
		}

		// One button row. Grid column 2 stays empty, and the 40-pixel left insets separate the
		// stage buttons, the OK/Apply pair and Close.
		holderPanel2b.setLayout(new GridBagLayout()) ;
		holderPanel2b.add(m_DefineUpperLeftButton  , new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(0,0,4,0),0,0) ) ;
		holderPanel2b.add(m_DefineLowerRightButton , new GridBagConstraints(1,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(0,1,4,0),0,0) ) ;
		holderPanel2b.add(m_OKButton               , new GridBagConstraints(3,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(0,40,4,0),0,0) ) ;
		holderPanel2b.add(m_ApplyButton            , new GridBagConstraints(4,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(0,1,4,0),0,0) ) ;
		holderPanel2b.add(m_CancelButton           , new GridBagConstraints(5,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(0,40,4,0),0,0) ) ;

		// Resizes the window to the preferred sizes of the finished layout.
		pack() ;
		// The shape radio listeners act only while this flag is set, which happens once the whole
		// form is built.
		m_NotifyOtherGuy = true ;
	}	// end of _init()


	/**
	 * This method is just to force the commit of the spins in other routines.
	 * @param s - Input JSpinner
	 */
	private void _commitSpinner( BoxerNumberSpinner s ) {
		((BoxerSpinnerNumberEditor)s.getEditor()).commitValue(((BoxerSpinnerNumberEditor) s.getEditor()).getTextField().getText().trim());
	}

	/**
	 * It automatically generates reasonable values to put in the Spinners...
	 *
	 */
	private void _autoLayout() {
		// Typed text that has not been committed yet would otherwise be ignored by getValue, so
		// each spinner's editor text is pushed into its model first.
		_commitSpinner( m_NumRowSpinner ) ;
		_commitSpinner( m_NumColSpinner ) ;
		_commitSpinner( m_WellParametersWidthSpinner ) ;
		_commitSpinner( m_WellParametersHeightSpinner ) ;
		_commitSpinner( m_WellParametersOffsetHorizontalSpinner ) ;
		_commitSpinner( m_WellParametersOffsetVerticalSpinner ) ;
		_commitSpinner( m_ColSpacingSpinner ) ;
		_commitSpinner( m_RowSpacingSpinner ) ;
		// Counts are read after the commit, so values typed but not yet confirmed are included.
		int nrows = ((Number)m_NumRowSpinner.getValue()).intValue() ;
		int ncols = ((Number)m_NumColSpinner.getValue()).intValue() ;

		boolean round = m_RoundRadioButton.isSelected() ;

		// Bounds in the same micrometre scale as the default sizes, because every result below is
		// multiplied by 0.001 into millimetres.
		float xl = 0F ;
		float yb = 0F ;
		float xr = 127760F ;
		float yt = 85480F ;

		// Horizontal keeps 73000 × 23000 µm as width × height; vertical swaps them.
		double w = m_IsHorizontal ? DEFAULT_SLIDEHOLDER_WIDTH_UM : DEFAULT_SLIDEHOLDER_HEIGHT_UM ;
		double h = m_IsHorizontal ? DEFAULT_SLIDEHOLDER_HEIGHT_UM : DEFAULT_SLIDEHOLDER_WIDTH_UM ;
		double w1 = w ;
		double h1 = h ;
		// Round takes the smaller side for both, so either orientation gives 23.0 × 23.0 mm.
		if (round) {	// round shape uses the smaller dimension for both
			if (w < h) h1 = w ; else w1 = h ;
		}

		m_WellParametersWidthSpinner.setValue(0.001 * w1) ;
		m_WellParametersHeightSpinner.setValue(0.001 * h1) ;

		// Range divided by count + 0.5. For example, 2 columns give 127760 / 2.5 = 51104 µm
		// (51.104 mm) with an A1 offset of 0.75 × 51104 = 38328 µm (38.328 mm). 4 rows give 85480
		// / 4.5 ≈ 18995.6 µm (18.996 mm) with an offset of ≈ 14.247 mm.
		double s = ( (double) (xr - xl) ) / ( (double) (ncols+0.5) ) ;
		double v = ( (double) (yt - yb) ) / ( (double) (nrows+0.5) ) ;
		// offset to A1 is three quarters of the spacing in each direction.
		w = xl + 0.75d * s ;
		h = yb + 0.75d * v ;
		m_WellParametersOffsetHorizontalSpinner.setValue(0.001 * w) ;
		m_WellParametersOffsetVerticalSpinner.setValue(0.001 * h) ;

		m_ColSpacingSpinner.setValue(0.001 * s) ;
		m_RowSpacingSpinner.setValue(0.001 * v) ;
	}

	/**
	 * Applies the changes to the slide and adds it to the tree.
	 * @param done
	 */
	private void _apply(boolean done) {

		// A blank name only shows a warning; nothing is built or written.
		String name = m_SlideNameTextField.getText().trim() ;
		if (name == null || name.equals("")) {
			JOptionPane.showMessageDialog(null,"You must specify a slide holder name","Slide Name Required", JOptionPane.WARNING_MESSAGE);
        } else {
            // The new Slide's configuration path always points into the user repository (see
            // _populateSlideObject).
            Slide newSlide = _populateSlideObject();
        	try {
                // A failure to read or compare here lands in the catch below and continues with a
                // normal save.
                File uFile = PlateConfig.asUserFile(new File(newSlide.getFileConfiguration())) ;
				if (uFile.exists() && newSlide.equals(PlateConfig.readSlide(uFile, false))) {
                    // If the slide in the user's repository already equals the new Slide,
                    // do NOT create it. However, close, if requested.
                    if (done) dispose();
                    return;
                }
                // Same comparison against the application repository copy of the same file name.
                File rFile = PlateConfig.asApplicationFile(new File(newSlide.getFileConfiguration())) ;
				if (rFile.exists() && newSlide.equals(PlateConfig.readSlide(rFile, false))) {
                    // If the new Slide equals the slide in the apps repository,
                    // delete file in user's repository and select "built-in" name
                    if (uFile.exists()) {
                        String msg = "<HTML>Update the PlateView with customized settings for:<BR>&nbsp;&nbsp;&nbsp;&nbsp;" + newSlide.getName() + "?" ;
                        // Answering anything other than Yes keeps the user file, and the notice is
                        // sent through the main frame.
                        setAlwaysOnTop(false) ;
						// Declining or closing the box keeps the user copy and reports that the
						// custom settings were not saved. With OK the dialog still closes.
						if (JOptionPane.showConfirmDialog(null,msg,"Confirm Update", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
							EventNotifier.notifyMainFrameRequest(2, "Custom slide settings were not saved.", null);
							if (done) dispose();
            				return;
                        }
                        setAlwaysOnTop(true) ;
                        // Removes the file at the user-repository path that _populateSlideObject
                        // built, then refreshes the parent with the application file.
                        new File(newSlide.getFileConfiguration()).delete() ;
                        if (done) dispose();		// close it
                        m_ParentFrame.refresh(rFile, 5) ;
                        return ;
                    }
                    // Nothing differs from the built-in file and there is no user copy, so the
                    // method only closes the dialog if asked.
                    if (done) dispose();		// close it
            		return ;
                }
        	} catch (Throwable t) {
        		// Comparison failed; fall through and save the slide.
        	}
        	
        	File file = null ;
			try {
				// A new holder whose name differs from the last saved name passes null as the
				// second argument. Otherwise the new slide is passed. For example, with new holder
				// "A", the first Apply passes null and a second Apply as "A" passes the slide. An
				// edited holder always passes the slide.
				file = _createDeviceFile(newSlide, !m_SavedName.equals(name) && m_IsNew ? null : newSlide) ;
				// m_SavedName changes only when a file was actually produced.
				if (file != null)
					m_SavedName = name ;
			} catch (Exception t) {
				// On a failed save nothing is refreshed, and the dialog stays open even for OK.
				Debug.warn(this, "Error saving the configuration into a file", t);
				file = null ;
			}
			if (file != null) {
				// The refresh code depends on whether the dialog started from a tree slide (5) or
				// from a blank form (3).
				m_ParentFrame.refresh(file, m_Slide != null ? 5 : 3);
				if (done) {
					dispose();		// close it
					return ;
				}
			}
        }
	}


	/**
	 * Sets the bottom height, thickness and bottom height variability and marks them as changed.
	 * @param h  Bottom height in um.
	 * @param st Slide or coverslip thickness in um.
	 * @param v  Bottom height variability in um.
	 */
	public void setParams(double h, double st, double v) {
		// -1.0 means "leave unchanged". h arrives in µm and is shown in mm, and every changed
		// field is tinted with CHANGED_COLOR.
		if (h != -1.0) {
			m_BottomHeightSpinner.setValue(0.001 * h) ;
			((JSpinner.DefaultEditor) m_BottomHeightSpinner.getEditor()).getTextField().setBackground(BoxerConfigConstants.CHANGED_COLOR) ;
		}
		if (st != -1.0) {
            // Picks the target from m_Slide's stored cover-slip position, not from the radio
            // buttons, so m_Slide must be set whenever st is given. "Top" sends the value to slide
            // thickness; any other value sends it to cover-slip thickness.
            String position = m_Slide.getCoverSlipPosition() ;
		if (position != null && position.equalsIgnoreCase("Top")) {
			m_SlideThicknessSpinner.setValue(st) ;
			((JSpinner.DefaultEditor) m_SlideThicknessSpinner.getEditor()).getTextField().setBackground(BoxerConfigConstants.CHANGED_COLOR) ;
		} else {
			m_CoverSlipThicknessSpinner.setValue(st) ;
			((JSpinner.DefaultEditor) m_CoverSlipThicknessSpinner.getEditor()).getTextField().setBackground(BoxerConfigConstants.CHANGED_COLOR) ;
		}
		}
		// Here every negative value, not only -1.0, leaves the variability unchanged.
		if (v >= 0.0) {
            m_BottomHeightVariabilitySpinner.getEditor() ;
			m_BottomHeightVariabilitySpinner.setValue(v) ;
			((JSpinner.DefaultEditor) m_BottomHeightVariabilitySpinner.getEditor()).getTextField().setBackground(BoxerConfigConstants.CHANGED_COLOR) ;
		}
	}


	/**
	 * This function loads all the necessary icons.
	 */
	protected void _initializeIcons() {
		// Classpath images: round and square variants of the shape and offset pictures, which the
		// shape radio listeners swap. They must be loaded before _initializeComponents assigns
		// them.
		m_WellOffsetRoundIcon	= SimpleImageIcon.loadImageIcon("/images/pictures/sample_area_offset_round.gif");
		m_WellOffsetSquareIcon	= SimpleImageIcon.loadImageIcon("/images/pictures/sample_area_offset_square.gif");

		m_SlideHolderLayoutIcon	= SimpleImageIcon.loadImageIcon("/images/pictures/slide_layout.gif");

		m_WellRoundIcon= SimpleImageIcon.loadImageIcon("/images/pictures/well_round_resized.gif");
		m_WellSquareIcon= SimpleImageIcon.loadImageIcon("/images/pictures/well_square_resized.gif");
	}

	/**
	 *
	 * This function is invoked to initialize the various components
	 * of the slide holder frame.
	 *
	 */
	private void _initializeComponents() {

		// All spinners share this size and set it as minimum, maximum and preferred, so
		// GridBagLayout never stretches or shrinks them.
		Dimension defaultSpinnerDimension = new Dimension(80, UIUtility.getDefaultWidgetHeight());

		{
			m_RowsLabel = new JLabel("Rows: ",SwingConstants.RIGHT) ;
			m_RowsLabel.setToolTipText("The number of rows of slides within the holder.");
		}
		{
			m_ColumnLabel = new JLabel("Columns: ",SwingConstants.RIGHT) ;
			m_ColumnLabel.setToolTipText("The number of columns of slides within the holder.");
		}
		{
			m_IntervalLabel = new JLabel("Spacing",SwingConstants.CENTER) ;
			m_IntervalLabel.setToolTipText("The spacing between adjacent slides.");
		}
		{
			m_CoverSlipPositionLabel = new JLabel("Position",SwingConstants.LEFT) ;
			m_CoverSlipPositionLabel.setToolTipText("The location of the coverslip when placed within the slide holder. \"Bottom\" is the normal position, except when using low NA, long working distance lenses.");
		}
		{
			m_CoverSlipThicknessLabel = new JLabel("Thickness:",SwingConstants.RIGHT) ;
			m_CoverSlipThicknessLabel.setToolTipText("The coverslip thickness. #1.5 coverslips are nominally 170 um thick.");
		}
		{
			m_SlideNameLabel       = new JLabel("Name: ",SwingConstants.RIGHT) ;
		}
		{
			m_SlideThicknessLabel       = new JLabel("Slide thickness: ",SwingConstants.RIGHT) ;
			m_SlideThicknessLabel.setToolTipText("Typical slides are 1000um (1mm) thick.");
		}
		{
			m_BottomHeightLabel = new JLabel("Bottom height: ",SwingConstants.RIGHT) ;
			m_BottomHeightLabel.setToolTipText("The nominal Z position of the underside of the imaging substrate. The lowest surface on the slide holder is defined to be zero.");
		}
		{
			m_BottomHeightVariabilityLabel = new JLabel("Bottom height variability: ",SwingConstants.RIGHT) ;
			m_BottomHeightVariabilityLabel.setToolTipText("The variability of the bottom height. Use this setting to increase the LAF scan range. Avoid using values larger than the objective lens working-distance.");
		}
		{
			m_SlideInterfaceLabel = new JLabel("Substrate Material",SwingConstants.CENTER) ;
		}
		{
			m_RoundRadioButton = new JRadioButton("Round");
			m_RoundRadioButton.setSelected(false);
			m_RoundRadioButton.setEnabled(true);
			// Clicking a shape swaps both pictures to that shape and passes the choice to
			// _setSquareRound; programmatic setSelected calls below do not fire these listeners.
			m_RoundRadioButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (m_NotifyOtherGuy) {
						m_SlideAreaParametersIconLabel.setIcon(m_WellRoundIcon);
						m_SlideAreaOffsetIconLabel.setIcon(m_WellOffsetRoundIcon);
						_setSquareRound(true);
					}
				}
			});
		}
		{
			m_SquareRadioButton = new JRadioButton("Rectangular");
			m_SquareRadioButton.setSelected(true);
			m_SquareRadioButton.setEnabled(true);
			m_SquareRadioButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (m_NotifyOtherGuy) {
						m_SlideAreaParametersIconLabel.setIcon(m_WellSquareIcon);
						m_SlideAreaOffsetIconLabel.setIcon(m_WellOffsetSquareIcon);
						_setSquareRound(false);
					}
				}
			});
		}
		{
			m_RoundSquareGroup= new ButtonGroup();
			m_RoundSquareGroup.add(m_RoundRadioButton);
			m_RoundSquareGroup.add(m_SquareRadioButton);
		}
		// Shape read from the slide, passed to _setSquareRound once every component exists.
		boolean round = false ;

		// "Round" or "Square" (any case) selects that radio. A missing or other value keeps
		// Rectangular, which was preselected when it was created.
		if( m_Slide != null ) {
			String shape = m_Slide.getWellParametersShape();
			if(shape!=null && shape.length() > 0) {
				if(shape.equalsIgnoreCase("Round")){
					m_RoundRadioButton.setSelected(true);
					round = true;
				} else if(shape.equalsIgnoreCase("Square")){
					m_SquareRadioButton.setSelected(true);
				}
			}
		} else {
			m_SquareRadioButton.setSelected(true);
		}

		{
			m_TopRadioButton = new JRadioButton("Top");
			if (m_Slide == null)
				m_TopRadioButton.setEnabled(true) ;
			// Top starts selected, but the block after the group overrides it in most cases.
			m_TopRadioButton.setSelected(true);
			m_TopRadioButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (m_NotifyOtherGuy) {
					}
				}
			});
		}
		{
			m_BottomRadioButton = new JRadioButton("Bottom");
			m_BottomRadioButton.setEnabled(true);
			m_BottomRadioButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (m_NotifyOtherGuy) {
					}
				}
			});
		}
		{
			m_TopBottomGroup = new ButtonGroup();
			m_TopBottomGroup.add(m_TopRadioButton);
			m_TopBottomGroup.add(m_BottomRadioButton);
		}
		// Resulting cover-slip choice: no slide, or a slide with no position, gives Bottom. "Top"
		// or "Bottom" select that radio. Any other non-empty value leaves Top selected.
		if (m_Slide != null) {
			String position = m_Slide.getCoverSlipPosition() ;
			if (position != null && position.length() > 0) {
				if(position.equalsIgnoreCase("Top")){
					m_TopRadioButton.setSelected(true);
				} else if(position.equalsIgnoreCase("Bottom")){
					m_BottomRadioButton.setSelected(true);
				}
			} else {
				m_BottomRadioButton.setSelected(true);
			}
		} else {
			m_BottomRadioButton.setSelected(true);
		}

		// The scanner's slide size, converted from µm to mm, sets the upper limits of the width
		// and height spinners.
		ICSlide sld = ICScanner.getSharedInstance().getSlide();
		float slide_x_range_mm = 0.001f * sld.getSlideWidth_um(); 	// width in mm
		float slide_y_range_mm = 0.001f * sld.getSlideHeight_um();	// height in mm

		{
			m_WellParametersWidthLabel= new JLabel("Width:");
		}
		// One two-decimal Double formatter serves both the width and height spinners; its value
		// class is set once, below, before either uses it.
		NumberFormatter DWPWSformatter = new NumberFormatter(new DecimalFormat("#0.00"));
		{
			if (m_Slide == null)
				m_WellParametersWidthSpinner= new BoxerNumberSpinner(new BoxerSpinnerNumberModel(1.0,0.05,slide_y_range_mm,0.05));
			else // 0.05 is the minimum well height/width allowed...
				m_WellParametersWidthSpinner= new BoxerNumberSpinner(new BoxerSpinnerNumberModel(m_Slide.getWellParametersWidth_MM(),Math.min(m_Slide.getWellParametersWidth_MM(), 0.05),Math.max(m_Slide.getWellParametersWidth_MM() + 1.0, slide_x_range_mm),0.05));
			m_WellParametersWidthSpinner.enforceLimits(true);
			DWPWSformatter.setValueClass(Double.class);
			m_WellParametersWidthSpinner.setNumberFormatter(new DefaultFormatterFactory(DWPWSformatter));
			m_WellParametersWidthSpinner.setMaximumSize(defaultSpinnerDimension);
			m_WellParametersWidthSpinner.setMinimumSize(defaultSpinnerDimension);
			m_WellParametersWidthSpinner.setPreferredSize(defaultSpinnerDimension);
		}
		{
			if (m_Slide == null) 
				m_WellParametersHeightSpinner= new BoxerNumberSpinner(new BoxerSpinnerNumberModel(1.0,0.05,slide_y_range_mm,0.05));
			else // 0.05 is the minimum well height/width allowed...
				m_WellParametersHeightSpinner= new BoxerNumberSpinner(new BoxerSpinnerNumberModel(m_Slide.getWellParametersHeight_MM(),Math.min(m_Slide.getWellParametersHeight_MM(), 0.05),Math.max(m_Slide.getWellParametersHeight_MM() + 1.0,slide_y_range_mm),0.05));

			m_WellParametersHeightSpinner.enforceLimits(true);
			// The width and height spinners share one formatter.
			m_WellParametersHeightSpinner.setNumberFormatter(new DefaultFormatterFactory(DWPWSformatter));
			m_WellParametersHeightSpinner.setMaximumSize(defaultSpinnerDimension);
			m_WellParametersHeightSpinner.setMinimumSize(defaultSpinnerDimension);
			m_WellParametersHeightSpinner.setPreferredSize(defaultSpinnerDimension);
		}
		{
			m_WellParametersHeightLabel= new JLabel("Height:");
		}
		{
			// Counts run from 1 to 150 and are formatted as whole numbers. When editing, the
			// limits widen so the stored count stays inside them.
			if (m_Slide == null)
				m_NumRowSpinner	          = new BoxerNumberSpinner( new BoxerSpinnerNumberModel(1, 1, 150, 1));
			else
				m_NumRowSpinner	          = new BoxerNumberSpinner( new BoxerSpinnerNumberModel(m_Slide.getRows(), Math.min(m_Slide.getRows(), 1), Math.max(m_Slide.getRows(), 150), 1 ) );
			m_NumRowSpinner.enforceLimits(true);
			m_NumRowSpinner.setSmallIncrement(1.0);
			NumberFormatter rowFormatter = new NumberFormatter(new DecimalFormat("#0"));
			rowFormatter.setValueClass(Double.class);
			m_NumRowSpinner.setNumberFormatter(new DefaultFormatterFactory(rowFormatter));
			m_NumRowSpinner.setPreferredSize(defaultSpinnerDimension);
			m_NumRowSpinner.setMinimumSize(defaultSpinnerDimension);
			m_NumRowSpinner.setMaximumSize(defaultSpinnerDimension);
		}
		{
			if (m_Slide == null)
				m_NumColSpinner	          = new BoxerNumberSpinner( new BoxerSpinnerNumberModel(1, 1, 150, 1));
			else
				m_NumColSpinner	          = new BoxerNumberSpinner( new BoxerSpinnerNumberModel(m_Slide.getColumns(), Math.min(m_Slide.getColumns(), 1), Math.max(m_Slide.getColumns(), 150), 1 ) );
			m_NumColSpinner.enforceLimits(true);
			m_NumColSpinner.setSmallIncrement(1.0);
			NumberFormatter colFormatter = new NumberFormatter(new DecimalFormat("#0"));
			colFormatter.setValueClass(Double.class);
			m_NumColSpinner.setNumberFormatter(new DefaultFormatterFactory(colFormatter));
			m_NumColSpinner.setPreferredSize(defaultSpinnerDimension);
			m_NumColSpinner.setMinimumSize(defaultSpinnerDimension);
			m_NumColSpinner.setMaximumSize(defaultSpinnerDimension);
		}
		{
			// Blank-form row spacing is 1–120 mm and column spacing 1–85 mm. When editing, the
			// minimum drops to 0 (or to a lower stored value) and the maximum rises to fit the
			// stored value; column spacing allows one extra millimetre.
			if (m_Slide == null)
				m_RowSpacingSpinner	    = new BoxerNumberSpinner( new BoxerSpinnerNumberModel(1.0, 1.0, 120.0, 1.0));
			else
				m_RowSpacingSpinner	    = new BoxerNumberSpinner( new BoxerSpinnerNumberModel(m_Slide.getWellSpacingVertical_MM(), Math.min(m_Slide.getWellSpacingVertical_MM(), 0.0), Math.max(m_Slide.getWellSpacingVertical_MM(), 120.0), 1.0 ) );
			m_RowSpacingSpinner.enforceLimits(true);
			NumberFormatter rowSpFormatter = new NumberFormatter(new DecimalFormat("#0.000"));
			rowSpFormatter.setValueClass(Double.class);
			m_RowSpacingSpinner.setNumberFormatter(new DefaultFormatterFactory(rowSpFormatter));
			m_RowSpacingSpinner.setPreferredSize(defaultSpinnerDimension);
			m_RowSpacingSpinner.setMinimumSize(defaultSpinnerDimension);
			m_RowSpacingSpinner.setMaximumSize(defaultSpinnerDimension);
		}
		{
			if (m_Slide == null)
				m_ColSpacingSpinner     = new BoxerNumberSpinner( new BoxerSpinnerNumberModel(1.0, 1.0, 85.0, 1.0));
			else
				m_ColSpacingSpinner     = new BoxerNumberSpinner( new BoxerSpinnerNumberModel(m_Slide.getWellSpacingHorizontal_MM(), Math.min(m_Slide.getWellSpacingHorizontal_MM(), 0.0), Math.max(m_Slide.getWellSpacingHorizontal_MM() + 1.0, 85.0), 1.0 ) );
			m_ColSpacingSpinner.enforceLimits(true);
			NumberFormatter colSpFormatter = new NumberFormatter(new DecimalFormat("#0.000"));
			colSpFormatter.setValueClass(Double.class);
			m_ColSpacingSpinner.setNumberFormatter(new DefaultFormatterFactory(colSpFormatter));
			m_ColSpacingSpinner.setPreferredSize(defaultSpinnerDimension);
			m_ColSpacingSpinner.setMinimumSize(defaultSpinnerDimension);
			m_ColSpacingSpinner.setMaximumSize(defaultSpinnerDimension);
		}
		{
			// Blank-form defaults are a 170 µm cover slip (limits 1–1010, built from ints) and a
			// 1000 µm slide (limits 1–1500). When editing, the limits widen to hold the stored
			// values.
			if (m_Slide == null)
				m_CoverSlipThicknessSpinner = new BoxerNumberSpinner( new BoxerSpinnerNumberModel(   170, 1,   1010, 1 ) ) ;
			else
				m_CoverSlipThicknessSpinner = new BoxerNumberSpinner( new BoxerSpinnerNumberModel( m_Slide.getCoverSlipThickness_um(), Math.min(m_Slide.getCoverSlipThickness_um(), 1.0), Math.max(m_Slide.getCoverSlipThickness_um(), 1010.0), 1.0 ) );
			m_CoverSlipThicknessSpinner.enforceLimits(true);
			m_CoverSlipThicknessSpinner.setSmallIncrement(1.0);
			NumberFormatter uFormatter = new NumberFormatter(new DecimalFormat("#0"));
			uFormatter.setValueClass(Double.class);
			m_CoverSlipThicknessSpinner.setNumberFormatter(new DefaultFormatterFactory(uFormatter));
			m_CoverSlipThicknessSpinner.setPreferredSize(defaultSpinnerDimension);
			m_CoverSlipThicknessSpinner.setMinimumSize(defaultSpinnerDimension);
			m_CoverSlipThicknessSpinner.setMaximumSize(defaultSpinnerDimension);
		}
		{
			if (m_Slide == null )
				m_SlideThicknessSpinner = new BoxerNumberSpinner( new BoxerSpinnerNumberModel( 1000.0, 1.0, 1500.0, 1.0) ) ;
			else
				m_SlideThicknessSpinner = new BoxerNumberSpinner( new BoxerSpinnerNumberModel( m_Slide.getSlideThickness_um(), Math.min(m_Slide.getSlideThickness_um(), 1.0), Math.max(m_Slide.getSlideThickness_um(), 1500.0), 1.0) ) ;
			m_SlideThicknessSpinner.enforceLimits(true) ;
			m_SlideThicknessSpinner.setSmallIncrement(1.0) ;
			NumberFormatter STSformatter = new NumberFormatter(new DecimalFormat("#0")) ;
			STSformatter.setValueClass(Double.class) ;
			m_SlideThicknessSpinner.setNumberFormatter( new DefaultFormatterFactory( STSformatter )) ;
			m_SlideThicknessSpinner.setPreferredSize(defaultSpinnerDimension);
			m_SlideThicknessSpinner.setMinimumSize(defaultSpinnerDimension);
			m_SlideThicknessSpinner.setMaximumSize(defaultSpinnerDimension);
		}
		{
			// The default comes from the application config scaled by 1/1000. A slide's own value
			// replaces it unless that value is the -1.0 sentinel. The limits are 0–5 mm, widened
			// to fit, in steps of 0.1.
			double bh = BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo().getSlideHolderBottomHeight() / 1000F ;
			if (m_Slide != null && m_Slide.getBottomHeight_mm() != -1.0)
				bh = m_Slide.getBottomHeight_mm() ;
			m_BottomHeightSpinner = new BoxerNumberSpinner( new BoxerSpinnerNumberModel( bh, Math.min(bh, 0.0), Math.max(bh, 5.0), 0.10 ) ) ;
			m_BottomHeightSpinner.enforceLimits(true) ;
			NumberFormatter bhf = new NumberFormatter(new DecimalFormat("#0.000")) ;
			bhf.setValueClass(Double.class) ;
			m_BottomHeightSpinner.setNumberFormatter( new DefaultFormatterFactory( bhf )) ;
			m_BottomHeightSpinner.setPreferredSize(defaultSpinnerDimension);
			m_BottomHeightSpinner.setMinimumSize(defaultSpinnerDimension);
			m_BottomHeightSpinner.setMaximumSize(defaultSpinnerDimension);
		}
		{
			// Defaults to 0 for a blank form, with limits of 0–100 µm widened to fit, in steps of
			// 0.5, shown with one decimal.
			double bhV = 0.0 ;
			if (m_Slide != null)
				bhV = m_Slide.getBottomHeightVariability_um() ;
			m_BottomHeightVariabilitySpinner = new BoxerNumberSpinner( new BoxerSpinnerNumberModel( bhV, Math.min(bhV, 0.0), Math.max(bhV, 100.0), 0.5 ) ) ;
			m_BottomHeightVariabilitySpinner.enforceLimits(true) ;
			NumberFormatter bhVf = new NumberFormatter(new DecimalFormat("#0.0")) ;
			bhVf.setValueClass(Double.class) ;
			m_BottomHeightVariabilitySpinner.setNumberFormatter( new DefaultFormatterFactory( bhVf )) ;
			m_BottomHeightVariabilitySpinner.setPreferredSize(defaultSpinnerDimension);
			m_BottomHeightVariabilitySpinner.setMinimumSize(defaultSpinnerDimension);
			m_BottomHeightVariabilitySpinner.setMaximumSize(defaultSpinnerDimension);
		}
		{
			// When editing, the name cannot change, and the file keeps using m_OrigName. A cloned
			// slide has a null name, so the field starts empty.
			m_SlideNameTextField= (m_Slide == null ? new JTextField() : new JTextField( m_Slide.getName() ) ) ;
			if (! m_IsNew) m_SlideNameTextField.setEditable( false ) ;
			m_SlideNameTextField.setToolTipText("The name of the slide holder that will be shown in the list of available slide holders.");
		}
		{
			// Glass is preselected. A slide's "Plastic" or "Glass" (any case) overrides it; any
			// other value leaves Glass.
			m_PlasticRadioButton = new JRadioButton("Plastic");
			m_PlasticRadioButton.setSelected(false);
			m_PlasticRadioButton.setEnabled(true);
			m_PlasticRadioButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (m_NotifyOtherGuy) {
					}
				}
			});
		}
		{
			m_GlassRadioButton = new JRadioButton("Glass");
			m_GlassRadioButton.setSelected(true);
			m_GlassRadioButton.setEnabled(true);
			m_GlassRadioButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (m_NotifyOtherGuy) {
					}
				}
			});
		}
		{
			m_PlasticGlassGroup= new ButtonGroup();
			m_PlasticGlassGroup.add(m_PlasticRadioButton);
			m_PlasticGlassGroup.add(m_GlassRadioButton);
		}

		if( m_Slide != null ) {
			String shape = m_Slide.getSubstrateMaterial();
			if(shape!=null && shape.length() > 0) {
				if(shape.equalsIgnoreCase("Plastic")){
					m_PlasticRadioButton.setSelected(true);
				} else if(shape.equalsIgnoreCase("Glass")){
					m_GlassRadioButton.setSelected(true);
				}
			}
		}


		{
			// Blank-form A1 offsets are 1–120 mm horizontally and 1–85 mm vertically. When
			// editing, the limits widen to fit the stored offset.
			if (m_Slide == null)
				m_WellParametersOffsetHorizontalSpinner= new BoxerNumberSpinner(new BoxerSpinnerNumberModel(1.0,1.0,120.0,1.0));
			else
				m_WellParametersOffsetHorizontalSpinner= new BoxerNumberSpinner(new BoxerSpinnerNumberModel(m_Slide.getTopLeftWellCenterOffsetHorizontal_MM(), Math.min(m_Slide.getTopLeftWellCenterOffsetHorizontal_MM(), 1.0), Math.max(m_Slide.getTopLeftWellCenterOffsetHorizontal_MM(), 120.0), 1.0));
			m_WellParametersOffsetHorizontalSpinner.enforceLimits(true);
			m_WellParametersOffsetHorizontalSpinner.enforceLimits(true);
			NumberFormatter DWPHOSformatter = new NumberFormatter(new DecimalFormat("#0.00"));
			DWPHOSformatter.setValueClass(Double.class);
			m_WellParametersOffsetHorizontalSpinner.setNumberFormatter(new DefaultFormatterFactory(DWPHOSformatter));
			m_WellParametersOffsetHorizontalSpinner.setPreferredSize(defaultSpinnerDimension);
			m_WellParametersOffsetHorizontalSpinner.setMinimumSize(defaultSpinnerDimension);
			m_WellParametersOffsetHorizontalSpinner.setMaximumSize(defaultSpinnerDimension);
		}
		{
			if (m_Slide == null)
				m_WellParametersOffsetVerticalSpinner= new BoxerNumberSpinner(new BoxerSpinnerNumberModel(1.0,1.0,85.0,1.0));
			else
				m_WellParametersOffsetVerticalSpinner= new BoxerNumberSpinner(new BoxerSpinnerNumberModel(m_Slide.getTopLeftWellCenterOffsetVertical_MM(), Math.min(m_Slide.getTopLeftWellCenterOffsetVertical_MM(), 1.0), Math.max(m_Slide.getTopLeftWellCenterOffsetVertical_MM(), 85.0),1.0));
			m_WellParametersOffsetVerticalSpinner.enforceLimits(true);
			NumberFormatter DWPHOSformatter = new NumberFormatter(new DecimalFormat("#0.00"));
			DWPHOSformatter.setValueClass(Double.class);
			m_WellParametersOffsetVerticalSpinner.setNumberFormatter(new DefaultFormatterFactory(DWPHOSformatter));
			m_WellParametersOffsetVerticalSpinner.setPreferredSize(defaultSpinnerDimension);
			m_WellParametersOffsetVerticalSpinner.setMinimumSize(defaultSpinnerDimension);
			m_WellParametersOffsetVerticalSpinner.setMaximumSize(defaultSpinnerDimension);
		}
		{
			m_SlideAreaLayoutIconLabel= new JLabel();
			m_SlideAreaLayoutIconLabel.setIcon(m_SlideHolderLayoutIcon);
		}
		{
			m_SlideAreaParametersIconLabel= new JLabel();
			m_SlideAreaOffsetIconLabel= new JLabel();
			// Pictures follow whichever shape radio is selected now, with round as the fallback
			// when neither is.
			if (m_RoundRadioButton.isSelected() ){
				m_SlideAreaParametersIconLabel.setIcon(m_WellRoundIcon);
				m_SlideAreaOffsetIconLabel.setIcon(m_WellOffsetRoundIcon);
			} else if (m_SquareRadioButton.isSelected() ){
				m_SlideAreaParametersIconLabel.setIcon(m_WellSquareIcon);
				m_SlideAreaOffsetIconLabel.setIcon(m_WellOffsetSquareIcon);
			} else { // default
				m_SlideAreaParametersIconLabel.setIcon(m_WellRoundIcon);
				m_SlideAreaOffsetIconLabel.setIcon(m_WellOffsetRoundIcon);
			}
		}
		{
			m_WellParametersHeightMMLabel = _millimetersLabel() ;
		}
		{
			// The sketch gets its listeners here, before _init places it in the right-hand column.
			m_SlideSketch = new SlideSketch() ;
			m_SlideSketch.addListeners() ;
		}		
		// Set up the dialog's initial rep.
		_setSquareRound(round) ;
	}	// end of _initializeComponents()

	/**
	 * Method to create a slide based on the values in the dialog's
	 * fields...
	 * @return Slide
	 */
	private Slide _populateSlideObject() {
		// A fresh Slide is built from the form each time. m_Slide only decides whether the
		// fallback strings below apply.
		Slide slide = new Slide(null) ;
		slide.setName(m_SlideNameTextField.getText().trim()) ;

		// When editing, m_OrigName stays fixed. A new holder takes its file name from the current
		// name on every call, so renaming it between two Apply presses writes a separate file.
		if (m_IsNew || m_OrigName == null || m_OrigName.isEmpty()) {
			m_OrigName = Unicode.encode( slide.getName()) ;
		}

		// Only the last path component of m_OrigName is kept, placed in the user repository, with
		// ".xplt" added when missing. For example, "/apps/plates/foo.xplt" becomes <user
		// repo>/foo.xplt, and "bar" becomes <user repo>/bar.xplt.
		String fw = PlateConfig.getUserRepositoryPath() + File.separator + new File(m_OrigName).getName();
		if( !fw.endsWith(".xplt") ){
			fw+=".xplt";
		}

		slide.setFileConfiguration(fw);
		slide.setSlideThickness_um((Double)m_SlideThicknessSpinner.getValue()) ;
		slide.setBottomHeight_mm((Double)m_BottomHeightSpinner.getValue()) ;
		slide.setBottomHeightVariability_um((Double)m_BottomHeightVariabilitySpinner.getValue()) ;
		// Fallbacks for when no radio in a group is selected: Glass, Square and Top for a blank
		// form, and null when the dialog started from a slide.
		String defaultS = (m_Slide != null ? null : "Glass") ;
		slide.setSubstrateMaterial(m_PlasticRadioButton.isSelected() ? "Plastic" : (m_GlassRadioButton.isSelected() ? "Glass" : defaultS) ) ;
		slide.setRows(((Number) m_NumRowSpinner.getValue()).intValue()) ;
		slide.setColumns(((Number) m_NumColSpinner.getValue()).intValue()) ;
		defaultS = (m_Slide != null ? null : "Square") ;
		slide.setWellParametersShape(m_RoundRadioButton.isSelected() ? "Round" : (m_SquareRadioButton.isSelected() ? "Square" : defaultS) ) ;
		slide.setWellParametersWidth_MM((Double)m_WellParametersWidthSpinner.getValue()) ;
		slide.setWellParametersHeight_MM((Double)m_WellParametersHeightSpinner.getValue()) ;
		slide.setTopLeftWellCenterOffsetHorizontal_MM((Double)m_WellParametersOffsetHorizontalSpinner.getValue()) ;
		slide.setTopLeftWellCenterOffsetVertical_MM((Double)m_WellParametersOffsetVerticalSpinner.getValue()) ;
		slide.setWellSpacingHorizontal_MM((Double)m_ColSpacingSpinner.getValue()) ;
		slide.setWellSpacingVertical_MM((Double)m_RowSpacingSpinner.getValue()) ;
		defaultS = (m_Slide != null ? null : "Top") ;
		slide.setCoverSlipPosition(m_TopRadioButton.isSelected() ? "Top" : (m_BottomRadioButton.isSelected() ? "Bottom" : defaultS) ) ;
		// Read through Number because the blank-form model was built from int arguments.
		slide.setCoverSlipThickness_um(((Number) m_CoverSlipThicknessSpinner.getValue()).doubleValue() ) ;
		return slide ;
	}
}
