/*
 * Builds a Swing panel where the user picks how a results folder is named (date and time, unique,
 * or scratch), enters an annotation, can choose to prepend the plate ID to TIF names and, only
 * when built with reviewScan true, names a review scan folder. Callers read these choices through
 * the getters, and getFolderStyle turns the selected radio button into a string key. The
 * annotation is checked by AnnotationValidation when the user presses Enter (with dialogs) and
 * when it is set from code (silently). The review scan widgets exist only in review scan mode, so
 * every method that touches them checks them for null first.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.ui.components.userdefined.ActionButton;
import com.api.applications.boxer.ui.dialogs.ReviewScanProtocolChainViewerDialog;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.utils.AnnotationValidation;
import com.api.ui.UIUtility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * The panel keeps no separate model: every choice is read straight from its Swing widgets when a
 * getter is called.
 */
@SuppressWarnings("serial")
public class DataNamingFolderPanel extends JPanel{

    /**
     * The group makes the three naming radio buttons mutually exclusive.
     */
    private ButtonGroup m_DataFolderNamingGroup;
    private JRadioButton m_CurrentDataTimeRadioButton;
    private JRadioButton m_UniquePlateIdentifierRadioButton;
    private JRadioButton m_ScratchFolderRadioButton;
    private JLabel m_DataFolderNamingDescriptionLabel;
    private JTextField m_Annotation;

    /**
     * These four review scan fields stay null unless the constructor receives reviewScan true.
     */
    private JLabel m_ReviewScanDescription;
    private JLabel m_ReviewScanFolderLabel;
    private JTextField m_ReviewScanFolder;
    private AbstractButton m_ReviewScanChain;
    
    private JLabel m_AnnotationLabel;
    private JCheckBox m_PrependPlateIDCheckBox;

