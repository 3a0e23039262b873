/*
 * Builds and runs a modal-less preferences dialog with two tabs: an Application tab that shows
 * read-only paths and settings taken from the shared PreferenceConfigInfo, and a User tab where
 * the user can change folders, the batch analysis program, the start page, TIFF naming, the
 * default color map and the default browser. The constructor reads the config once to size the
 * dialog, lay out both tabs and seed the combo boxes. A component listener reloads the four path
 * fields and the radio buttons from the config each time the dialog is shown. Save copies the
 * widget values back through the config setters and disposes the dialog; Close disposes it without
 * copying anything.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.DownloadUrl;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.ui.components.userdefined.ComboboxToolTipRenderer;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.framework.util.Debug;
import com.api.framework.util.Platform;
import com.api.framework.util.SimpleImageIcon;
import com.api.iwl.util.GuiUtil;
import com.api.tools.color.ColorMapComboBox;
import com.api.tools.color.ColorMapManager;
import com.api.tools.color.ColorMapModel;
import com.api.ui.UIUtility;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * One dialog per parent is normally reached through getSharedInstance, but the public constructor
 * also allows separate instances; all of them read and write the same PreferenceConfigInfo object
 * from the config engine.
 */
public class BoxerPreferencesDialog extends JDialog
{
	/***********************************************************************************************
	 * Constants.
	 */
	public static final String UseWorkstationForBatchAnalysisLabel = "IN Cell Analyzer Workstation";
	public static final String UseDeveloperForBatchAnalysisLabel = "IN Cell Developer";
	
	/***********************************************************************************************
	 * Fields.
	 */	
	private final BoxerAppWindow m_MainFrame; 
	/**
	 * Lazily created on the first getSharedInstance call and kept afterwards, so disposing the
	 * dialog does not discard it and later calls return the same window.
	 */
	private static BoxerPreferencesDialog s_Instance = null;

	private final int m_DialogWidth = 660;	
	/**
	 * Base height in pixels; the constructor adds 70 for each INI-defined setting that gets extra
	 * rows on the Application tab, e.g. 520 + 70 + 70 = 660 when both are defined.
	 */
	private int m_DialogHeight = 520;
	private final int m_DialogWidthBorder = 30;

	/**
	 * Shared config object read by the constructor and the show listener and written only by
	 * _saveUserPreferences.
	 */
	private PreferenceConfigInfo m_PreferenceConfigInfo = null; 
				
	private JTextField m_UserImageStackDestinationField = null;
	private JTextField m_UserSavedImagesField = null;
	private JTextField m_UserTempFolderField = null;
	private JTextField m_UserWavelengthManagerField = null;
	
	private JButton m_BrowseUserImageStackDestinationButton = null;
	private JButton m_BrowseUserDeconvolutionProcessingQueueButton = null;
	private JButton m_BrowseUserSaveImagesButton = null;
	private JButton m_BrowseUserWavelengthManagerButton = null;
	private JButton m_BrowseUserTempFolderButton = null;

	private JFileChooser m_UserImageStackDestinationFileChooser = null;
	private JFileChooser m_UserDeconvolutionProcessingQueueFileChooser = null;
	private JFileChooser m_UserVisualsFileChooser = null;
	private JFileChooser m_UserSavedImagesFileChooser = null;
	private JFileChooser m_UserTempFolderFileChooser = null;
	private JFileChooser m_UserWavelengthManagerFileChooser = null;
	
	private static ButtonGroup m_BatchAnalysisProgramGroup;
	private JRadioButton m_UseWorkstationForBatchAnalysis = null;
	private JRadioButton m_UseDeveloperForBatchAnalysis = null;
 	   
	private JButton m_SaveUserPreferencesButton = null;
	private JButton m_ResetUserPreferencesButton = null;
	private JButton m_CloseDialogButton = null;
	  
	/**
	 * Holds an HTML-styled dashboard entry followed by the wizard card names; the selected string
	 * is what gets saved as the start page.
	 */
	private JComboBox<String> m_StartPageComboBox;
	/**
	 * Items are display strings; the stored convention is mapped to one of them through
	 * PreferenceConfigInfo.FILE_NAMING_MAP.
	 */
	private JComboBox<String> m_FileNamingComboBox;
	private JComboBox<ColorSchemeEntry> m_ColorSchemeComboBox;

	private ColorMapComboBox m_ColorMapComboBox;
	/**
	 * Raw-typed combo whose items are DownloadUrl objects from the application config;
	 * _saveUserPreferences casts the selection back to DownloadUrl.
	 */
	private JComboBox m_DefaultBrowserComboBox;
	
	
	/***********************************************************************************************
	 * Constructors.
	 */
    static public synchronized BoxerPreferencesDialog getSharedInstance(BoxerAppWindow parent)
    {
    	// Synchronized, so two threads cannot both see null and build two dialogs; the parent
    	// argument is only used on the first call and ignored afterwards.
    	if ( s_Instance == null )
        {
    		s_Instance = new BoxerPreferencesDialog(parent);
        }
        return s_Instance;
    }	 
	
