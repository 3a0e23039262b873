package com.api.applications.boxer.ui.dialogs.devicemanager;

import com.api.applications.boxer.config.BoxerConfigConstants;
import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.devicemanager.IDeviceManagerUI;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.applications.boxer.utils.Unicode;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.hardware.ICScanner;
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
 * Allows the user to define a new Plate or edit an existing one.
 */
public class NewPlateDialog extends NewDeviceBaseDialog {

	// The plate that is either created by this dialog or edited by this dialog.
	private Plate			m_Plate	= null;

	private ImageIcon		m_WellLayoutIcon;
	private JLabel			m_WellLayoutIconLabel;

	private JLabel			m_WellParametersIconLabel;
	private JLabel			m_WellOffsetIconLabel;

	private JLabel			m_PlateNameLabel;
	private JLabel			m_PlateHeightLabel;
	private JLabel			m_PlateBottomThicknessLabel;
	private JLabel			m_BottomHeightLabel;
	private JLabel			m_BottomHeightVariabilityLabel;
	private JLabel			m_BottomInterfaceLabel;
	private JLabel			m_WellVolumeLabel;
	private JLabel			m_RowsLabel;
	private JLabel			m_ColumnLabel;
	private JLabel			m_IntervalLabel;

	private JTextField		m_PlateNameTextField;

	private BoxerNumberSpinner	m_PlateHeightSpinner;
	private BoxerNumberSpinner	m_BottomThicknessSpinner;
	private BoxerNumberSpinner	m_BottomHeightSpinner;
	private BoxerNumberSpinner	m_BottomHeightVariabilitySpinner;
	private BoxerNumberSpinner	m_WellVolumeSpinner;

	// Specify this device is newly created - otherwise it has been edited
	private boolean				m_IsNew;

	// Name of the most recently saved plate
	private String				m_SavedName	= new String();

	/**
	 * @param parentFrame
	 * @param existing - true if the user is editing an existing Plate
	 */
	public NewPlateDialog( IDeviceManagerUI parentFrame, boolean existing ) {
		// With no plate given, a new plate is templated from the selection or from the standard
		// plate.
		this( parentFrame, existing, null );
	}

	/**
	 * @param parentFrame - the primary DeviceManagerUI
	 * @param existing - true when the user is updating the selected Plate
	 * @param plate - the Plate whose parameters should be loaded into this GUI;
	 * 					if plate is null, the selected or the standard Plate is used as a template.
	 */
	public NewPlateDialog( IDeviceManagerUI parentFrame, boolean existing, Plate plate ) {
		super( parentFrame, existing );

		m_IsNew			= !existing;
		m_ParentFrame	= parentFrame;

		if ( existing ) {
			// Get the currently selected node from the device manager
			DefaultMutableTreeNode node = m_ParentFrame.getDeviceManagerTreePanel().getM_CurrentSelectedNode();
			if ( node != null ) {
				// Get the currently selected Plate from the device manager
				m_Plate	= m_ParentFrame.findSelectedPlateByName((String)node.getUserObject() );
				// m_IsNew is false on this branch, so this takes the plate's file path when the
				// plate is found, and the encoded node name otherwise. _populatePlateObject keeps
				// this name, so edits overwrite the same file.
				m_OrigName = ( m_IsNew || m_Plate == null ) ? Unicode.encode((String) node.getUserObject()) : m_Plate.getFileConfiguration();
			}
		} else if ( plate == null ) {
			DefaultMutableTreeNode node = m_ParentFrame.getDeviceManagerTreePanel().getM_CurrentSelectedNode();
			if ( node != null ) {
				m_Plate = m_ParentFrame.findSelectedPlateByName((String)node.getUserObject() );
			}
			// Falls back to the plate named "Standard 96 well plate" when nothing is selected or
			// the selected name matches no plate. If that plate is missing too, m_Plate stays null
			// and every widget takes its built-in default.
			if ( m_Plate == null ) {
				// Provide some default intial parameters
				m_Plate	= m_ParentFrame.findSelectedPlateByName( "Standard 96 well plate" );
			}
			if ( m_Plate != null ) {
				// The template is cloned so edits never reach the plate held by the device
				// manager, and setName(null) drops the template's name from the copy.
				m_Plate = (Plate) m_Plate.clone();
				m_Plate.setName(null);
			}
		} else {
			// A plate passed in is used as it is. m_Plate is only read, since _apply builds a
			// fresh Plate from the widgets. This argument is ignored when existing is true.
			m_Plate	= plate;
		}


		setTitle("Plate Editor");

		GuiUtil.positionWindow( this, m_Width, m_Height, "UpperCenter", 50 );
		this.setResizable(false);
		// Non-modal and always on top, so the stage and PlateView stay usable while the editor
		// remains visible. The Define buttons rely on this.
		this.setModal(false);
		this.setAlwaysOnTop(true);

		// These must run after m_Plate is resolved, because they read it, and before the layout
		// code, because it adds the widgets they create. Icons come first since
		// _initializeComponents puts them on labels.
		_initializeIcons();
		_initializeLabels();
		_initializeComponents();

		// Add all the GUI widgets to the panel
		// ===============

		Container contentPane = getContentPane();

		// Create a borderlayout inside that will hold the panels
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout( new BorderLayout() );
		contentPanel.setBorder( new EmptyBorder( 0, 0, 0, 5 ) );
		contentPane.add(contentPanel, BorderLayout.CENTER);

		// Create "main panel" that will hold most of the GUI
		JPanel mainPanel = new JPanel();
		mainPanel.setBorder( BorderFactory.createCompoundBorder() );
		// GridLayout(1, 2) gives the left and right halves equal width.
		mainPanel.setLayout( new GridLayout(1, 2) );
		contentPanel.add( mainPanel, BorderLayout.NORTH );

		// Create the "button panel" that will hold the APPLY and CANCEL buttons
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder( BorderFactory.createCompoundBorder() );
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);

		// Create left half of main panel and right half of main panel
		JPanel leftPanel = new JPanel();
		mainPanel.add(leftPanel);
		JPanel rightPanel = new JPanel();
		rightPanel.setLayout( new GridBagLayout() );
		rightPanel.setBorder( BorderFactory.createCompoundBorder() );
		mainPanel.add(rightPanel);

		// Create three panels inside rightPanel - for the parts of the right side
		JPanel wellLayoutPanel = new JPanel();			// Top-half of right side
		// The right half stacks the well layout on top, the well parameters and A1 offset side by
		// side below it, and the sketch at the bottom.
		rightPanel.add( wellLayoutPanel,
			new GridBagConstraints(
				0,		// x
				0,		// y
				2,		// width
				1,		// height
				1.0,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.CENTER,	// anchor
				GridBagConstraints.HORIZONTAL,	// fill
				new Insets( 1, 1, 1, 1 ),
				0,		// pad-x
				0 ) );	// pad-y
		JPanel wellParametersPanel = new JPanel();		// Bottom left corner of right side
		rightPanel.add( wellParametersPanel,
			new GridBagConstraints(
				0,		// x
				1,		// y
				1,		// width
				1,		// height
				0.0,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.EAST,			// anchor
				GridBagConstraints.NONE,				// fill
				new Insets( 1, 1, 1, 1 ),
				0,		// pad-x
				0 ) );	// pad-y
		JPanel wellOffsetPanel = new JPanel();			// Bottom right corner of right side
		rightPanel.add( wellOffsetPanel,
			new GridBagConstraints(
				1,		// x
				1,		// y
				1,		// width
				1,		// height
				0.5,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
			GridBagConstraints.WEST,		// anchor
			GridBagConstraints.BOTH,	// fill
				new Insets( 1, 1, 1, 1 ),
				0,		// pad-x
				0 ) );	// pad-y

		rightPanel.add(
			m_SlideSketch,
			new GridBagConstraints(
				0,	// x
				2,	// y
				2,	// width
				1,		// height
				0.5,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.CENTER,		// anchor
				GridBagConstraints.NONE,		// fill
				new Insets( 1, 1, 1, 1 ),
				0,	// pad-x
				0 ) );	// pad-y