    /**
     * Builds up to three sub-panels and places them by BorderLayout region: the annotation row
     * NORTH, the naming choices CENTER and, only in review scan mode, the review scan row SOUTH.
     */
    public DataNamingFolderPanel(boolean reviewScan){

	setLayout(new BorderLayout());
	setBorder(BorderFactory.createCompoundBorder(
		BorderFactory.createTitledBorder("Data Folder Naming"),
		BorderFactory.createEmptyBorder(2, 2, 2, 2)));


	m_DataFolderNamingGroup = new ButtonGroup();
	m_CurrentDataTimeRadioButton = new JRadioButton("Current Date & Time");
	m_CurrentDataTimeRadioButton.setToolTipText("Generate a name by appending the current date and time with format \"YYYY.MM.DD.HH.mm\"");
	m_UniquePlateIdentifierRadioButton = new JRadioButton("Unique Plate Identifier");
	// Unique starts selected, which matches the default that getFolderStyle falls back to.
	m_UniquePlateIdentifierRadioButton.setSelected(true);
	m_UniquePlateIdentifierRadioButton.setToolTipText("Generate a unique name by appending a number to the folder name.");
	m_ScratchFolderRadioButton = new JRadioButton("Scratch Folder");
	m_ScratchFolderRadioButton.setToolTipText("Use the same folder during every run, and overwrite pre-existing data.");

	m_DataFolderNamingGroup.add(m_CurrentDataTimeRadioButton);
	m_DataFolderNamingGroup.add(m_UniquePlateIdentifierRadioButton);
	m_DataFolderNamingGroup.add(m_ScratchFolderRadioButton);

	JPanel namingPanel = new JPanel();
	namingPanel.setLayout(new GridBagLayout());

	m_DataFolderNamingDescriptionLabel = new JLabel("Naming method:");
	m_DataFolderNamingDescriptionLabel.setToolTipText("Choose a folder naming option.");
	m_DataFolderNamingDescriptionLabel.setOpaque(false);
	m_DataFolderNamingDescriptionLabel.setBackground(getBackground());

	int x = 0;
	int y = 0;
	// The label spans all three columns (gridwidth 3), so the radio buttons on the next row sit in
	// columns 0 to 2 beneath it, and its 15-pixel top inset sets it apart from the annotation row.
	namingPanel.add(m_DataFolderNamingDescriptionLabel,
		new GridBagConstraints(x, y, 3, 1, 3.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(15, 1, 1, 1), 0, 0));
	x = 0;
	y++;
	// Only the first button gets a 15-pixel left inset, which indents the whole row under the
	// label.
	namingPanel.add(m_CurrentDataTimeRadioButton,
		new GridBagConstraints(x, y, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 15, 1, 1), 0, 0));
	x++;
	namingPanel.add(m_UniquePlateIdentifierRadioButton,
		new GridBagConstraints(x, y, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
	x++;
	namingPanel.add(m_ScratchFolderRadioButton,
		new GridBagConstraints(x, y, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

	//
	// The annotation text field.
	//
	JPanel annotationPanel = new JPanel();
	annotationPanel.setLayout(new GridBagLayout());
	// Giving the field the same minimum, maximum and preferred size keeps it 260 pixels wide even
	// while empty, and 3 pixels taller than the default widget height.
	Dimension textDimension = new Dimension(260, UIUtility.getDefaultWidgetHeight()+3);
	m_Annotation = new JTextField();
	m_Annotation.setMaximumSize(textDimension);
	m_Annotation.setMinimumSize(textDimension);
	m_Annotation.setPreferredSize(textDimension);
	// Pressing Enter validates with dialogs, so the user learns why the text was rejected or
	// changed.
	m_Annotation.addActionListener(new ActionListener() {

	    @Override
	    public void actionPerformed(ActionEvent e) {
		checkAnnotationField(true);    
	    }

	});

	// Insert the review scan panel.
	if (reviewScan)
	{
	    JPanel reviewScanPanel = new JPanel(new GridBagLayout());
	    String tempString = "<html><body><b><font size=\"3\" color=\"#006699\" face=\"Verdana\">"
		+ "This protocol is configured to use a review scan protocol. Specify a name for the review scan results folder.</font></b></body></html>";
	    // One constraints object is reused for every cell, so fields that a cell does not reset
	    // carry over from the previous add; for example, the folder label inherits weightx 0.0
	    // from the description row, and the chain button must set weightx back to 0.0 after the
	    // text field used 1.0.
	    GridBagConstraints gbc = new GridBagConstraints();
	    gbc.gridx = 0;
	    gbc.gridy = 0;
	    gbc.gridwidth = 3;
	    gbc.weightx = 0.0;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.insets = new Insets(15, 1, 1, 1);
	    m_ReviewScanDescription = new JLabel(tempString);
	    reviewScanPanel.add(m_ReviewScanDescription, gbc);

	    gbc.gridx = 0;
	    gbc.gridy = 1;
	    gbc.gridwidth = 1;
	    gbc.insets = new Insets(1, 1, 1, 1);
	    m_ReviewScanFolderLabel = new JLabel("Review Scan Folder:");
	    m_ReviewScanFolderLabel.setToolTipText("An additional folder name to accomodate review scan results.");
	    reviewScanPanel.add(m_ReviewScanFolderLabel, gbc);
	    
	    m_ReviewScanFolder = new JTextField();
	    gbc.gridx = 1;
	    gbc.gridy = 1;
	    gbc.gridwidth = 1;
	    // The text field is the only cell in its row with non-zero weight, so it takes all the
	    // spare width.
	    gbc.weightx = 1.0;
	    reviewScanPanel.add(m_ReviewScanFolder, gbc);

	    m_ReviewScanChain = new ActionButton("View Protocol Chain");
	    m_ReviewScanChain.setToolTipText("Look at the chain of scan protocols that have been selected for ReviewScan operation.");
	    m_ReviewScanChain.addActionListener(new ActionListener()
	    {
		@Override
		public void actionPerformed(ActionEvent e)
		{
		    // No dialog state is kept here; each click shows the instance returned by
		    // getSharedInstance, parented to the app window's shared instance.
		    ReviewScanProtocolChainViewerDialog.getSharedInstance(BoxerAppWindow.getSharedInstance()).setVisible(true);
		}
	    });
	    gbc.gridx = 2;
	    gbc.gridy = 1;
	    gbc.gridwidth = 1;
	    gbc.weightx = 0.0;
	    reviewScanPanel.add(m_ReviewScanChain, gbc);

	    // Although this is added first, BorderLayout places components by region, not by the order
	    // they are added.
	    this.add(reviewScanPanel, BorderLayout.SOUTH);
	}

	m_PrependPlateIDCheckBox = new JCheckBox("Prepend Plate ID to each TIF file name");
	m_AnnotationLabel = new JLabel("Annotation/PlateID: ", SwingConstants.RIGHT);
	m_AnnotationLabel.setToolTipText("Additional text for the results folder name (optional). Can be used to record the barcode.");
	annotationPanel.add(m_AnnotationLabel,
		new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
	annotationPanel.add(m_Annotation,
		new GridBagConstraints(1, 0, 1, 1, 10.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
	
	// The checkbox spans both columns of the second row, under the label and the field.
	annotationPanel.add(m_PrependPlateIDCheckBox,
		new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(1, 15, 1, 1), 0, 0));
	add(annotationPanel, BorderLayout.NORTH);

	add(namingPanel, BorderLayout.CENTER);
    }

    /**
     * JPanel.setEnabled does not pass the state on to child components, so each widget is toggled
     * here; a later call overrides whatever setReviewScanProtocol enabled or disabled.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
	super.setEnabled(enabled);
	m_CurrentDataTimeRadioButton.setEnabled(enabled);
	m_UniquePlateIdentifierRadioButton.setEnabled(enabled);
	m_ScratchFolderRadioButton.setEnabled(enabled);
	m_DataFolderNamingDescriptionLabel.setEnabled(enabled);
	m_AnnotationLabel.setEnabled(enabled);
	m_Annotation.setEnabled(enabled);
	if (m_ReviewScanDescription != null)
	{
	    m_ReviewScanDescription.setEnabled(enabled);
	}
	if (m_ReviewScanFolderLabel != null)
	{
	    m_ReviewScanFolderLabel.setEnabled(enabled);
	}
	if (m_ReviewScanFolder != null)
	{
	    m_ReviewScanFolder.setEnabled(enabled);
	}
	if (m_ReviewScanChain != null)
	{
	    m_ReviewScanChain.setEnabled(enabled);
	}
    }

    /**
     * Validation runs without dialogs: too-long text is left as it is, while text with any other
     * issue is replaced by the validator's modified version.
     */
    public void setAnnotation(String annotation){

	m_Annotation.setText(annotation);
	checkAnnotationField(false);
    }

    public void clearAnnotation(){

	m_Annotation.setText("");
    }

    public String getAnnotation(){

	// Only leading and trailing whitespace is removed, so a field holding "  P01 " returns "P01"
	// while the field itself keeps the spaces.
	return m_Annotation.getText().trim();
    }

    public void giveAnnotationFocus(){

	// Selecting all the text before taking focus lets typing replace the previous annotation.
	if ((m_Annotation != null) && (m_Annotation.isEnabled())){
	    m_Annotation.selectAll();
	    m_Annotation.requestFocus();
	}

    }

    public String getFolderStyle(){

	// Starting from UNIQUE means the result is still UNIQUE if no button is selected.
	String folderStyle = "UNIQUE";

	if (m_CurrentDataTimeRadioButton.isSelected()){
	    folderStyle = "DATETIME";
	}
	else if (m_UniquePlateIdentifierRadioButton.isSelected()){
	    folderStyle = "UNIQUE";
	}
	else if (m_ScratchFolderRadioButton.isSelected()){
	    folderStyle = "SCRATCH";
	}

	return folderStyle;

    }

    /**
     * Rewrites the description and enables the review widgets only when configured; when the panel
     * was built without review scan, all of these fields are null and the call does nothing.
     */
    public void setReviewScanProtocol(boolean configured)
    {
	String tempString = configured
		? "<html><body><b><font size=\"3\" color=\"#006699\" face=\"Verdana\">"
		+ "This protocol is configured with a review scan protocol. Specify a name for the review scan protocol folder.</font></b></body></html>"
		:"<html><body><b><font size=\"3\" color=\"#006699\" face=\"Verdana\">"
		+ "This protocol is not configured with a review scan protocol.</font></b></body></html>";
	if (m_ReviewScanDescription != null)
	{
	    m_ReviewScanDescription.setText(tempString);
	    m_ReviewScanDescription.setEnabled(configured);
	}
	if (m_ReviewScanChain != null)
	{
	    m_ReviewScanChain.setEnabled(configured);
	}
	if (m_ReviewScanFolder != null)
	{
	    m_ReviewScanFolder.setEnabled(configured);
	}
	if (m_ReviewScanFolderLabel != null)
	{
	    m_ReviewScanFolderLabel.setEnabled(configured);
	}
    }
    
    public String getReviewScanFolder()
    {
	// Outside review scan mode the field is null, so callers get an empty string instead of an
	// exception.
	if (m_ReviewScanFolder != null && m_ReviewScanFolder.getText() != null)
	{
	    return m_ReviewScanFolder.getText().trim();
	}
	else
	{
	    return "";
	}
    }

    public boolean isPrependPlateID()
    {
	return m_PrependPlateIDCheckBox.isSelected();
    }
    
    /**
     * A too-long annotation only produces a message and returns early, leaving the text unchanged;
     * for any other issue the field is overwritten with the validator's modified annotation.
     */
    private void checkAnnotationField(boolean showDialogs){
	
	AnnotationValidation validation = new AnnotationValidation(m_Annotation.getText(), false);

	if (validation.hasIssues()){

	    if (validation.isTooLong()){

		if (showDialogs){

		    // With a null parent, the dialog is owned by Swing's shared default frame rather than
		    // this panel's window.
		    JOptionPane.showMessageDialog(null, "The annotation may not exceed " + validation.getMaxLength() + " characters. ",
			    "Annotation too long.", JOptionPane.INFORMATION_MESSAGE);
		}

		return;
	    }

	    if (validation.containsSpecialChars()){

		if (showDialogs){
		    JOptionPane.showMessageDialog(null, "<HTML>Annotations may not contain special characters.",
			    "Invalid annotation.", JOptionPane.INFORMATION_MESSAGE);
		}

	    }

	    // Reached for every issue except excessive length, including special characters after
	    // their optional message.
	    m_Annotation.setText(validation.getModifiedAnnotation());
	}

    }
}