	/**
	 * Builds every widget and both tabs in a fixed order: Application tab rows, User tab fields
	 * and buttons with their listeners, the show listener, the file choosers, the User tab grid,
	 * the options panel, and finally the initial combo selections.
	 */
	public BoxerPreferencesDialog(final BoxerAppWindow parent)
	{
		super(parent);
		
		m_MainFrame = parent;
		// Kept for the dialog's lifetime; every later read and write goes through this one
		// reference rather than fetching the config again.
		m_PreferenceConfigInfo = BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo();

		setTitle("Preferences");
		setIconImage(SimpleImageIcon.loadImageIcon("/images/soft_focus20.gif").getImage());

		// Both INI checks must run before centerWindow so the extra rows they add later have room
		// in the computed height.
		if (m_PreferenceConfigInfo.isBatchAnalysisProgramDefinedInINIFile())
		{
			m_DialogHeight += 70;
		}
		if (m_PreferenceConfigInfo.isUserImageStackDestinationDirDefinedInINIFile())
		{
			m_DialogHeight += 70;
		}
		
		// Sets size and position from the final width and height; the layout below does not resize
		// the dialog afterwards.
		GuiUtil.centerWindow(this, m_DialogWidth, m_DialogHeight);

		Container contentPane = getContentPane();
		
		JPanel prefPanel = new JPanel();
		prefPanel.setBorder(GuiUtil.etchedBorder);
		prefPanel.setLayout(new BorderLayout());
		contentPane.add(prefPanel,BorderLayout.CENTER);

		JTabbedPane jTabbedPane = new JTabbedPane(JTabbedPane.TOP);
		prefPanel.add(jTabbedPane,BorderLayout.CENTER);		
		
		//--- Application preference panel
		JPanel appPreferences = new JPanel();
		appPreferences.setLayout(new GridBagLayout());

		// Application fields are 30 px narrower than the dialog, e.g. 660 - 30 = 630 px wide, and
		// all use the same fixed min, max and preferred size.
		Dimension appFieldSize = new Dimension(this.m_DialogWidth - 30, UIUtility.getDefaultButtonHeight());
	
		// Row counter for the single-column grid; it must be incremented before each add,
		// otherwise two components land in the same cell and overlap.
		int appPrefsRowCnt = 0;
		
		//--- acquisition protocol editor
		JLabel acqProtocolLabel = new JLabel("Acquisition Protocols (xaqp)",JLabel.LEFT);
		acqProtocolLabel.setToolTipText("Default folder for storage and retrieval of acquisition protocol files. The software will use this location when operating in remote control mode.");

		// Each section is a label row, a read-only field row and a blank spacer row; the six fixed
		// sections fill rows 0 to 16, with the channel manager field on row 16 and no spacer after
		// it.
		appPreferences.add(acqProtocolLabel,
				new GridBagConstraints(0,appPrefsRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
		
		JTextField applicationAcquisitionProtocolDirField = new JTextField(m_PreferenceConfigInfo.getApplicationAcquisitionProtocolDir());
		applicationAcquisitionProtocolDirField.setEditable(false);
		applicationAcquisitionProtocolDirField.setMaximumSize(appFieldSize);
		applicationAcquisitionProtocolDirField.setMinimumSize(appFieldSize);
		applicationAcquisitionProtocolDirField.setPreferredSize(appFieldSize);
				
		appPrefsRowCnt++;
		appPreferences.add(applicationAcquisitionProtocolDirField,
				new GridBagConstraints(0,appPrefsRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));

		appPrefsRowCnt++;
		// A label of spaces serves as a blank spacer row between sections.
		appPreferences.add(new JLabel("                    ",JLabel.CENTER),
				new GridBagConstraints(0,appPrefsRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
		
		//--- application protocol editor
		appPrefsRowCnt++;
		JLabel appProtocolLabel = new JLabel("Analysis Protocols (xanp)",JLabel.LEFT);
		appProtocolLabel.setToolTipText("Default folder for storage and retrieval of Investigator analysis protocols.");

		appPreferences.add(appProtocolLabel,
				new GridBagConstraints(0,appPrefsRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
		
		JTextField applicationAnalysisProtocolDirField = new JTextField(m_PreferenceConfigInfo.getApplicationAnalysisProtocolDir());
		applicationAnalysisProtocolDirField.setEditable(false);
		applicationAnalysisProtocolDirField.setMaximumSize(appFieldSize);
		applicationAnalysisProtocolDirField.setMinimumSize(appFieldSize);
		applicationAnalysisProtocolDirField.setPreferredSize(appFieldSize);
		
		appPrefsRowCnt++;
		appPreferences.add(applicationAnalysisProtocolDirField,
				new GridBagConstraints(0,appPrefsRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));

		appPrefsRowCnt++;
		appPreferences.add(new JLabel("                    ",JLabel.CENTER),
				new GridBagConstraints(0,appPrefsRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));

		//--- plate definition editor
		appPrefsRowCnt++;
		JLabel appPlateDefinitionLabel = new JLabel("Plate/Slide Definitions (xplt)",JLabel.LEFT);
		appPlateDefinitionLabel.setToolTipText("Default folder for storage and retrieval of customized plate/slide maps.");

		appPreferences.add(appPlateDefinitionLabel,
				new GridBagConstraints(0,appPrefsRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));

		JTextField applicationPlateDefinitionDirField = new JTextField(m_PreferenceConfigInfo.getApplicationPlateDefinitionDir());
		applicationPlateDefinitionDirField.setEditable(false);
		applicationPlateDefinitionDirField.setMaximumSize(appFieldSize);
		applicationPlateDefinitionDirField.setMinimumSize(appFieldSize);
		applicationPlateDefinitionDirField.setPreferredSize(appFieldSize);

		appPrefsRowCnt++;
		appPreferences.add(applicationPlateDefinitionDirField,
				new GridBagConstraints(0,appPrefsRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));

		appPrefsRowCnt++;
		appPreferences.add(new JLabel("                    ",JLabel.CENTER),
				new GridBagConstraints(0,appPrefsRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));

		//--- flat-field correction repository
		appPrefsRowCnt++;
		JLabel appFlatFieldLabel = new JLabel("Flat-field Correction (FFC) Repository");
		appFlatFieldLabel.setToolTipText("Default folder for storage and retrieval of flat-field calibration files.");

		appPreferences.add(appFlatFieldLabel,
				new GridBagConstraints(0,appPrefsRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));

		JTextField applicationFlatFieldCorrectionRepositoryDirField = new JTextField(m_PreferenceConfigInfo.getApplicationFlatFieldCorrectionRepositoryDir());
		applicationFlatFieldCorrectionRepositoryDirField.setEditable(false);
		applicationFlatFieldCorrectionRepositoryDirField.setMaximumSize(appFieldSize);
		applicationFlatFieldCorrectionRepositoryDirField.setMinimumSize(appFieldSize);
		applicationFlatFieldCorrectionRepositoryDirField.setPreferredSize(appFieldSize);

		appPrefsRowCnt++;
		appPreferences.add(applicationFlatFieldCorrectionRepositoryDirField,
				new GridBagConstraints(0,appPrefsRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));

		appPrefsRowCnt++;
		appPreferences.add(new JLabel("                    ",JLabel.CENTER),
				new GridBagConstraints(0,appPrefsRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));

		//--- batch analysis queue
		appPrefsRowCnt++;
		JLabel appBatchAnalysisQueueLabel = new JLabel("Batch Analysis Queue",JLabel.LEFT);
		appBatchAnalysisQueueLabel.setToolTipText("Default file name for listing queued batch analysis jobs.");

		appPreferences.add(appBatchAnalysisQueueLabel,
				new GridBagConstraints(0,appPrefsRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));

		JTextField applicationBatchAnalysisQueueFilePathField = new JTextField(m_PreferenceConfigInfo.getApplicationBatchAnalysisQueueFilePath());
		applicationBatchAnalysisQueueFilePathField.setEditable(false);
		applicationBatchAnalysisQueueFilePathField.setMaximumSize(appFieldSize);
		applicationBatchAnalysisQueueFilePathField.setMinimumSize(appFieldSize);
		applicationBatchAnalysisQueueFilePathField.setPreferredSize(appFieldSize);

		appPrefsRowCnt++;
		appPreferences.add(applicationBatchAnalysisQueueFilePathField,
				new GridBagConstraints(0,appPrefsRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));

		appPrefsRowCnt++;
		appPreferences.add(new JLabel("                    ",JLabel.CENTER),
				new GridBagConstraints(0,appPrefsRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));

		//--- channel manager
		appPrefsRowCnt++;
		JLabel appChannelManagerLabel = new JLabel("Channel Manager",JLabel.LEFT);
		appChannelManagerLabel.setToolTipText("XML file with factory default channel configurations to define channel names and EX/EM pairings.");

		appPreferences.add(appChannelManagerLabel,
				new GridBagConstraints(0,appPrefsRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));

		JTextField applicationWavelengthManagerFilePathField = new JTextField(m_PreferenceConfigInfo.getApplicationWavelengthManagerFilePath());
		applicationWavelengthManagerFilePathField.setEditable(false);
		applicationWavelengthManagerFilePathField.setMaximumSize(appFieldSize);
		applicationWavelengthManagerFilePathField.setMinimumSize(appFieldSize);
		applicationWavelengthManagerFilePathField.setPreferredSize(appFieldSize);

		appPrefsRowCnt++;
		appPreferences.add(applicationWavelengthManagerFilePathField,
				new GridBagConstraints(0,appPrefsRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
		
		//--- image stack destination, set in INI file 
		if ( m_PreferenceConfigInfo.isUserImageStackDestinationDirDefinedInINIFile() )
		{
			// Rows 17 to 19 (spacer, label, field) are added only when the destination comes from
			// the INI file; the User tab then omits its editable destination row.
			appPrefsRowCnt++;
			appPreferences.add(new JLabel("                    ",JLabel.CENTER),
					new GridBagConstraints(0,appPrefsRowCnt,1,1,0.0,0.0,
							GridBagConstraints.WEST,GridBagConstraints.BOTH,
							new Insets(1,1,1,1),0,0));

			appPrefsRowCnt++;
			appPreferences.add(new JLabel("Image Stack Destination",JLabel.LEFT),
					new GridBagConstraints(0,appPrefsRowCnt,1,1,0.0,0.0,
							GridBagConstraints.WEST,GridBagConstraints.BOTH,
							new Insets(1,1,1,1),0,0));

			JTextField applicationImageStackDestinationDirField = new JTextField(m_PreferenceConfigInfo.getApplicationImageStackDestinationDir());
			applicationImageStackDestinationDirField.setEditable(false);
			applicationImageStackDestinationDirField.setMaximumSize(appFieldSize);
			applicationImageStackDestinationDirField.setMinimumSize(appFieldSize);
			applicationImageStackDestinationDirField.setPreferredSize(appFieldSize);

			appPrefsRowCnt++;
			appPreferences.add(applicationImageStackDestinationDirField,
					new GridBagConstraints(0,appPrefsRowCnt,1,1,0.0,0.0,
							GridBagConstraints.WEST,GridBagConstraints.BOTH,
							new Insets(1,1,1,1),0,0));
			
		}
		
		//--- add batch analysis program label if the program is set in the ini file
		if ( m_PreferenceConfigInfo.isBatchAnalysisProgramDefinedInINIFile() )
		{
			// These three rows follow the image stack rows when both are present (rows 20 to 22),
			// or take rows 17 to 19 when only this one is.
			appPrefsRowCnt++;
			appPreferences.add(new JLabel("                    ",JLabel.CENTER),
					new GridBagConstraints(0,appPrefsRowCnt,1,1,0.0,0.0,
							GridBagConstraints.WEST,GridBagConstraints.BOTH,
							new Insets(1,1,1,1),0,0));

			appPrefsRowCnt++;
			appPreferences.add(new JLabel("Batch Analysis Program",JLabel.LEFT),
					new GridBagConstraints(0,appPrefsRowCnt,1,1,0.0,0.0,
							GridBagConstraints.WEST,GridBagConstraints.BOTH,
							new Insets(1,1,1,1),0,0));

			JTextField batchAnalysisProgramField; 
			// Exact, case-sensitive match on "Workstation"; any other value, including
			// "workstation", shows the developer label.
			if (m_PreferenceConfigInfo.getApplicationBatchAnalysisProgram().equals("Workstation"))
			{
				batchAnalysisProgramField = new JTextField(UseWorkstationForBatchAnalysisLabel);
			}
			else
			{
				batchAnalysisProgramField = new JTextField(UseDeveloperForBatchAnalysisLabel);				
			}
			batchAnalysisProgramField.setEditable(false);
			batchAnalysisProgramField.setMaximumSize(appFieldSize);
			batchAnalysisProgramField.setMinimumSize(appFieldSize);
			batchAnalysisProgramField.setPreferredSize(appFieldSize);

			appPrefsRowCnt++;
			appPreferences.add(batchAnalysisProgramField,
					new GridBagConstraints(0,appPrefsRowCnt,1,1,0.0,0.0,
							GridBagConstraints.WEST,GridBagConstraints.BOTH,
							new Insets(1,1,1,1),0,0));
		}
		
		
        //
        // BEGIN USER PREFERENCE PANEL
        //
		
		JPanel userPreferences = new JPanel();
		// User tab fields are a fixed 550 px wide with the default widget height, leaving room for
		// the Browse button in the third column.
		Dimension userFieldSize = new Dimension(550, UIUtility.getDefaultWidgetHeight());
				
		// image stack destination directory
		m_UserImageStackDestinationField = new JTextField();
		m_UserImageStackDestinationField.setMaximumSize(userFieldSize);
		m_UserImageStackDestinationField.setMinimumSize(userFieldSize);
		m_UserImageStackDestinationField.setPreferredSize(userFieldSize);
		m_UserImageStackDestinationField.setEditable(false);

		// temp folder
		m_UserTempFolderField = new JTextField();
		m_UserTempFolderField.setMaximumSize(userFieldSize);
		m_UserTempFolderField.setMinimumSize(userFieldSize);
		m_UserTempFolderField.setPreferredSize(userFieldSize);
		m_UserTempFolderField.setEditable(false);		
			
		// saved images folder
		m_UserSavedImagesField = new JTextField();
		m_UserSavedImagesField.setMaximumSize(userFieldSize);
		m_UserSavedImagesField.setMinimumSize(userFieldSize);
		m_UserSavedImagesField.setPreferredSize(userFieldSize);
		m_UserSavedImagesField.setEditable(false);

		//--- wavelength manager field
		m_UserWavelengthManagerField = new JTextField();
		m_UserWavelengthManagerField.setMaximumSize(userFieldSize);
		m_UserWavelengthManagerField.setMinimumSize(userFieldSize);
		m_UserWavelengthManagerField.setPreferredSize(userFieldSize);
		m_UserWavelengthManagerField.setEditable(false);
				
		m_BrowseUserImageStackDestinationButton = new JButton("Browse...");
		// Browse handlers read choosers that are created further down in this constructor; that
		// works because the handlers only run after the constructor has finished.
		m_BrowseUserImageStackDestinationButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Cancel or an error leaves the field unchanged; only APPROVE_OPTION copies the
				// chosen absolute path, trimmed, into the field.
				int returnVal = m_UserImageStackDestinationFileChooser.showDialog(BoxerPreferencesDialog.this,"Open");
			    if (returnVal == JFileChooser.APPROVE_OPTION) 
			    {
			    	String fileChooserPath = m_UserImageStackDestinationFileChooser.getSelectedFile().getAbsolutePath().trim();
			    	m_UserImageStackDestinationField.setText(fileChooserPath);			    	
			    }				
			}
		});
		
		m_BrowseUserTempFolderButton = new JButton("Browse...");
		m_BrowseUserTempFolderButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Same pattern as the image stack chooser, but the chosen folder may be extended
				// with a subfolder before it is shown.
				int returnVal = m_UserTempFolderFileChooser.showDialog(BoxerPreferencesDialog.this,"Open");
			    if (returnVal == JFileChooser.APPROVE_OPTION) 
			    {
			    	String fileChooserPath = m_UserTempFolderFileChooser.getSelectedFile().getAbsolutePath().trim();
			    	// A chosen path that already ends in "temp" in any letter case is kept as is,
			    	// e.g. "D:\\MyTemp"; any other, e.g. "D:\\Data", becomes "D:\\Data" +
			    	// separator + "incell_temp".
			    	if (!fileChooserPath.endsWith("incell_temp") && !fileChooserPath.toLowerCase().endsWith("temp"))
			    	{
			    		fileChooserPath += File.separator + "incell_temp";
		    	    	File tempFolder = new File(fileChooserPath);
		    	    	try 
		    	    	{
							// Only the chosen parent folder is created when missing; the appended
							// incell_temp folder itself is not created here.
							if (!tempFolder.getParentFile().exists()) _createFolder(tempFolder.getParentFile());
						}
		    	    	catch (Exception e1) 
						{
							// A failure is only logged; the extended path is still placed in the
							// field below.
							Debug.warn(this, "Failed to create folder \"" + tempFolder.getAbsolutePath() + " for temporary files.", e1);
						}
			    	}
			    	// The field now holds either the chosen path or the path with the appended
			    	// subfolder, and the value only reaches the config on Save.
			    	m_UserTempFolderField.setText(fileChooserPath);			    	
			    }				
			}
		});
		
		m_BrowseUserSaveImagesButton = new JButton("Browse...");
		m_BrowseUserSaveImagesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				int returnVal = m_UserSavedImagesFileChooser.showDialog(BoxerPreferencesDialog.this,"Open");
			    if (returnVal == JFileChooser.APPROVE_OPTION) 
			    {
			    	String fileChooserPath = m_UserSavedImagesFileChooser.getSelectedFile().getAbsolutePath().trim();
			    	m_UserSavedImagesField.setText(fileChooserPath);			    	
			    }				
			}
		});
		