		// Lay out the left half of the dialog
		leftPanel.setLayout( new GridBagLayout() );
		leftPanel.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder( "General" ),
				BorderFactory.createEmptyBorder()));

		// Each widgetRow++ starts a new line in the left panel: the label goes in column 0, the
		// field in column 1 and the unit in column 2.
		int widgetRow = 0;

		double labelWeight = 0.3;
		double spinnerWeight = 0.3;
		double suffixWeight = labelWeight;
		double gapWeight = labelWeight;
		int componentSize = 1;
		int padSize = 1;
		int xPadSize = padSize;
		int xPadSpinnerSize = 5;
		int yPadSize = padSize;

		// Plate name
		leftPanel.add(
			m_PlateNameLabel,
			new GridBagConstraints(
				0,	// x
				widgetRow,	// y
				componentSize,	// width
				componentSize,	// height
				0.5,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,	// anchor
				GridBagConstraints.HORIZONTAL,	// fill
				new Insets( xPadSize, yPadSize, padSize, xPadSize ),
				0, 0 ) );
		leftPanel.add( m_PlateNameTextField,
			new GridBagConstraints(
				1,	// x
				widgetRow,	// y
				componentSize,	// width
				componentSize,	// height
				0.5,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,	// anchor
				GridBagConstraints.HORIZONTAL,	// fill
				new Insets( xPadSize, yPadSize, padSize, xPadSize ),
				0, 0 ) );

		widgetRow++;

		// Add blank space
		JLabel emptyLabel = new JLabel( " ", SwingConstants.RIGHT );
		leftPanel.add(
			emptyLabel,
			new GridBagConstraints(
				0,	// x
				widgetRow,	// y
				componentSize,	// width
				componentSize,	// height
				gapWeight,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,	// anchor
				GridBagConstraints.HORIZONTAL,	// fill
				new Insets( xPadSize, yPadSize, padSize, xPadSize ),
				0, 0 ) );
		leftPanel.add(
			emptyLabel,
			new GridBagConstraints(
				1,	// x
				widgetRow,	// y
				componentSize,	// width
				componentSize,	// height
				gapWeight,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,	// anchor
				GridBagConstraints.HORIZONTAL,	// fill
				new Insets( xPadSize, yPadSize, padSize, xPadSize ),
				0, 0 ) );

		widgetRow++;

		// Plate height
		leftPanel.add(
			m_PlateHeightLabel,
			new GridBagConstraints(
				0,	// x
				widgetRow,	// y
				componentSize,	// width
				componentSize,	// height
				labelWeight,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,	// anchor
				GridBagConstraints.HORIZONTAL,	// fill
				new Insets( xPadSize, yPadSize, padSize, xPadSize ),
				0, 0 ) );
		leftPanel.add( m_PlateHeightSpinner,
			new GridBagConstraints(
				1,	// x
				widgetRow,	// y
				componentSize,	// width
				componentSize,	// height
				spinnerWeight,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,	// anchor
				GridBagConstraints.HORIZONTAL,	// fill
				new Insets( xPadSize, yPadSize, padSize, xPadSpinnerSize ),
				0, 0 ) );
		leftPanel.add(
				_millimetersLabel(),
				new GridBagConstraints(
					2,	// x
					widgetRow,	// y
					componentSize,	// width
					componentSize,	// height
					suffixWeight,	// weight-x - overrides preferredSize.width
					0.0,	// weight-y - overrides preferredSize.height
					GridBagConstraints.WEST,	// anchor
					GridBagConstraints.HORIZONTAL,	// fill
					new Insets( xPadSize, yPadSize, padSize, xPadSize ),
					0, 0 ) );

		widgetRow++;

		// Bottom thickness
		leftPanel.add(
			m_PlateBottomThicknessLabel,
			new GridBagConstraints(
				0,	// x
				widgetRow,	// y
				componentSize,	// width
				componentSize,	// height
				labelWeight,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,	// anchor
				GridBagConstraints.HORIZONTAL,	// fill
				new Insets( xPadSize, yPadSize, padSize, xPadSize ),
				0, 0 ) );
		leftPanel.add( m_BottomThicknessSpinner,
			new GridBagConstraints(
				1,	// x
				widgetRow,	// y
				componentSize,	// width
				componentSize,	// height
				spinnerWeight,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,	// anchor
				GridBagConstraints.HORIZONTAL,	// fill
				new Insets( xPadSize, yPadSize, padSize, xPadSpinnerSize ),
				0, 0 ) );
		leftPanel.add(
				_micrometersLabel(),
				new GridBagConstraints(
					2,	// x
					widgetRow,	// y
					componentSize,	// width
					componentSize,	// height
					suffixWeight,	// weight-x - overrides preferredSize.width
					0.0,	// weight-y - overrides preferredSize.height
					GridBagConstraints.WEST,	// anchor
					GridBagConstraints.HORIZONTAL,	// fill
					new Insets( xPadSize, yPadSize, padSize, xPadSize ),
					0, 0 ) );

		widgetRow++;

		// Bottom height
		leftPanel.add(
			m_BottomHeightLabel,
			new GridBagConstraints(
				0,	// x
				widgetRow,	// y
				componentSize,	// width
				componentSize,	// height
				labelWeight,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,	// anchor
				GridBagConstraints.HORIZONTAL,	// fill
				new Insets( xPadSize, yPadSize, padSize, xPadSize ),
				0, 0 ) );
		leftPanel.add( m_BottomHeightSpinner,
			new GridBagConstraints(
				1,	// x
				widgetRow,	// y
				componentSize,	// width
				componentSize,	// height
				spinnerWeight,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,	// anchor
				GridBagConstraints.HORIZONTAL,	// fill
				new Insets( xPadSize, yPadSize, padSize, xPadSpinnerSize ),
				0, 0 ) );
		leftPanel.add(
				_millimetersLabel(),
				new GridBagConstraints(
					2,	// x
					widgetRow,	// y
					componentSize,	// width
					componentSize,	// height
					suffixWeight,	// weight-x - overrides preferredSize.width
					0.0,	// weight-y - overrides preferredSize.height
					GridBagConstraints.WEST,	// anchor
					GridBagConstraints.HORIZONTAL,	// fill
					new Insets( xPadSize, yPadSize, padSize, xPadSize ),
					0, 0 ) );

		widgetRow++;

		// Bottom height variability
		leftPanel.add(
			m_BottomHeightVariabilityLabel,
			new GridBagConstraints(
				0,	// x
				widgetRow,	// y
				componentSize,	// width
				componentSize,	// height
				labelWeight,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,	// anchor
				GridBagConstraints.HORIZONTAL,	// fill
				new Insets( xPadSize, yPadSize, padSize, xPadSize ),
				0, 0 ) );
		leftPanel.add( m_BottomHeightVariabilitySpinner,
			new GridBagConstraints(
				1,	// x
				widgetRow,	// y
				componentSize,	// width
				componentSize,	// height
				spinnerWeight,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,	// anchor
				GridBagConstraints.HORIZONTAL,	// fill
				new Insets( xPadSize, yPadSize, padSize, xPadSpinnerSize ),
				0, 0 ) );
		leftPanel.add(
				_micrometersLabel(),
				new GridBagConstraints(
					2,	// x
					widgetRow,	// y
					componentSize,	// width
					componentSize,	// height
					suffixWeight,	// weight-x - overrides preferredSize.width
					0.0,	// weight-y - overrides preferredSize.height
					GridBagConstraints.WEST,	// anchor
					GridBagConstraints.HORIZONTAL,	// fill
					new Insets( xPadSize, yPadSize, padSize, xPadSize ),
					0, 0 ) );

		widgetRow++;

		// Volume
		leftPanel.add(
			m_WellVolumeLabel,
			new GridBagConstraints(
				0,	// x
				widgetRow,	// y
				componentSize,	// width
				componentSize,	// height
				labelWeight,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,	// anchor
				GridBagConstraints.HORIZONTAL,	// fill
				new Insets( xPadSize, yPadSize, padSize, xPadSize ),
				0, 0 ) );
		leftPanel.add( m_WellVolumeSpinner,
			new GridBagConstraints(
				1,	// x
				widgetRow,	// y
				componentSize,	// width
				componentSize,	// height
				spinnerWeight,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,	// anchor
				GridBagConstraints.HORIZONTAL,	// fill
				new Insets( xPadSize, yPadSize, padSize, xPadSpinnerSize ),
				0, 0 ) );
		leftPanel.add(
				_microlitersLabel(),
				new GridBagConstraints(
					2,	// x
					widgetRow,	// y
					componentSize,	// width
					componentSize,	// height
					suffixWeight,	// weight-x - overrides preferredSize.width
					0.0,	// weight-y - overrides preferredSize.height
					GridBagConstraints.WEST,	// anchor
					GridBagConstraints.HORIZONTAL,	// fill
					new Insets( xPadSize, yPadSize, padSize, xPadSize ),
				0, 0 ) );

		widgetRow++;

		// Add blank space
		JLabel emptyLabel2 = new JLabel( " ", SwingConstants.RIGHT );
		leftPanel.add( emptyLabel2,
			new GridBagConstraints(
				0,	// x
				widgetRow,	// y
				componentSize,	// width
				componentSize,	// height
				gapWeight,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,	// anchor
				GridBagConstraints.HORIZONTAL,	// fill
				new Insets( xPadSize, yPadSize, padSize, xPadSize ),
			0, 0 ) );
		leftPanel.add( emptyLabel2,
			new GridBagConstraints(
				1,	// x
				widgetRow,	// y
				componentSize,	// width
				componentSize,	// height
				gapWeight,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,	// anchor
				GridBagConstraints.HORIZONTAL,	// fill
				new Insets( xPadSize, yPadSize, padSize, xPadSize ),
			0, 0 ) );

		widgetRow++;

		// Material of bottom interface
		leftPanel.add(
			m_BottomInterfaceLabel,
			new GridBagConstraints(
				0,	// x
				widgetRow,	// y
				componentSize,	// width
				componentSize,	// height
				labelWeight,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,	// anchor
				GridBagConstraints.HORIZONTAL,	// fill
				new Insets( xPadSize, yPadSize, padSize, xPadSize ),
				0, 0 ) );
		leftPanel.add( m_PlasticRadioButton,
			new GridBagConstraints(
				1,	// x
				widgetRow,	// y
				componentSize,	// width
				componentSize,	// height
				labelWeight,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,	// anchor
				GridBagConstraints.HORIZONTAL,	// fill
				new Insets( xPadSize, yPadSize, padSize, xPadSize ),
			0, 0 ) );

		widgetRow++;

		leftPanel.add( m_GlassRadioButton,
			new GridBagConstraints(
				1,	// x
				widgetRow,	// y
				componentSize,	// width
				componentSize,	// height
				labelWeight,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,	// anchor
				GridBagConstraints.HORIZONTAL,	// fill
				new Insets( xPadSize, yPadSize, padSize, xPadSize ),
				0, 0 ) );

		// Fill "wellLayoutPanel" (top-right quadrant)
		wellLayoutPanel.setLayout( new GridBagLayout() );
		wellLayoutPanel.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder( "Well Layout" ),
				BorderFactory.createEmptyBorder()));

		// widgetRow restarts at 0 for each panel, since each one has its own GridBagLayout.
		widgetRow = 0;

		xPadSize = 1;

		// Column headings
		wellLayoutPanel.add( m_IntervalLabel,
			new GridBagConstraints(
				3,				// x
				widgetRow,		// y
				1,				// width
				1,				// height
				0.0,			// weight-x - overrides preferredSize.width
				0.0,			// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.BOTH,	// fill
				new Insets( xPadSize, xPadSize, 5, xPadSize ),
				0, 0 ) );

		widgetRow++;

		// Well layout icon
		wellLayoutPanel.add( m_WellLayoutIconLabel,
			new GridBagConstraints(
				0,				// x
				widgetRow,		// y
				1,				// width
				2,				// height
				0.0,			// weight-x - overrides preferredSize.width
				0.0,			// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.BOTH,	// fill
				new Insets( xPadSize, xPadSize, 5, 10 ),
				0, 20 ) );

		// Rows
		wellLayoutPanel.add( m_RowsLabel,
			new GridBagConstraints(
				1,				// x
				widgetRow,		// y
				1,				// width
				1,				// height
				0.0,			// weight-x - overrides preferredSize.width
				0.0,			// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.BOTH,	// fill
				new Insets( xPadSize, xPadSize, 5, 10 ),
				0, 0 ) );
		wellLayoutPanel.add( m_NumRowSpinner,
			new GridBagConstraints(
				2,				// x
				widgetRow,		// y
				1,				// width
				1,				// height
				0.0,			// weight-x - overrides preferredSize.width
				0.0,			// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.BOTH,	// fill
				new Insets( xPadSize, xPadSize, 5, 10 ),
				0, 0 ) );
		wellLayoutPanel.add( m_RowSpacingSpinner,
			new GridBagConstraints(
				3,				// x
				widgetRow,		// y
				1,				// width
				1,				// height
				0.0,			// weight-x - overrides preferredSize.width
				0.0,			// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.BOTH,	// fill
				new Insets( xPadSize, xPadSize, 5, 10 ),
				0, 0 ) );
		wellLayoutPanel.add(
			_millimetersLabel(),
			new GridBagConstraints(
				4,				// x
				widgetRow,		// y
				1,				// width
				1,				// height
				0.0,			// weight-x - overrides preferredSize.width
				0.0,			// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.BOTH,	// fill
				new Insets( xPadSize, xPadSize, 5, 1 ),
				0, 0 ) );

		widgetRow++;

		// Columns
		wellLayoutPanel.add( m_ColumnLabel,
			new GridBagConstraints(
				1,				// x
				widgetRow,		// y
				1,				// width
				1,				// height
				0.0,			// weight-x - overrides preferredSize.width
				0.0,			// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.BOTH,	// fill
				new Insets( xPadSize, xPadSize, 5, 10 ),
				0, 0 ) );
		wellLayoutPanel.add( m_NumColSpinner,
			new GridBagConstraints(
				2,				// x
				widgetRow,		// y
				1,				// width
				1,				// height
				0.0,			// weight-x - overrides preferredSize.width
				0.0,			// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.BOTH,	// fill
				new Insets( xPadSize, xPadSize, 5, 10 ),
				0, 0 ) );
		wellLayoutPanel.add(m_ColSpacingSpinner,
			new GridBagConstraints(
				3,				// x
				widgetRow,		// y
				1,				// width
				1,				// height
				0.0,			// weight-x - overrides preferredSize.width
				0.0,			// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.BOTH,	// fill
				new Insets( xPadSize, xPadSize, 5, 10 ),
				0, 0 ) );
		wellLayoutPanel.add(
			_millimetersLabel(),
			new GridBagConstraints(
				4,				// x
				widgetRow,		// y
				1,				// width
				1,				// height
				0.0,			// weight-x - overrides preferredSize.width
				0.0,			// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.BOTH,	// fill
				new Insets( xPadSize, xPadSize, 5, 1 ),
				0, 0 ) );

		// Fill "wellParametersPanel" (bottom left corner of right half)
		wellParametersPanel.setLayout( new GridBagLayout() );
		wellParametersPanel.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder( "Well Parameters" ),
				BorderFactory.createEmptyBorder() ));

		widgetRow = 0;

		wellParametersPanel.add( m_RoundRadioButton,
			new GridBagConstraints(
				0,				// x
				widgetRow,		// y
				1, 1,	// width, height
				0.0,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.NONE,	// fill
				new Insets( 1, 1, 1, 1 ),
				0, 0 ) );
		wellParametersPanel.add( m_SquareRadioButton,
			new GridBagConstraints(
				1,				// x
				widgetRow,		// y
				1, 1,	// width, height
				0.0,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.NONE,	// fill
				new Insets( 1, 1, 1, 1 ),
				0, 0 ) );

		widgetRow++;

		JPanel pnlGrid = new JPanel();
		pnlGrid.setLayout( new GridBagLayout() );

		pnlGrid.add( m_WellParametersIconLabel,
			new GridBagConstraints(
				0,	// x
				0,	// y
				1, 2,	// width, height
				0.0,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.CENTER,		// anchor
				GridBagConstraints.NONE,// fill
				new Insets( 1, 1, 5, 5 ),
				0,	// pad-x
				0 ) );	// pad-y

		pnlGrid.add( m_WellParametersWidthLabel,
			new GridBagConstraints(
				1,		// x
				0,		// y
				1, 1,	// width, height
				0.0,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,	// anchor
				GridBagConstraints.BOTH,	// fill
				new Insets( 1, 1, 1, 5 ),
				0, 0 ) );
		pnlGrid.add( m_WellParametersWidthSpinner,
			new GridBagConstraints(
				2,		// x
				0,		// y
				1, 1, 	// width, height
				0.0,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.BOTH,	// fill
				new Insets( 1, 1, 1, 5 ),
				0, 0 ) );
		pnlGrid.add( _millimetersLabel(),
			new GridBagConstraints(
				3,	// x
				0,	// y
				1, 1,	// width, height
				0.0,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.BOTH,	// fill
				new Insets( 1, 1, 1, 1 ),
				0, 0 ) );

		widgetRow = 1;

		pnlGrid.add( m_WellParametersHeightLabel,
			new GridBagConstraints(
				1,		// x
				widgetRow,		// y
				1, 1,	// width, height
				0.0,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.BOTH,	// fill
				new Insets( 1, 1, 1, 5 ),
				0, 0 ) );
		pnlGrid.add( m_WellParametersHeightSpinner,
			new GridBagConstraints(
				2,		// x
				widgetRow,		// y
				1, 1, 	// width, height
				0.0,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.BOTH,	// fill
				new Insets( 1, 1, 1, 5 ),
				0, 0 ) );
		pnlGrid.add( m_WellParametersHeightMMLabel,
			new GridBagConstraints(
				3,				// x
				widgetRow,		// y
				1, 1,			// width, height
				0.0,			// weight-x - overrides preferredSize.width
				0.0,			// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.BOTH,	// fill
				new Insets( 1, 1, 1, 1 ),
				0, 0 ) );

		wellParametersPanel.add( pnlGrid,
			new GridBagConstraints(
				0,				// x
				widgetRow,		// y
				2, 1,	// width, height
				0.0,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.BOTH,	// fill
				new Insets( 1, 1, 1, 5 ),
				0, 0 ) );

		// Fill "wellOffsetPanel" (bottom right corner of right side of dialog)
		wellOffsetPanel.setLayout( new GridBagLayout() );
		wellOffsetPanel.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder( "Offset to A1" ),
				BorderFactory.createEmptyBorder()));
		wellOffsetPanel.setToolTipText( "The XY distances (in mm) between the upper left corner of the plate and the center of well A1." );

		widgetRow = 0;

		wellOffsetPanel.add( m_WellParametersOffsetHorizontalSpinner,
			new GridBagConstraints(
				0, widgetRow, 1, 1,			// x, y, width, height
				0.5,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.HORIZONTAL,	// fill
				new Insets(1, 1, 5, 5), // top, left, bottom, right margins
				0, 0 ) );	// pad-x, pad-y
		wellOffsetPanel.add( _millimetersLabel(),
			new GridBagConstraints(
				1, widgetRow, 1, 1,	// x, y, width, height
				0.5,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.HORIZONTAL,	// fill
				new Insets(1, 1, 5, 1), 0, 0 ) );	// pad-x, pad-y

		widgetRow++;

		wellOffsetPanel.add( m_WellOffsetIconLabel,
			new GridBagConstraints(
				0, widgetRow, 1, 1,			// x, y, width, height
				0.0,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.BOTH,	// fill
				new Insets(5, 1, 1, 10), // top, left, bottom, right margins
				0, 0 ) );	// pad-x, pad-y

		wellOffsetPanel.add( m_WellParametersOffsetVerticalSpinner,
			new GridBagConstraints(
				1, widgetRow, 1, 1,	// x, y, width, height
				0.5,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.HORIZONTAL,	// fill
				new Insets(5, 1, 1, 5), 0, 0 ) );	// pad-x, pad-y
		wellOffsetPanel.add( _millimetersLabel(),
			new GridBagConstraints(
				2, widgetRow, 1, 1,	// x, y, width, height
				0.0,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.HORIZONTAL,	// fill
				new Insets(5, 1, 1, 1), 0, 0 ) );	// pad-x, pad-y

		// Finish creating buttons
		// ===============

		// Create APPLY, CANCEL, OK and ulc and lrc buttons
		m_ApplyButton = new JButton("Apply");
		m_ApplyButton.setToolTipText("Apply the current settings to the PlateView, but do not close the Plate editor.");
		m_ApplyButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				_apply( false );
			}
		});

		m_OKButton = new JButton("OK");
		m_OKButton.setToolTipText("Apply the current settings to the PlateView, and then close the Plate editor.");
		m_OKButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				_apply( true );
			}
		});

		m_CancelButton = new JButton("Close");
		m_CancelButton.setToolTipText("Close the Plate editor.");
		m_CancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Close writes nothing, so widget values not yet applied are lost.
				dispose();
			}
		});

		m_DefineUpperLeftButton = new JButton("Define Upper Left Well");
		m_DefineUpperLeftButton.setToolTipText("<HTML>" +
			"Use the current XY location to define the center of the well in the upper left corner (well \"A01\")." +
			"<BR>" + "Position the plate before pressing." );
		m_DefineUpperLeftButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Get current camera location
				double cameraX = ICScanner.getSharedInstance().getCamera().getCameraPositionX_cc() / 1000D;
				double cameraY = ICScanner.getSharedInstance().getCamera().getCameraPositionY_cc() / 1000D;
				// This dialog is always on top. That is dropped while the confirmation is shown so
				// the prompt is not hidden behind it, and turned back on afterwards whatever the
				// answer.
				setAlwaysOnTop( false );
				if ( JOptionPane.showConfirmDialog( BoxerAppWindow.getSharedInstance(),
							String.format( "<HTML>" +
								"Change the A01 well center to the current XY location (%.1f, %.1f)?" +
								"<BR><BR>" +
								"Confirm the current field location in the PlateView.", cameraX, cameraY ),
							"Reset Well Center?",
							JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION ) {
					m_WellParametersOffsetHorizontalSpinner.setValue( cameraX );
					m_WellParametersOffsetVerticalSpinner.setValue( cameraY );
					// Saves at once. With an empty plate name, _apply only warns, and the new
					// offsets stay in the spinners unsaved.
					_apply( false );
				}
				setAlwaysOnTop( true );
			}
		});

		m_DefineLowerRightButton = new JButton("Define Lower Right Well");
		m_DefineLowerRightButton.setToolTipText("<HTML>" +
			"Use the current XY location to define the center of the well in the lower right corner." +
			"<BR>Position the plate and define the number of rows/cols before pressing.");
		m_DefineLowerRightButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Read through Number so the value works whether the model holds an Integer or a
				// Double.
				int rows	= ((Number) m_NumRowSpinner.getModel().getValue()).intValue();
				int cols	= ((Number) m_NumColSpinner.getModel().getValue()).intValue();
				// A 1 x 1 layout has no second well to measure against, so nothing changes.
				if (( rows == 1 ) && ( cols == 1 )) {
					JOptionPane.showMessageDialog(null, "The layout contains only one row and one column of wells.",
						"Undefined Well Spacing", JOptionPane.WARNING_MESSAGE);
				} else {
					// Get current camera location
					double cameraX = ICScanner.getSharedInstance().getCamera().getCameraPositionX_cc() / 1000D;
					double cameraY = ICScanner.getSharedInstance().getCamera().getCameraPositionY_cc() / 1000D;
					// Guess the column spacing and row spacing
					double wsC		= (double)m_ColSpacingSpinner.getValue();
					double wsR		= (double)m_RowSpacingSpinner.getValue();
					// Spacing is the distance from well A1 to the current position divided by the
					// number of gaps. For example, A1 at 14.00 mm, the camera at 113.00 mm and 12
					// columns give 99 / 11 = 9.000 mm. Math.abs makes the direction of travel
					// irrelevant. With a single column the division is skipped and the current
					// column spacing is kept; rows follow the same rule.
					if ( cols > 1 ) wsC	= 
						java.lang.Math.abs( cameraX - (double)m_WellParametersOffsetHorizontalSpinner.getValue() ) / ( cols - 1 );
					if ( rows > 1 ) wsR	=
						java.lang.Math.abs( cameraY - (double)m_WellParametersOffsetVerticalSpinner.getValue() ) / ( rows - 1 );
					setAlwaysOnTop( false );
					if ( JOptionPane.showConfirmDialog( BoxerAppWindow.getSharedInstance(),
								String.format( "<HTML>" +
									"Change the column spacing to %.3f and the row spacing to %.3f mm?" +
									"<BR><BR>" +
									"Is the plate positioned at the lower right well?", wsC, wsR ),
								"Reset Well Spacing?",
								JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION ) {
						m_ColSpacingSpinner.setValue( wsC );
						m_RowSpacingSpinner.setValue( wsR );
						// Saves at once, the same way the upper left button does.
						_apply( false );
					}
					setAlwaysOnTop( true );
				}
			}
		});

		// Add buttons to the panel
		// ===============
		buttonPanel.setLayout(new GridBagLayout());
		buttonPanel.add( m_DefineUpperLeftButton,
			new GridBagConstraints(
				0,	// x
				0,	// y
				1, 1,	// width, height
				0.0,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.BOTH,	// fill
				new Insets( 0, 0, 4, 0 ),
				0, 0 ) );	// pad-x, pad-y
		buttonPanel.add( m_DefineLowerRightButton,
			new GridBagConstraints(
				1,	// x
				0,	// y
				1, 1,	// width, height
				0.0,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.BOTH,	// fill
				new Insets( 0, 1, 4, 0 ),
				0, 0 ) );	// pad-x, pad-y
		buttonPanel.add( m_OKButton,
			new GridBagConstraints(
				3,	// x
				0,	// y
				1, 1,	// width, height
				0.0,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.BOTH,	// fill
				new Insets( 0, 40, 4, 0 ),
				0, 0 ) );	// pad-x, pad-y
		buttonPanel.add( m_ApplyButton,
			new GridBagConstraints(
				4,	// x
				0,	// y
				1, 1,	// width, height
				0.0,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.BOTH,	// fill
				new Insets( 0, 1, 4, 0 ),
				0, 0 ) );	// pad-x, pad-y
		buttonPanel.add( m_CancelButton,
			new GridBagConstraints(
				5,	// x
				0,	// y
				1, 1,	// width, height
				0.0,	// weight-x - overrides preferredSize.width
				0.0,	// weight-y - overrides preferredSize.height
				GridBagConstraints.WEST,		// anchor
				GridBagConstraints.BOTH,	// fill
				new Insets( 0, 40, 4, 0 ),
				0, 0 ) );	// pad-x, pad-y

		// Pack the components
		// ===============
		this.pack();

		// Set last: the radio-button listeners act only while this is true, so they stay idle
		// during construction.
		m_NotifyOtherGuy = true;
	}

	/**
	 * Validates the name and skips the write when the plate matches its user or application file.
	 * Otherwise it writes the user file and refreshes the device manager. closeDialog disposes the
	 * dialog on success, and also when nothing needed saving.
	 */
	protected void _apply( boolean closeDialog ) {

		String msg			= null;

		// Retrieve the inputs from the GUI
		// =====================================
		String plateName	= m_PlateNameTextField.getText().trim();
		// A name of only spaces trims to empty and stops Apply and OK before anything is built or
		// written.
		if (( plateName == null ) || ( plateName.equals( "" ))) {
			JOptionPane.showMessageDialog( null, "Specify a plate name", "Plate Name Required", JOptionPane.WARNING_MESSAGE );
			return;
		}

		Plate plateOut		= _populatePlateObject();

		// Check if the file already exists
		try {
			// First, look in the User project area
			File fileCfg = PlateConfig.asUserFile(new File(plateOut.getFileConfiguration()));
			// Equal to the user file means nothing changed, so there is no write and no refresh.
			if ( fileCfg.exists()
				&& plateOut.equals(PlateConfig.readPlate(fileCfg, false))) {
				if (closeDialog) dispose();
				return;
			} else {
				// Second, look in the Application area
				File fileSw = PlateConfig.asApplicationFile(new File(plateOut.getFileConfiguration()));
				// The settings match the application copy, so no user file is needed for this
				// plate.
				if ( fileSw.exists() && plateOut.equals(PlateConfig.readPlate(fileSw, false))) {
					// This plate is already within the Application folder
					if ( fileCfg.exists() ) {
						// ...but the user has modified the settings
						setAlwaysOnTop( false );
						if (JOptionPane.showConfirmDialog(
								null,
								"<HTML>"
								+ "Update the PlateView with customized settings for:"
								+ "<BR>"
								+ "&nbsp;&nbsp;&nbsp;&nbsp;"
								+ plateOut.getName()
								+ "?",
								"Confirm Update",
								JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION){
							// The user declined to revert, so the user copy stays as it is and the
							// main frame gets this message.
							msg = "Custom plate settings were not saved.";
							EventNotifier.notifyMainFrameRequest( 2, msg, null );
							if (closeDialog) dispose();
							return;
						}
						// Remove the custom file
						new File( plateOut.getFileConfiguration() ).delete();
						if ( closeDialog) dispose();
						m_ParentFrame.refresh( fileSw, 2 );
						setAlwaysOnTop( true );
						return;
					} else {
						// Within the Application folder, and no custom settings have been
						// applied. Therefore there is no need to save anything into the
						// User folder.
						if (closeDialog) dispose();
						return;
					}
				}
			}
		} catch ( Throwable c ) {}

		File planV			= null;

		// Save the configuration file
		try {
			// The plate goes in as the second argument only when editing, or when a new plate is
			// saved again under the name of the last successful save from this dialog. m_SavedName
			// starts empty and an empty name never gets this far, so the first save of a new plate
			// always passes null.
			planV				= _createDeviceFile(plateOut,
				(( m_SavedName.equals( plateName ) || !m_IsNew )) ? plateOut : null );
			// Remembered so that saving a new plate again under the same name passes the plate
			// through, as an edit does.
			if ( planV != null ) m_SavedName = plateName;
		} catch ( Exception ex ) {
			// If saving throws, the warning is logged, planV stays null and the dialog stays open
			// with the user's values.
			Debug.warn( this, "Error saving the configuration into a file", ex );
		}
		// The device manager is refreshed and the dialog closed only after a file was written.
		if ( planV != null ) {
			// Refresh the DeviceManager with the saved plate
			m_ParentFrame.refresh( planV, m_IsNew ? 0 : 2 );
			// Done
			if (closeDialog) dispose();
		}

	}

	/**
	 * Loads measured bottom values into the spinners and highlights each one that was set. Nothing
	 * is saved until Apply or OK.
	 */
	public void setParams(double bottomHeight ,double bottomThickness, double bottomHeightVariability) {
		// -1 leaves height and thickness unchanged, while variability is skipped for any negative
		// value.
		if (bottomHeight != -1) {
			m_BottomHeightSpinner.getEditor();
			// Bottom height is scaled by 0.001, so 1500 shows as 1.500 mm. Thickness and
			// variability are taken as they are, in microns.
			m_BottomHeightSpinner.setValue(0.001 * bottomHeight);
			// The cast assumes the spinner still uses a JSpinner.DefaultEditor.
			JTextField field = ((JSpinner.DefaultEditor) m_BottomHeightSpinner.getEditor()).getTextField();
			field.setBackground(BoxerConfigConstants.CHANGED_COLOR);
		}
		if (bottomThickness != -1) {
			m_BottomThicknessSpinner.setValue(bottomThickness);
			JTextField field2 = ((JSpinner.DefaultEditor) m_BottomThicknessSpinner.getEditor()).getTextField();
			field2.setBackground(BoxerConfigConstants.CHANGED_COLOR);
		}
		if (bottomHeightVariability >= 0) {
			m_BottomHeightVariabilitySpinner.getEditor();
			m_BottomHeightVariabilitySpinner.setValue(bottomHeightVariability);
			JTextField field3 = ((JSpinner.DefaultEditor) m_BottomHeightVariabilitySpinner.getEditor()).getTextField();
			field3.setBackground(BoxerConfigConstants.CHANGED_COLOR);
		}
	}

	// Called by constructor
	protected void _initializeIcons() {
		String iMGL				= "/images/pictures/well_layout.gif";
		String iMGWPOR			= "/images/pictures/well_offset_round_resized.gif";
		String iMGWPOS			= "/images/pictures/well_offset_square_resized.gif";
		String iMGWPR			= "/images/pictures/well_round_resized.gif";
		String iMGWPS			= "/images/pictures/well_square_resized.gif";
		m_WellLayoutIcon		= SimpleImageIcon.loadImageIcon( iMGL );
		m_WellOffsetRoundIcon	= SimpleImageIcon.loadImageIcon( iMGWPOR );
		m_WellOffsetSquareIcon	= SimpleImageIcon.loadImageIcon( iMGWPOS );
		m_WellRoundIcon			= SimpleImageIcon.loadImageIcon( iMGWPR );
		m_WellSquareIcon		= SimpleImageIcon.loadImageIcon( iMGWPS );
	}

	protected void _initializeLabels() {
		m_RowsLabel							= new JLabel( "Rows: ", SwingConstants.RIGHT );
		m_RowsLabel.setToolTipText( "The number of rows of wells within the plate." );
		m_ColumnLabel						= new JLabel( "Columns: ", SwingConstants.RIGHT );
		m_ColumnLabel.setToolTipText( "The number of columns of wells within the plate." );
		m_IntervalLabel						= new JLabel( "Spacing", SwingConstants.CENTER );
		m_IntervalLabel.setToolTipText( "The spacing between adjacent wells." );
		m_PlateNameLabel					= new JLabel( "Plate name: ", SwingConstants.RIGHT );
		m_PlateNameLabel.setToolTipText( ( "The name of the plate that will be shown in the list of available plates." ));
		m_PlateHeightLabel					= new JLabel( "Plate height: ", SwingConstants.RIGHT );
		m_PlateHeightLabel.setToolTipText( "The overall height of the plate." );
		m_PlateBottomThicknessLabel			= new JLabel( "Bottom thickness: ", SwingConstants.RIGHT );
		m_PlateBottomThicknessLabel.setToolTipText( "The thickness of the imaging substrate, in microns." );
		m_BottomHeightLabel					= new JLabel( "Bottom height: ", SwingConstants.RIGHT );
		m_BottomHeightLabel.setToolTipText(
			"The nominal Z position of the underside of the imaging substrate. The lowest surface on the plate is defined to be zero." );
		m_BottomHeightVariabilityLabel		= new JLabel( "Bottom height variability: ", SwingConstants.RIGHT );
		m_BottomHeightVariabilityLabel.setToolTipText(
			"The variability of the bottom height. Use this setting to increase the LAF scan range. Avoid using values larger than the objective lens working-distance." );
		m_BottomInterfaceLabel				= new JLabel( "Substrate material: ", SwingConstants.RIGHT );
		m_BottomInterfaceLabel.setToolTipText(
			"The transparent material used as the imaging substrate (i.e. the bottom of the well)." );
		m_WellVolumeLabel					= new JLabel( "Well volume: ", SwingConstants.RIGHT );
	}

	protected void _initializeComponents() {

		// The radio buttons for a round well or a rectangular well
		// =====================================

		// Create radio buttons for round vs square wells
		m_RoundRadioButton				= new JRadioButton( "Round" );
		m_RoundRadioButton.setEnabled( true );
		m_RoundRadioButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				if ( m_NotifyOtherGuy ) {
					m_WellParametersIconLabel.setIcon( m_WellRoundIcon );
					m_WellOffsetIconLabel.setIcon( m_WellOffsetRoundIcon );
					_setSquareRound( true );
				}
			}
		});    	//m_RoundRadioButton
		m_SquareRadioButton				= new JRadioButton( "Rectangular" );
		m_SquareRadioButton.setEnabled( true );
		m_SquareRadioButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				if ( m_NotifyOtherGuy ) {
					m_WellParametersIconLabel.setIcon( m_WellSquareIcon );
					m_WellOffsetIconLabel.setIcon( m_WellOffsetSquareIcon );
					_setSquareRound( false );
				}
			}
		});    	//m_SquareRadioButton
		m_RoundSquareGroup				= new ButtonGroup();
		m_RoundSquareGroup.add( m_RoundRadioButton );
		m_RoundSquareGroup.add( m_SquareRadioButton );

		// Set the radio buttons from the plate's well shape
		boolean isRound	= true;
		if ( m_Plate != null ) {
			String shape = m_Plate.getWellParametersShape();
			// An empty or unrecognised shape leaves both buttons unselected while isRound stays
			// true. The icons below then fall back to the round pictures.
			if (( shape != null ) && ( shape.length() > 0 )) {
				if ( shape.equalsIgnoreCase( "Round" )) {
					m_RoundRadioButton.setSelected( true );
				} else if ( shape.equalsIgnoreCase( "Square" )) {
					m_SquareRadioButton.setSelected( true );
					isRound	= false;
				}
			}
		} else {
			m_RoundRadioButton.setSelected( true );
		}

		// Every spinner gets the same fixed 80-pixel width and the default widget height.
		Dimension spinnerSize	= new Dimension( 80, UIUtility.getDefaultWidgetHeight());

		// Well parameter width and height parameters
		// =====================================
		double WPWidthV		= m_Plate == null ? 1.0D : m_Plate.getWellParametersWidth_MM();
		// Well width may be 0.05..125 mm and well height 0.05..80 mm, both in steps of 0.05.
		m_WellParametersWidthSpinner	= new BoxerNumberSpinner( new BoxerSpinnerNumberModel( WPWidthV, 0.05d, 125.0d, 0.05d));
		m_WellParametersWidthSpinner.enforceLimits(true);
		NumberFormatter WPWidth			= new NumberFormatter( new DecimalFormat( "#0.00" ));
		WPWidth.setValueClass( Double.class );
		m_WellParametersWidthSpinner.setNumberFormatter( new DefaultFormatterFactory( WPWidth ));
		m_WellParametersWidthSpinner.setMaximumSize( spinnerSize );
		m_WellParametersWidthSpinner.setMinimumSize( spinnerSize );
		m_WellParametersWidthSpinner.setPreferredSize( spinnerSize );

		double WPHeightV		= m_Plate == null ? 1.0D : m_Plate.getWellParametersHeight_MM();
		m_WellParametersHeightSpinner	= new BoxerNumberSpinner( new BoxerSpinnerNumberModel( WPHeightV, 0.05d, 80.0d, 0.05d));
		m_WellParametersHeightSpinner.enforceLimits(true);
		// The height spinner shares the width formatter, so both show two decimals.
		m_WellParametersHeightSpinner.setNumberFormatter( new DefaultFormatterFactory( WPWidth ));
		m_WellParametersHeightSpinner.setMaximumSize( spinnerSize );
		m_WellParametersHeightSpinner.setMinimumSize( spinnerSize );
		m_WellParametersHeightSpinner.setPreferredSize( spinnerSize );

		// Number of columns and rows
		// =====================================
		int rowsV				= ( m_Plate == null ) ? 1 : m_Plate.getRows();
		// Rows and columns are limited to 1..150. Without a template the layout is 1 x 1.
		m_NumRowSpinner			= new BoxerNumberSpinner( new BoxerSpinnerNumberModel( rowsV, 1, 150, 1 ));
		m_NumRowSpinner.enforceLimits(true);
		m_NumRowSpinner.setSmallIncrement( 1.0D );
		NumberFormatter NRS		= new NumberFormatter( new DecimalFormat( "#0" ));
		NRS.setValueClass( Double.class );
		m_NumRowSpinner.setNumberFormatter( new DefaultFormatterFactory( NRS ));
		m_NumRowSpinner.setPreferredSize( spinnerSize );
		m_NumRowSpinner.setMinimumSize( spinnerSize );
		m_NumRowSpinner.setMaximumSize( spinnerSize );

		int colsV			= ( m_Plate == null ) ? 1 : m_Plate.getColumns();
		m_NumColSpinner		= new BoxerNumberSpinner( new BoxerSpinnerNumberModel( colsV, 1, 150, 1 ));
		m_NumColSpinner.enforceLimits(true);
		m_NumColSpinner.setSmallIncrement( 1.0D );
		NumberFormatter NCS	= new NumberFormatter( new DecimalFormat( "#0" ));
		NCS.setValueClass( Double.class );
		m_NumColSpinner.setNumberFormatter( new DefaultFormatterFactory( NCS ));
		m_NumColSpinner.setPreferredSize( spinnerSize );
		m_NumColSpinner.setMinimumSize( spinnerSize );
		m_NumColSpinner.setMaximumSize( spinnerSize );

		m_WellParametersWidthLabel			= new JLabel( "Width:" );
		m_WellParametersHeightLabel			= new JLabel( "Height:" );

		// Row spacing
		if ( m_Plate == null ) {
			// Spacing may be 0..100 mm in 0.1 mm steps. It is shown with three decimals so
			// spacings from Define Lower Right Well keep their precision.
			m_RowSpacingSpinner				= new BoxerNumberSpinner( new BoxerSpinnerNumberModel( 1.0D, 0.0d, 100.0d, 0.1d ));
		} else {
			m_RowSpacingSpinner				= new BoxerNumberSpinner( new BoxerSpinnerNumberModel(
				m_Plate.getWellSpacingVertical_MM(), 0.0d, 100.0d, 0.1d ));
		}
		m_RowSpacingSpinner.enforceLimits(true);
		NumberFormatter RSS					= new NumberFormatter( new DecimalFormat( "#0.000" ));
		RSS.setValueClass( Double.class );
		m_RowSpacingSpinner.setNumberFormatter( new DefaultFormatterFactory( RSS ));
		m_RowSpacingSpinner.setPreferredSize( spinnerSize );
		m_RowSpacingSpinner.setMinimumSize( spinnerSize );
		m_RowSpacingSpinner.setMaximumSize( spinnerSize );

		// Column spacing
		// =====================================
		if ( m_Plate == null ) {
			m_ColSpacingSpinner				= new BoxerNumberSpinner( new BoxerSpinnerNumberModel( 1.0D, 0.0d, 100.0d, 0.1d ));
		} else {
			m_ColSpacingSpinner				= new BoxerNumberSpinner( new BoxerSpinnerNumberModel(
				m_Plate.getWellSpacingHorizontal_MM(), 0.0d, 100.0d, 0.1d ));
		}
		m_ColSpacingSpinner.enforceLimits(true);
		NumberFormatter CSS					= new NumberFormatter( new DecimalFormat( "#0.000" ));
		CSS.setValueClass( Double.class );
		m_ColSpacingSpinner.setNumberFormatter( new DefaultFormatterFactory( CSS ));
		m_ColSpacingSpinner.setPreferredSize( spinnerSize );
		m_ColSpacingSpinner.setMinimumSize( spinnerSize );
		m_ColSpacingSpinner.setMaximumSize( spinnerSize );

		// Plate height, bottom thickness, etc.
		// =====================================
		double plateHeightV 				= ( m_Plate == null ) ? 1.0D : m_Plate.getPlateHeight_mm();
		// Plate height is limited to 1.0..20.27 mm.
		m_PlateHeightSpinner				= new BoxerNumberSpinner( new BoxerSpinnerNumberModel( plateHeightV, 1.0d, 20.27d, 1.0d ));
		m_PlateHeightSpinner.enforceLimits(true);
		NumberFormatter PHS					= new NumberFormatter( new DecimalFormat( "#0.00" ));
		PHS.setValueClass( Double.class );
		m_PlateHeightSpinner.setNumberFormatter( new DefaultFormatterFactory( PHS ));
		m_PlateHeightSpinner.setPreferredSize( spinnerSize );
		m_PlateHeightSpinner.setMinimumSize( spinnerSize );
		m_PlateHeightSpinner.setMaximumSize( spinnerSize );

		double bottomThicknessV				= ( m_Plate == null ) ? 300.0D : m_Plate.getBottomThickness_um();
		// Thickness is in microns, 1..2500, with a step of 10 and a small increment of 1.
		m_BottomThicknessSpinner			= new BoxerNumberSpinner( new BoxerSpinnerNumberModel( bottomThicknessV, 1.0d, 2500.0d, 10.0d ));
		m_BottomThicknessSpinner.enforceLimits(true);
		m_BottomThicknessSpinner.setSmallIncrement( 1.0D );
		NumberFormatter BTS					= new NumberFormatter( new DecimalFormat( "#0" ));
		BTS.setValueClass( Double.class );
		m_BottomThicknessSpinner.setNumberFormatter( new DefaultFormatterFactory( BTS ));
		m_BottomThicknessSpinner.setPreferredSize( spinnerSize );
		m_BottomThicknessSpinner.setMinimumSize( spinnerSize );
		m_BottomThicknessSpinner.setMaximumSize( spinnerSize );

		double bottomHeightV				= ( m_Plate == null ) ? 1.0D : m_Plate.getBottomHeight_mm();
		// Bottom height is 0..5 mm, shown to three decimals, with a default of 1.0 mm when there
		// is no template.
		m_BottomHeightSpinner				= new BoxerNumberSpinner( new BoxerSpinnerNumberModel( bottomHeightV, 0.0d, 5.0d, 0.1d ));
		m_BottomHeightSpinner.enforceLimits(true);
		NumberFormatter BHS					= new NumberFormatter( new DecimalFormat( "#0.000" )); // note 3 decimal places
		BHS.setValueClass( Double.class );
		m_BottomHeightSpinner.setNumberFormatter( new DefaultFormatterFactory( BHS ));
		m_BottomHeightSpinner.setPreferredSize( spinnerSize );
		m_BottomHeightSpinner.setMinimumSize( spinnerSize );
		m_BottomHeightSpinner.setMaximumSize( spinnerSize );

		double bottomHeightVarV				= ( m_Plate == null ) ? 0D : m_Plate.getBottomHeightVariability_um();
		// Variability is 0..150 microns and defaults to 0.
		m_BottomHeightVariabilitySpinner	= new BoxerNumberSpinner( new BoxerSpinnerNumberModel( bottomHeightVarV, 0.0d, 150.0d, 1.0d ));
		m_BottomHeightVariabilitySpinner.enforceLimits(true);
		NumberFormatter BHVS				= new NumberFormatter( new DecimalFormat( "#0.0" ));
		BHVS.setValueClass( Double.class );
		m_BottomHeightVariabilitySpinner.setNumberFormatter( new DefaultFormatterFactory( BHVS ));
		m_BottomHeightVariabilitySpinner.setPreferredSize( spinnerSize );
		m_BottomHeightVariabilitySpinner.setMinimumSize( spinnerSize );
		m_BottomHeightVariabilitySpinner.setMaximumSize( spinnerSize );

		double wellVolumeV					= m_Plate == null ? 1.0D : m_Plate.getWellVolume_ul();
		// Well volume is 1..16800 microlitres.
		m_WellVolumeSpinner					= new BoxerNumberSpinner( new BoxerSpinnerNumberModel( wellVolumeV, 1.0d, 16800.0d, 1.0d ));
		m_WellVolumeSpinner.enforceLimits(true);
		NumberFormatter WVF					= new NumberFormatter( new DecimalFormat( "#0.00" ));
		WVF.setValueClass( Double.class );
		m_WellVolumeSpinner.setNumberFormatter( new DefaultFormatterFactory( WVF ));
		m_WellVolumeSpinner.setPreferredSize( spinnerSize );
		m_WellVolumeSpinner.setMinimumSize( spinnerSize );
		m_WellVolumeSpinner.setMaximumSize( spinnerSize );

		// Spacing for well A1
		// =====================================
		if ( m_Plate == null ) {
			// The offset step is 0.1 mm without a template plate but 1.0 mm with one. The range is
			// 1..100 mm either way.
			m_WellParametersOffsetHorizontalSpinner	= new BoxerNumberSpinner( new BoxerSpinnerNumberModel( 1.0D, 1.0D, 100.0D, 0.1d ));
		} else {
			m_WellParametersOffsetHorizontalSpinner	= new BoxerNumberSpinner( new BoxerSpinnerNumberModel(
				m_Plate.getTopLeftWellCenterOffsetHorizontal_MM(), 1.0D, 100.0D, 1.0d ));
		}
		m_WellParametersOffsetHorizontalSpinner.enforceLimits(true);
		NumberFormatter OSX					= new NumberFormatter( new DecimalFormat( "#0.00" ));
		OSX.setValueClass( Double.class );
		m_WellParametersOffsetHorizontalSpinner.setNumberFormatter( new DefaultFormatterFactory( OSX ));
		m_WellParametersOffsetHorizontalSpinner.setPreferredSize( spinnerSize );
		m_WellParametersOffsetHorizontalSpinner.setMinimumSize( spinnerSize );
		m_WellParametersOffsetHorizontalSpinner.setMaximumSize( spinnerSize );

		if ( m_Plate == null ) {
			m_WellParametersOffsetVerticalSpinner		= new BoxerNumberSpinner( new BoxerSpinnerNumberModel( 1.0D, 1.0D, 100.0D, 0.1d ));
		} else {
			m_WellParametersOffsetVerticalSpinner		= new BoxerNumberSpinner( new BoxerSpinnerNumberModel(
				m_Plate.getTopLeftWellCenterOffsetVertical_MM(), 1.0D, 100.0D, 1.0d ));
		}
		m_WellParametersOffsetVerticalSpinner.enforceLimits(true);
		NumberFormatter OSY						= new NumberFormatter( new DecimalFormat( "#0.00" ));
		OSY.setValueClass( Double.class );
		m_WellParametersOffsetVerticalSpinner.setNumberFormatter( new DefaultFormatterFactory( OSY ));
		m_WellParametersOffsetVerticalSpinner.setPreferredSize( spinnerSize );
		m_WellParametersOffsetVerticalSpinner.setMinimumSize( spinnerSize );
		m_WellParametersOffsetVerticalSpinner.setMaximumSize( spinnerSize );

		// Other parameters
		// =====================================
		m_PlateNameTextField				= ( m_Plate != null ) ? new JTextField( m_Plate.getName()) : new JTextField();
		// Disable the name if we are changing an existing device
		if ( !m_IsNew ) m_PlateNameTextField.setEditable( false );

		m_PlasticRadioButton				= new JRadioButton( "Plastic" );
		// Plastic is preselected only when there is no template; otherwise the template's material
		// decides below.
		if ( m_Plate == null ) m_PlasticRadioButton.setSelected( true );
		m_PlasticRadioButton.setEnabled( true );
		m_PlasticRadioButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				if ( m_NotifyOtherGuy ) {

				}
			}
		});

		m_GlassRadioButton					= new JRadioButton( "Glass" );
		m_GlassRadioButton.setEnabled( true );
		m_GlassRadioButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				if ( m_NotifyOtherGuy ) {

				}
			}
		});    //m_GlassRadioButton

		m_PlasticGlassGroup					= new ButtonGroup();
		m_PlasticGlassGroup.add( m_PlasticRadioButton );
		m_PlasticGlassGroup.add( m_GlassRadioButton );
		if ( m_Plate != null ) {
			String material					= m_Plate.getSubstrateMaterial();
			// An empty or unrecognised material leaves both buttons unselected, and
			// _populatePlateObject then stores a null material.
			if (( material != null ) && ( material.length() > 0 )) {
				if ( material.equalsIgnoreCase( "Plastic" )) {
					m_PlasticRadioButton.setSelected( true );
				} else if ( material.equalsIgnoreCase( "Glass" )) {
					m_GlassRadioButton.setSelected( true );
				}
			}
		}

		m_WellParametersHeightMMLabel		= _millimetersLabel();

		// Well layout icon label

		m_WellLayoutIconLabel				= new JLabel();
		m_WellLayoutIconLabel.setIcon(m_WellLayoutIcon);

		m_WellParametersIconLabel		= new JLabel();
		m_WellOffsetIconLabel			= new JLabel();
		// The icons follow the preselected shape. When neither button is selected, the round
		// pictures are used.
		if ( m_RoundRadioButton.isSelected()) {
			m_WellParametersIconLabel.setIcon(m_WellRoundIcon);
			m_WellOffsetIconLabel.setIcon(m_WellOffsetRoundIcon);
		} else if ( m_SquareRadioButton.isSelected()) {
			m_WellParametersIconLabel.setIcon(m_WellSquareIcon);
			m_WellOffsetIconLabel.setIcon(m_WellOffsetSquareIcon);
		} else {

			m_WellParametersIconLabel.setIcon(m_WellRoundIcon);
			m_WellOffsetIconLabel.setIcon(m_WellOffsetRoundIcon);
		}

		// Sketch of the plate
		m_SlideSketch					= new SlideSketch();
		m_SlideSketch.addListeners();

		// Apply the initial well shape
		_setSquareRound( isRound );
	}

	// Builds a Plate from the current values of the GUI
	protected Plate _populatePlateObject() {
		// m_Plate is never modified; every value comes from the widgets.
		Plate plateOut		= new Plate( null );

		plateOut.setName( m_PlateNameTextField.getText().trim());
		// When editing, m_OrigName stays fixed. A new plate takes its file name from the current
		// name on every call, so renaming it between two Apply presses writes a separate file.
		if ( m_IsNew || ( m_OrigName == null ) || m_OrigName.isEmpty()) {
			m_OrigName = Unicode.encode( plateOut.getName());
		}
		// The file always goes into the user repository, under the last path component of
		// m_OrigName. When editing, m_OrigName holds the plate's full file path, so its
		// directories are dropped and a plate from the application area is written as a user copy
		// with the same file name.
		String fileConfiguration = PlateConfig.getUserRepositoryPath()
			+ File.separator
			+ new java.io.File( m_OrigName ).getName();
		// The extension is added only when missing, so a stored file name never ends with it
		// twice.
		if ( !fileConfiguration.endsWith( ".xplt" )) {
			fileConfiguration	+= ".xplt";
		}
		plateOut.setFileConfiguration(fileConfiguration);
		// These spinners are cast straight to double, so their models must hold Double values.
		// They are built from double arguments, and setParams also sets doubles.
		plateOut.setPlateHeight_mm( (double)m_PlateHeightSpinner.getModel().getValue());
		plateOut.setBottomThickness_um( (double)m_BottomThicknessSpinner.getModel().getValue());
		plateOut.setBottomHeight_mm( (double)m_BottomHeightSpinner.getModel().getValue());
		plateOut.setBottomHeightVariability_um( (double)m_BottomHeightVariabilitySpinner.getModel().getValue());

		// Without a template plate, a group with nothing selected falls back to "Plastic"; with a
		// template it yields null. Both buttons are unselected only when the template's material
		// is empty or not recognised.
		String material 				= ( m_Plate != null ) ? null : "Plastic";
		material						= m_PlasticRadioButton.isSelected() ? "Plastic" :
										( m_GlassRadioButton.isSelected() ? "Glass" : material );
		plateOut.setSubstrateMaterial( material );

		plateOut.setWellVolume_ul((double)m_WellVolumeSpinner.getModel().getValue());
		plateOut.setRows(((Number) m_NumRowSpinner.getModel().getValue()).intValue());
		plateOut.setColumns(((Number) m_NumColSpinner.getModel().getValue()).intValue());

		// The well shape follows the same rule, falling back to "Round".
		String shape					= ( m_Plate != null ) ? null : "Round";
		shape							= m_RoundRadioButton.isSelected() ? "Round" :
										( m_SquareRadioButton.isSelected() ? "Square" : shape );
		plateOut.setWellParametersShape( shape );

		plateOut.setWellParametersWidth_MM((double)m_WellParametersWidthSpinner.getModel().getValue());
		plateOut.setWellParametersHeight_MM((double)m_WellParametersHeightSpinner.getModel().getValue());
		plateOut.setTopLeftWellCenterOffsetHorizontal_MM( (double)m_WellParametersOffsetHorizontalSpinner
			.getModel().getValue());
		plateOut.setTopLeftWellCenterOffsetVertical_MM((double)m_WellParametersOffsetVerticalSpinner
			.getModel().getValue());
		plateOut.setWellSpacingHorizontal_MM( (double)m_ColSpacingSpinner.getModel().getValue());
		plateOut.setWellSpacingVertical_MM((double)m_RowSpacingSpinner.getModel().getValue());

		return plateOut;
	}

}