		m_BrowseUserWavelengthManagerButton = new JButton("Browse...");
		m_BrowseUserWavelengthManagerButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				int returnVal = m_UserWavelengthManagerFileChooser.showDialog(BoxerPreferencesDialog.this,"Open");
			    if (returnVal == JFileChooser.APPROVE_OPTION) 
			    {
			    	String fileChooserPath = m_UserWavelengthManagerFileChooser.getSelectedFile().getAbsolutePath().trim();
			    	m_UserWavelengthManagerField.setText(fileChooserPath);			    	
			    }				
			}
		});
		
		// Grouping makes the two radio buttons mutually exclusive; the group starts with neither
		// selected.
		m_BatchAnalysisProgramGroup = new ButtonGroup();
		m_UseWorkstationForBatchAnalysis = new JRadioButton(UseWorkstationForBatchAnalysisLabel);
		m_UseDeveloperForBatchAnalysis = new JRadioButton(UseDeveloperForBatchAnalysisLabel);
		m_BatchAnalysisProgramGroup.add(m_UseWorkstationForBatchAnalysis);
		m_BatchAnalysisProgramGroup.add(m_UseDeveloperForBatchAnalysis);
		// Buttons are locked here only when the INI value contains "workstation" or "developer"
		// (case-insensitive, checked in that order); a null, blank or unmatched value leaves both
		// enabled and unselected, and the show listener does not select one either.
		if (m_PreferenceConfigInfo.isBatchAnalysisProgramDefinedInINIFile())
		{
			String batchAnalysisProgramValue = m_PreferenceConfigInfo.getApplicationBatchAnalysisProgram();
			if (batchAnalysisProgramValue != null && !batchAnalysisProgramValue.trim().equals(""))
			{
				// Substring match, so a value such as "IN Workstation 3" still selects the
				// workstation button.
				if (batchAnalysisProgramValue.trim().toLowerCase().indexOf("workstation") != -1)
				{
					m_UseWorkstationForBatchAnalysis.setSelected(true);
					m_UseWorkstationForBatchAnalysis.setEnabled(false);
					m_UseDeveloperForBatchAnalysis.setEnabled(false);						
				}
				else if (batchAnalysisProgramValue.trim().toLowerCase().indexOf("developer") != -1)
				{
					m_UseDeveloperForBatchAnalysis.setSelected(true);
					m_UseWorkstationForBatchAnalysis.setEnabled(false);
					m_UseDeveloperForBatchAnalysis.setEnabled(false);	
				}
			}
		}
		
		m_SaveUserPreferencesButton = new JButton("Save");
		m_SaveUserPreferencesButton.setToolTipText("Save the changes and close the preferences dialog box.");
		// Save first copies every widget value into the config and then disposes the dialog, so
		// the copy must come before dispose.
		m_SaveUserPreferencesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				_saveUserPreferences();
				dispose();
			}
		});

		m_ResetUserPreferencesButton = new JButton("Reset");
		m_ResetUserPreferencesButton.setToolTipText("Reset commonly used user preferences to their factory defaults.");
		m_ResetUserPreferencesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Passing null as parent centers the confirm box on the screen rather than over
				// this dialog.
				int result = JOptionPane.showConfirmDialog(null, "Reset commonly used user preferences?", "Reset Preferences?", JOptionPane.OK_CANCEL_OPTION);
				if (result == JOptionPane.OK_OPTION)
				{					
					// Only three fields are reset, and only in the widgets; the channel manager
					// field and the option combos keep their values, and nothing reaches the
					// config until Save.
					m_UserTempFolderField.setText(BoxerUtil.getSharedInstance().getUserAppDataDir_personal() + File.separator + "Temp");
					m_UserImageStackDestinationField.setText(Platform.getDesktopDir());
					m_UserSavedImagesField.setText(BoxerUtil.getSharedInstance().getUserAppDataDir_personal() + File.separator + "IMG");
				}				
			}
		});
		
		m_CloseDialogButton = new JButton("Close");
		m_CloseDialogButton.setToolTipText("Close the preferences dialog box without saving changes.");
		m_CloseDialogButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Leaves the config untouched; because the show listener reloads the fields, any
				// unsaved edits are gone the next time the dialog opens.
				dispose();				
			}
		});
		
		// Only componentShown does work; the other three callbacks are required by the interface
		// and left empty.
		addComponentListener(new ComponentListener() {

			public void componentHidden(ComponentEvent arg0) {}
			public void componentMoved(ComponentEvent arg0) {}
			public void componentResized(ComponentEvent arg0) {}
			public void componentShown(ComponentEvent arg0) 
			{
				// Reloads from the config every time the dialog appears, overwriting whatever a
				// previous Browse or Reset left in the fields.
				m_UserImageStackDestinationField.setText(m_PreferenceConfigInfo.getUserImageStackDestinationDir());
				m_UserSavedImagesField.setText(m_PreferenceConfigInfo.getUserSavedImagesDir());
				m_UserTempFolderField.setText(m_PreferenceConfigInfo.getUserTempFolder());
				m_UserWavelengthManagerField.setText(m_PreferenceConfigInfo.getUserWavelengthManagerFilePath());
				
				// Exact match on "Workstation"; any other stored value selects the developer
				// button.
				boolean userBatchAnalysisYesNo = 
					m_PreferenceConfigInfo.getBatchAnalysisProgram().equals("Workstation");				
				// When the INI file fixes the program, the constructor has already set and locked
				// the buttons, so the user setting is not applied.
				if (!m_PreferenceConfigInfo.isBatchAnalysisProgramDefinedInINIFile())
				{
					m_UseWorkstationForBatchAnalysis.setSelected(userBatchAnalysisYesNo);
					m_UseDeveloperForBatchAnalysis.setSelected(!userBatchAnalysisYesNo);
				}
			}
			
		});

		// The Save, Reset and Close buttons sit centered in one row with a 50 px gap between them.
		JPanel saveCancelPrefButtonPanel = new JPanel();
		saveCancelPrefButtonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		FlowLayout flowLayout = (FlowLayout)saveCancelPrefButtonPanel.getLayout();
		flowLayout.setHgap(50);
		saveCancelPrefButtonPanel.add(m_SaveUserPreferencesButton);
		saveCancelPrefButtonPanel.add(m_ResetUserPreferencesButton);
		saveCancelPrefButtonPanel.add(m_CloseDialogButton);

		//
		//--- set the user preference file choosers
		//
		
		m_UserImageStackDestinationFileChooser = new BugFixFileChooser("Choose Image Stack Destination Folder");
		// Each chooser starts in the parent of its current setting, e.g. a stored
		// "C:\\Users\\x\\Temp" opens the chooser in "C:\\Users\\x"; a path with no parent gives
		// null, which makes JFileChooser fall back to its default directory.
		m_UserImageStackDestinationFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		File defaultDir = new File(m_PreferenceConfigInfo.getUserImageStackDestinationDir()).getParentFile();
		// The start folder is fixed here from the value at construction time and is not updated
		// when the setting changes later.
		m_UserImageStackDestinationFileChooser.setCurrentDirectory(defaultDir);
				
		m_UserVisualsFileChooser = new BugFixFileChooser("Choose Visuals Folder");
		m_UserVisualsFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		defaultDir = new File(m_PreferenceConfigInfo.getUserVisualsDir()).getParentFile();
		m_UserVisualsFileChooser.setCurrentDirectory(defaultDir);

		m_UserTempFolderFileChooser = new BugFixFileChooser("Choose Folder for Saving Temporary Files");
		m_UserTempFolderFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		defaultDir = new File(m_PreferenceConfigInfo.getUserTempFolder()).getParentFile();
		m_UserTempFolderFileChooser.setCurrentDirectory(defaultDir);
		
		m_UserSavedImagesFileChooser = new BugFixFileChooser("Choose Folder for Saving Individual Images");
		m_UserSavedImagesFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		defaultDir = new File(m_PreferenceConfigInfo.getUserSavedImagesDir()).getParentFile();
		m_UserSavedImagesFileChooser.setCurrentDirectory(defaultDir);

		m_UserWavelengthManagerFileChooser = new BugFixFileChooser("Choose Channel Manager File");
		m_UserWavelengthManagerFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// FILES_ONLY, unlike the others, because the channel manager setting is a file path, so
		// the start folder is the folder containing that file.
		defaultDir = new File(m_PreferenceConfigInfo.getUserWavelengthManagerFilePath()).getParentFile();
		m_UserWavelengthManagerFileChooser.setCurrentDirectory(defaultDir);

		// Three-column grid: labels and spacers span all three columns, path fields span columns 0
		// and 1, and each Browse button sits in column 2.
		userPreferences.setLayout(new GridBagLayout());
		
		//--- resolve main tab row count
		int userTabRowCnt = 0;
		
		//--- add image stack destination, if it is not set in the INI file
		if ( !m_PreferenceConfigInfo.isUserImageStackDestinationDirDefinedInINIFile() )
		{
			// This block either adds two rows and leaves userTabRowCnt two higher, or adds
			// nothing, so every later row index shifts accordingly.
			JLabel imageStackDestLabel = new JLabel("Image Stack Destination (Base Folder)",JLabel.LEFT);
			imageStackDestLabel.setToolTipText("The location where TIFF images, XDCE files, and other results will be stored during scans.");

			userPreferences.add(imageStackDestLabel,
					new GridBagConstraints(0,userTabRowCnt,3,1,0.0,0.0,
							GridBagConstraints.WEST,GridBagConstraints.BOTH,
							new Insets(1,1,1,1),0,0));

			userTabRowCnt++;
			// Field and button share one row index, so the counter is incremented only after both
			// are added.
			userPreferences.add(m_UserImageStackDestinationField,
					new GridBagConstraints(0,userTabRowCnt,2,1,0.0,0.0,
							GridBagConstraints.WEST,GridBagConstraints.BOTH,
							new Insets(1,1,1,1),0,0));
			// Placed only together with its field; when the destination comes from the INI file
			// neither is on the tab.
			userPreferences.add(m_BrowseUserImageStackDestinationButton,
					new GridBagConstraints(2,userTabRowCnt,1,1,0.0,0.0,
							GridBagConstraints.WEST,GridBagConstraints.BOTH,
							new Insets(1,1,1,1),0,0));
			userTabRowCnt++;
		}

		// The spacer is added at the current row before the increment, unlike the Application tab,
		// which increments first.
		userPreferences.add(new JLabel("                    ",JLabel.CENTER),
				new GridBagConstraints(0,userTabRowCnt,3,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
				
		userTabRowCnt++;

		JLabel tempFolderLabel = new JLabel("Temporary Files Folder",JLabel.LEFT);
		tempFolderLabel.setToolTipText("The location where temporary files are stored. Used during deconvolution and when buffering images to network storage.");

		userPreferences.add(tempFolderLabel,
				new GridBagConstraints(0,userTabRowCnt,3,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
	
		
		userTabRowCnt++;
		
		userPreferences.add(m_UserTempFolderField,
				new GridBagConstraints(0,userTabRowCnt,2,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
		userPreferences.add(m_BrowseUserTempFolderButton,
				new GridBagConstraints(2,userTabRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
		
		userTabRowCnt++;

		userPreferences.add(new JLabel("                    ",JLabel.CENTER),
				new GridBagConstraints(0,userTabRowCnt,3,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
				
		userTabRowCnt++;

		JLabel saveImagesFolderLabel = new JLabel("Saved Images",JLabel.LEFT);
		saveImagesFolderLabel.setToolTipText("The location where individual images are saved (for example, when using \"Save As\").");

		userPreferences.add(saveImagesFolderLabel,
				new GridBagConstraints(0,userTabRowCnt,3,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
	
		userTabRowCnt++;
		
		userPreferences.add(m_UserSavedImagesField,
				new GridBagConstraints(0,userTabRowCnt,2,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
		userPreferences.add(m_BrowseUserSaveImagesButton,
				new GridBagConstraints(2,userTabRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));

		userTabRowCnt++;

		userPreferences.add(new JLabel("                    ",JLabel.CENTER),
				new GridBagConstraints(0,userTabRowCnt,3,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
				
		userTabRowCnt++;

		JLabel wavelengthManagerLabel = new JLabel("User Defined Channel Manager",JLabel.LEFT);
		wavelengthManagerLabel.setToolTipText("XML file with user defined channel configurations to describe custom channel names and EX/EM pairings.");

		userPreferences.add(wavelengthManagerLabel,
				new GridBagConstraints(0,userTabRowCnt,3,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
		
		userTabRowCnt++;

		userPreferences.add(m_UserWavelengthManagerField,
				new GridBagConstraints(0,userTabRowCnt,2,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
		
		userPreferences.add(m_BrowseUserWavelengthManagerButton,
				new GridBagConstraints(2,userTabRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
		
		userTabRowCnt++;
		
		userPreferences.add(new JLabel("                    ",JLabel.CENTER),
				new GridBagConstraints(0,userTabRowCnt,3,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
		
		JPanel doublePanel = new JPanel();
		doublePanel.setLayout(new BoxLayout(doublePanel,BoxLayout.X_AXIS));
		
		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new GridBagLayout());
		
        TitledBorder analysisTitledBorder = BorderFactory.createTitledBorder( "Batch Analysis program" );
        leftPanel.setBorder( BorderFactory.createCompoundBorder(
									  analysisTitledBorder,
									  BorderFactory.createEmptyBorder(2,2,2,2)));
        
		leftPanel.add(m_UseWorkstationForBatchAnalysis,
				new GridBagConstraints(0,0,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));	
		
		leftPanel.add(m_UseDeveloperForBatchAnalysis,
				new GridBagConstraints(0,1,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));	
		
		JPanel rightPanel = new JPanel();
		rightPanel.setLayout(new GridBagLayout());
        TitledBorder prefTitledBorder = BorderFactory.createTitledBorder( "Options" );
		rightPanel.setBorder( BorderFactory.createCompoundBorder(
				prefTitledBorder,
				BorderFactory.createEmptyBorder(2,2,2,2)));
		
		int rightPanelRowCnt = 0;
		
		//--- startup page combobox
		m_StartPageComboBox = new JComboBox<String>();
		// The HTML prefix makes Swing render this entry in italics; the full string, tags
		// included, is what gets saved and later matched when the start page is restored.
		m_StartPageComboBox.addItem("<HTML><I>Dashboard");
		for (String card : IProtocolEditorWizardUI.s_CardNames)
		{
			m_StartPageComboBox.addItem(card);
		}

		rightPanel.add(new JLabel("Start Page:",JLabel.RIGHT), 
				new GridBagConstraints(0,rightPanelRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
		rightPanel.add(m_StartPageComboBox,
				new GridBagConstraints(1,rightPanelRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));

		rightPanelRowCnt++;
		
		rightPanel.add(new JLabel("TIFF File Naming:",JLabel.RIGHT), 
				new GridBagConstraints(0,rightPanelRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
		m_FileNamingComboBox = new JComboBox<String>();
		// Tooltip order must match the order of the three addItem calls below, since the renderer
		// pairs tooltips with items by position.
		ArrayList<String> tooltips = new ArrayList<String>();
		tooltips.add("<HTML>Use a sorting-friendly file naming convention<BR>by padding numeric fields in the filename with 0.<BR>Example Filename: A - 01(fld 01 wv Cy5 - Cy5).tif");
		tooltips.add("<HTML>Use a sorting-friendly naming convention which does<BR>not use special characters or spaces.<BR>Example Filename: A_01_fld_01_wv_Cy5_Cy5.tif");
		tooltips.add("<HTML>Use the pre-v4.6 file naming convention which does<BR>not pad numeric fields. The file names may not sort well.<BR>Example Filename: A - 1(fld 1 wv Cy5 - Cy5).tif");
		ComboboxToolTipRenderer renderer = new ComboboxToolTipRenderer();
		// Renderer is set before the items are added; adding, removing or reordering a naming
		// option needs the same change in this list.
		renderer.setTooltips(tooltips);
		m_FileNamingComboBox.setRenderer(renderer);
		m_FileNamingComboBox.addItem("Default");
		m_FileNamingComboBox.addItem("No Special Characters");
		m_FileNamingComboBox.addItem("Compact (pre v4.6 style)");
		rightPanel.add(m_FileNamingComboBox,
				new GridBagConstraints(1,rightPanelRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
		
		rightPanelRowCnt++;

		//--- default color map combobox
		rightPanel.add(new JLabel("Default Display Method:",JLabel.RIGHT), 
				new GridBagConstraints(0,rightPanelRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
		
        java.util.Vector colormaps = new Vector();
        // Only these two named maps are offered; the saved value is the selected map's display
        // name.
        colormaps.add(ColorMapManager.getSharedInstance().getColorMap("Monochrome"));
        colormaps.add(ColorMapManager.getSharedInstance().getColorMap("Auto Color HDR"));
        
		m_ColorMapComboBox = new ColorMapComboBox(colormaps);
		m_ColorMapComboBox.setToolTipText("Select a default color map for the image viewers");
		//Select default color map
		m_ColorMapComboBox.setSelectedItem(ColorMapManager.getDefaultColorMap());
		rightPanel.add(m_ColorMapComboBox,
				new GridBagConstraints(1,rightPanelRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
		
		//--- default browser for download page
		rightPanelRowCnt++;
		rightPanel.add(new JLabel("Default Browser:",JLabel.RIGHT), 
				new GridBagConstraints(0,rightPanelRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
        
		BoxerApplicationConfigInfo applicationConfig = BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo();
		// The Vector copy is handed to JComboBox, which builds its model from it in this order.
		Vector urls = new Vector(applicationConfig.getDownloadUrls());
		m_DefaultBrowserComboBox = new JComboBox(urls);
		m_DefaultBrowserComboBox.setToolTipText ("<HTML>Select a default browser for the INCell download site.<BR>Browsers can be added to list by modifying the configuration file.");
		PreferenceConfigInfo prefs = BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo();
		// Skipped when no browser name is stored, leaving the combo on its first entry; otherwise
		// the name is looked up in the application config and that DownloadUrl is selected.
		if (prefs.getUserDefaultBrowserName() != null)
			m_DefaultBrowserComboBox.setSelectedItem(applicationConfig.getDownloadUrl(prefs.getUserDefaultBrowserName()));
		
		rightPanel.add(m_DefaultBrowserComboBox,
				new GridBagConstraints(1,rightPanelRowCnt,1,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
		

		doublePanel.add(leftPanel);
		doublePanel.add(rightPanel);
		
		// The batch program and options panels share one row that spans all three columns.
		userTabRowCnt++;

		userPreferences.add(doublePanel, 
				new GridBagConstraints(0,userTabRowCnt,3,1,0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
		
		userTabRowCnt++;

		// Button row is last; PAGE_END anchors it to the bottom of its cell.
		userPreferences.add(saveCancelPrefButtonPanel, 
				new GridBagConstraints(0,userTabRowCnt,3,1,0.0,0.0,
						GridBagConstraints.PAGE_END,GridBagConstraints.BOTH,
						new Insets(1,1,1,1),0,0));
		
		//----------------------------------------------------------------------
		m_StartPageComboBox.setSelectedItem(m_PreferenceConfigInfo.getUserStartPage());
		// Stored convention is mapped to its display string before selection; for a non-editable
		// combo a value that is not in the list leaves the current selection unchanged, as it does
		// for the start page above.
		m_FileNamingComboBox.setSelectedItem (PreferenceConfigInfo.FILE_NAMING_MAP.get(m_PreferenceConfigInfo.getUserFileNamingConvention()));

		// The User tab is added second but selected last, so the dialog opens on it.
		jTabbedPane.add(appPreferences,"Application");
		jTabbedPane.add(userPreferences,"User");	
		jTabbedPane.setSelectedComponent(userPreferences);		
	}

	//===============================================================================================
	//
	//=      P R I V A T E   M E T H O D S
	//
	//===============================================================================================	

	private void _createFolder(File file) throws Exception 
	{
		// Recursive: creates missing ancestors first, then this folder, so folders are made from
		// the top down; an existing path returns at once.
		if (!file.exists()) 
		{
			File parent = file.getParentFile();
			// A missing path with no parent, such as a bare relative name, cannot be resolved
			// further and ends in the exception below.
			if (parent != null) 
			{
				_createFolder(parent);
				// Runs only after the recursive call returned, so the parent exists by now; mkdir
				// can still fail, for example on a permission error, which is turned into an
				// exception.
				boolean success = file.mkdir();
				if (!success) throw new Exception("Failed to create directory");
			} 
			else 
			{
				// Thrown for a nonexistent path with no parent; the caller in the temp-folder
				// handler catches it and only logs a warning.
				throw new Exception("Failed to create directory. Parent file was null.");
			}
		}
	}
	
	/**
	 * Copies every User tab widget into the config object through its setters; the four path
	 * fields are trimmed first, so surrounding spaces are never stored.
	 */
	private void _saveUserPreferences()
	{
		m_PreferenceConfigInfo
			.setUserImageStackDestinationDir(m_UserImageStackDestinationField.getText().trim());

		m_PreferenceConfigInfo
			.setUserSavedImagesDir(m_UserSavedImagesField.getText().trim());
		
		m_PreferenceConfigInfo
			.setUserTempFolder(m_UserTempFolderField.getText().trim());
		
		m_PreferenceConfigInfo
			.setUserWavelengthManagerFilePath(m_UserWavelengthManagerField.getText().trim());
		
		// Saves the raw selected string, including the HTML tags of the dashboard entry when that
		// is chosen.
		m_PreferenceConfigInfo.setUserStartPage((String) m_StartPageComboBox.getSelectedItem());
		
		// Anything other than a selected workstation button, including neither button selected,
		// saves "Developer".
		m_PreferenceConfigInfo
			.setBatchAnalysisProgram(m_UseWorkstationForBatchAnalysis.isSelected() ? 
					"Workstation" : "Developer");

		// Hands back the display string of the naming combo, the reverse of the FILE_NAMING_MAP
		// lookup used when the dialog was built.
		m_PreferenceConfigInfo.setUserFileNamingConvention ((String)m_FileNamingComboBox.getSelectedItem());

		ColorMapModel model = (ColorMapModel) m_ColorMapComboBox.getSelectedItem();
		// Only the display name is stored; the combo's selection is cast to ColorMapModel to read
		// it.
		m_PreferenceConfigInfo.setUserDefaultColorMapName(model.getDisplayName());
		
		DownloadUrl defaultBrowser = (DownloadUrl) m_DefaultBrowserComboBox.getSelectedItem();
		// Stores the browser by the name of its DownloadUrl, which is the key the constructor uses
		// with getDownloadUrl to restore the selection.
		m_PreferenceConfigInfo.setUserDefaultBrowserName(defaultBrowser.getName());
	}
	
	private void _initColorSchemes()
	{
		
	}
}
