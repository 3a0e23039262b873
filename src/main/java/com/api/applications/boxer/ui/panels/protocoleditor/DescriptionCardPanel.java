package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfigConstants;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.LockStateModifiedEvent;
import com.api.applications.boxer.events.NameEvent;
import com.api.applications.boxer.listeners.NameListener;
import com.api.applications.boxer.managers.PasswordManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.applications.boxer.ui.lookandfeel.IUITextArea;
import com.api.applications.boxer.ui.lookandfeel.IUITextField;
import com.api.applications.boxer.ui.panels.MetaDataPanel;
import com.api.applications.boxer.utils.BoxerUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Description card of the protocol editor wizard.
 * It contains the protocol name, a text area for information
 * about the protocol, the password fields and the meta data panel.
 */
public class DescriptionCardPanel
    extends ProtocolEditorWizardCard
	implements NameListener
{
	/**
	 * Default serialization UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Some constants
	 */
	private static final String PSEUDO_PASSWORD = "      ";
	/**
	 * The same tooltip is shared by the description label and the text area.
	 */
	private static final String DESCRIPTION_TOOLTIP = "Descriptive information about the acquisition protocol and/or experiment.";
	
	private JTextField	m_ProtocolNameField;
	
	private JTextArea 	m_DescriptionTextArea;
	
	private JPasswordField m_PasswordField;
	
	private PasswordDocumentListener m_PasswordFieldDocumentListener;
	
	private JPasswordField m_VerifyPasswordField;
	
	private VerifyPasswordDocumentListener m_VerifyPasswordFieldDocumentListener;
	
	private JCheckBox	m_LockProtocolCheckBox;

	private JCheckBox	m_UseSubFolderCheckBox;
	
	/**
	 * This is set by the password document listeners and cleared by resetFieldsModified.
	 * retrievePasswordInfo reads it.
	 */
	private boolean     m_IsPasswordModified = false;
	
	/**
	 * This gates the lock checkbox listener. It is false during construction and while the lock or
	 * password fields are set in code.
	 */
	private boolean 	m_NotifyOtherGuy = false;
	
	private boolean		m_IsListening = true;
	
	/**
	 * This is the role from setRolePermissions. It decides whether unlockUI enables the lock
	 * checkbox.
	 */
	private String		m_Role = "Default"; // default role
	
	private DocumentListener m_DocumentListener;
	
	private MetaDataPanel m_MetaDataPanel;
	
	/**
	 * Creates the description card.
	 */
	public DescriptionCardPanel(
			BoxerAppWindow pMainFrame, 
			IProtocolEditorWizardUI pParentInternalFrame,
			String pTitle)
	{
		super(pMainFrame, pParentInternalFrame, pTitle);
		
		// call method to fill in title and description
    	m_Description = "Provide information about the experiment. A password may be added to protect against future modification.";
		// m_Description must be set before this call so the card header shows it.
		updateTitleAndDescription();
		
	    // Initialize GUI elements
		initGUI();
		
		// Configure the notes textArea to have scroll bars as needed
		JScrollPane areaScrollPane = 
			new JScrollPane(m_DescriptionTextArea);
	    areaScrollPane.setHorizontalScrollBarPolicy(
	    		ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	    areaScrollPane.setVerticalScrollBarPolicy(
	    		ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
	    // Preferred, minimum and maximum are set to the same size so the description area keeps a
	    // fixed size in the grid bag.
	    areaScrollPane.setPreferredSize(
				PROTOCOL_DESC_DIMENSIONS);
	    areaScrollPane.setMinimumSize(
				PROTOCOL_DESC_DIMENSIONS);
	    areaScrollPane.setMaximumSize(
				PROTOCOL_DESC_DIMENSIONS);
		
		// Initialize panel
		JPanel pnl_info = new JPanel();
		this.add(pnl_info, BorderLayout.CENTER);
		pnl_info.setLayout(new GridBagLayout());
	    	int counter = 0;
	    	// Name
	        JPanel pnl = new JPanel();
	        FlowLayout l = new FlowLayout(FlowLayout.RIGHT);
	        pnl.setLayout(l);
	        JLabel label = new JLabel("Name:", JLabel.RIGHT);
	        label.setToolTipText("<HTML>The name used while recording the scan results. Defaults to the name of the acquisition protocol.<BR>Avoid special characters. Limited to 64 characters.");
	        pnl.add(label);
	        pnl_info.add(pnl,
				new GridBagConstraints(0, counter, 1, 1, 0, 0,
					GridBagConstraints.WEST,
					GridBagConstraints.BOTH,
					new Insets(1,1,1,1), 0, 0));
	        pnl_info.add(m_ProtocolNameField,
					new GridBagConstraints(1, counter, 2, 1, 0, 0,
						GridBagConstraints.WEST,
						GridBagConstraints.BOTH,
						new Insets(1,1,1,1), 0, 0));
	        counter++;
	    	// Description
	        pnl = new JPanel();
	        l = new FlowLayout(FlowLayout.RIGHT);
	        pnl.setLayout(l);
	        label = new JLabel("Description:", JLabel.RIGHT);
	        label.setToolTipText(DESCRIPTION_TOOLTIP);
	        pnl.add(label);
	        pnl_info.add(pnl,
				new GridBagConstraints(0, counter, 1, 1, 0, 0,
					GridBagConstraints.WEST,
					GridBagConstraints.BOTH,
					new Insets(1,1,1,1), 0, 0));
	    	pnl_info.add(areaScrollPane, 
								new GridBagConstraints(1, counter, 2, 1, 0, 0,
												GridBagConstraints.WEST,
												GridBagConstraints.BOTH,
												new Insets(1,1,1,1), 0, 0));
	    	counter++;
            // Password
	        label = new JLabel("Password:", JLabel.RIGHT);
	        label.setToolTipText("Optional password for restricting modifications of the acquisition protocol.");
	        pnl_info.add(label,
					new GridBagConstraints(0, counter, 1, 1, 0, 0,
						GridBagConstraints.WEST,
						GridBagConstraints.BOTH,
						new Insets(1,1,1,1), 0, 0));
	        pnl_info.add(m_PasswordField,
					new GridBagConstraints(1, counter, 2, 1, 0, 0,
						GridBagConstraints.WEST,
						GridBagConstraints.BOTH,
						new Insets(1,1,1,1), 0, 0));
	        counter++;
	        // Verify
	        label = new JLabel("Verify:", JLabel.RIGHT);
	        label.setToolTipText("Verify the password to ensure that the hidden contents are really known.");
	        pnl_info.add(label,
					new GridBagConstraints(0, counter, 1, 1, 0, 0,
						GridBagConstraints.WEST,
						GridBagConstraints.BOTH,
						new Insets(1,1,1,1), 0, 0));
	        pnl_info.add(m_VerifyPasswordField,
					new GridBagConstraints(1, counter, 2, 1, 0, 0,
						GridBagConstraints.WEST,
						GridBagConstraints.BOTH,
						new Insets(1,1,1,1), 0, 0));
	        counter++;
	        // Spacer
	        label = new JLabel(PSEUDO_PASSWORD, JLabel.RIGHT);
	        // The six-space text only pads column 0 of the spacer row.
	        pnl_info.add(label,
					new GridBagConstraints(0, counter, 1, 1, 0, 0,
						GridBagConstraints.WEST,
						GridBagConstraints.BOTH,
						new Insets(1,1,1,1), 0, 0));
	        pnl = new JPanel();
	        l = new FlowLayout(FlowLayout.LEFT);
	        pnl.setLayout(l);
	        pnl.add(m_UseSubFolderCheckBox);
	        
	        l = new FlowLayout(FlowLayout.RIGHT);
	        // This replaces the left-aligned layout set above, so both checkboxes sit in one
	        // right-aligned row.
	        pnl.setLayout(l);
	        pnl.add(m_LockProtocolCheckBox);
	        // Rows so far are name 0, description 1, password 2, verify 3 and spacer 4. After this
	        // increment the checkboxes go to row 5, beside the spacer row.
	        counter++;
			pnl_info.add(pnl,
				new GridBagConstraints(1, counter, 2, 1, 0, 0,
					GridBagConstraints.WEST,
					GridBagConstraints.BOTH,
					new Insets(1,1,1,1), 0, 0));
			
			
			// Initialize meta data panel
            int row = 0;
			m_MetaDataPanel = new MetaDataPanel();
			// The metadata panel fills column 3 across rows 0 and 1, beside the name and
			// description. Its weightx of 1 gives it all extra horizontal space.
			pnl_info.add(m_MetaDataPanel,
                    new GridBagConstraints(3, row, 1, 2, 1, 0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.BOTH,
                            new Insets(1, 1, 1, 1), 0, 0));
            
            // This stays false while the panel is built, so the lock checkbox listener acts only
            // after construction.
            m_NotifyOtherGuy = true;

    		// register a listener for protocol name changes
    		EventNotifier.addPropertyListener("protocol.name", this);
	}
	
   /**
     * Initialize the GUI elements. 
     */
    public void initGUI()
    {
    	// Protocol name field
        m_ProtocolNameField = new IUITextField();
        m_ProtocolNameField.setToolTipText("<HTML>The name used while recording the scan results. Defaults to the name of the acquisition protocol.<BR>Avoid special characters. Limited to 64 characters.");
    	m_ProtocolNameField.setEditable(true);
    	m_ProtocolNameField.addActionListener(new ActionListener()
    	{
			/**
			 * anonymous action listener
			 */
			@Override
            public void actionPerformed(ActionEvent pEvent)
			{
				// update protocol name
				String name = m_ProtocolNameField.getText();
				
				// check for reserved name
				if (ProtocolConfigConstants.RESERVED_NAMES.contains(name))
				{
					// display message
					BoxerAppWindow.getSharedInstance().displayStatus("Reserved name", name + " is a reserved name. Please select a different protocol name.");
					// restore old name
					m_ProtocolNameField.setText(ProtocolConfig.getCurrentProtocol().getNameP());
				}
			    else if (name.length() > 64)
			    {
			        BoxerAppWindow.getSharedInstance().displayStatus("Name too long", "Please use a name shorter than 64 characters.");
                    m_ProtocolNameField.setText(ProtocolConfig.getCurrentProtocol().getNameP());
			    }
				else if (BoxerUtil.getSharedInstance().containsSpecialCharacters(name))
				{
					BoxerAppWindow.getSharedInstance().displayStatus("Invalid name", "Avoid special characters.");
					m_ProtocolNameField.setText(ProtocolConfig.getCurrentProtocol().getNameP());
				}
				else
				{
					if (name.contains("  "))
					{
						while (name.contains("  "))
						{
							// Each pass turns every pair of spaces into one, so longer runs shrink
							// over several passes. For example, five spaces become three, then
							// two, then one. The loop always ends because every pass shortens the
							// string.
							name = name.replaceAll("  ", " ");
						}
						m_ProtocolNameField.setText(name);
					}
                    PreferenceConfigInfo prefInfo = BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo();
                    PreferenceConfigInfo.FileNamingConvention convention = prefInfo.getUserFileNamingConvention();
                    if (convention == PreferenceConfigInfo.FileNamingConvention.ALPHANUM)
                    {
                        // This runs after spaces are collapsed, so "my  scan" becomes "my scan"
                        // and then "my_scan".
                        name = name.replaceAll(" ", "_");
                        m_ProtocolNameField.setText(name);
                    }
				}
				// in ALL cases, do the following
				retrieveProtocolInfoFromGui();
			}
    	});
    	m_ProtocolNameField.addFocusListener(new FocusListener()
		{
			/**
			 * anonymous focus listener
			 */
			@Override
            public void focusGained(FocusEvent pEvent)
			{				
			}
			
			/**
			 * anonymous focus listener
			 */
			@Override
            public void focusLost(FocusEvent pEvent)
			{
				// update protocol name
				String name = m_ProtocolNameField.getText();
				
				// check for reserved name
				for (String reserved : ProtocolConfigConstants.RESERVED_NAMES )
				{
					// This is a prefix test, unlike the exact match used when Enter is pressed.
					// Any name that begins with a reserved name is restored here, and the return
					// skips the write-back.
					if (name.startsWith(reserved))
					{
						// display message
						BoxerAppWindow.getSharedInstance().displayStatus("Reserved Name", name + " is a reserved name. Please select a different protocol name.");
						// restore old name
						m_ProtocolNameField.setText(ProtocolConfig.getCurrentProtocol().getNameP());
						return;
					}
				}
				retrieveProtocolInfoFromGui();
			}
		});
    	
    	// Description text area
        m_DescriptionTextArea = new IUITextArea();
        m_DescriptionTextArea.setToolTipText(DESCRIPTION_TOOLTIP);
    	m_DescriptionTextArea.setEditable(true);
    	m_DescriptionTextArea.setLineWrap(true);
    	m_DescriptionTextArea.setWrapStyleWord(true); // ensure that words are
    													// not broken

    	// Get the password areas
    	m_PasswordField = new JPasswordField();
    	m_VerifyPasswordField = new JPasswordField(); 
    	
    	// create subfolder checkbox
    	m_UseSubFolderCheckBox = new JCheckBox("Use Subfolders For Results    ");
    	m_UseSubFolderCheckBox.setToolTipText("Create subfolders when storing scan results.");
    	m_UseSubFolderCheckBox.addActionListener(new ActionListener()
    	{
    		@Override
            public void actionPerformed(ActionEvent pEvent)
    		{
    			// modify the current protocol
    			AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
    			protocol.setUseSubFolders(m_UseSubFolderCheckBox.isSelected()); 		
    			// The fingerprint is recomputed, with the current lock state, after every subfolder change.
    			m_ParentInternalFrame.setProtocolFingerprint(protocol, isProtocolLockedByAdmin());
    		}
    	});
    	
    	// Define the administrator locked button
    	m_LockProtocolCheckBox = new JCheckBox("Administrator Locked");
    	m_LockProtocolCheckBox.setToolTipText("Lock the protocol settings for normal users. Only the administrator is allowed to change locked protocols.");
    	m_LockProtocolCheckBox.addActionListener(new ActionListener()
    	{
    		@Override
            public void actionPerformed(ActionEvent pEvent)
    		{
    			// ignore changes made programmatically
    			if(m_NotifyOtherGuy)
    			{
                    AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
    				// Unchecked means protocol type 2, fingerprinted without the lock, with
    				// ADMIN_LOCK_OFF sent. Checked marks the protocol accessed, sets type 1,
    				// fingerprints with the lock and sends ADMIN_LOCK_ON.
    				if(!m_LockProtocolCheckBox.isSelected())
    				{
    					// protocol type 2: not locked by the administrator
    					m_MainFrame.setCurrentProtocolType(2);
    					m_ParentInternalFrame.setProtocolFingerprint(protocol, false);
    					
    					// notify the lock state modification
    					EventNotifier.notifyProtocolLockStateModified(protocol, LockStateModifiedEvent.Reason.ADMIN_LOCK_OFF);
    				}
    				else
    				{
    					// update protocol to have been "accessed"
    					m_MainFrame.setProtocolAccessed(true);
    					
    					// get the current protocol
    					protocol = ProtocolConfig.getCurrentProtocol();
    					// protocol type 1: locked by the administrator
    					m_MainFrame.setCurrentProtocolType(1);
    					m_ParentInternalFrame.setProtocolFingerprint(protocol, true);
    					
    					// notify the lock state modification
    					EventNotifier.notifyProtocolLockStateModified(protocol, LockStateModifiedEvent.Reason.ADMIN_LOCK_ON);
    				}
    			}
    		}
    	});
    }
    
    /**
     * Updates the protocol information with the information contained in the GUI elements.
     */
    @Override
    public void retrieveProtocolInfoFromGui()
    {
    	// get current protocol
    	AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
    	
    	// With no current protocol, nothing is written back.
    	if(protocol != null)
    	{
            // set protocol name
    	    if (m_ProtocolNameField.getText() != null && m_ProtocolNameField.getText().length() > 0)
    	    {
    			protocol.setNameP(m_ProtocolNameField.getText());
    	    }

    		// set comment string
    		if ( protocol.getUserComment() == null)
    			protocol.setUserComment(new String(""));
    		// The comment is always replaced by the text area content, even when empty.
    		protocol.setUserComment(m_DescriptionTextArea.getText());
    		
			// get password info from the fields
    		retrievePasswordInfo(protocol);

			// Metadata is written back together with the name, comment and passwords.
			m_MetaDataPanel.retrieveProtocolInfoFromGui();
    	}
    }
    
    /**
     * Updates the GUI elements from the current protocol. 
     */
    @Override
	public void updateGuiInfoFromProtocol()
    {
    	// get the current protocol
    	AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol(true);
    	// With no current protocol, nothing on the card changes.
    	if(protocol != null)
    	{
    	    _updateUseSubFolders(protocol);
    		_updateProtocolName(protocol);
    		_updateTextArea(protocol);
    		_updatePaswordFields(protocol);
    		// This must run after _updatePaswordFields. Setting the pseudo or empty password text
    		// fires the document listeners that are still attached and marks the password as
    		// modified, so the flag is cleared only once the fields hold the protocol's state.
    		resetFieldsModified();
    		
    		m_MetaDataPanel.updateGuiInfoFromProtocol();
    		
        	// administrator lock
    		setProtocolLockedByAdmin(m_MainFrame.getCurrentProtocolType() == 1);
    	}
    }
    
    /**
     * Updates the password fields and the administrator lock from the current protocol. 
     */
    public void updateRestrictionFields()
    {
    	// get the current protocol
    	AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol(true);

		// The protocol may be null here; _updatePaswordFields then leaves the fields alone and the
		// modified flag is kept.
		_updatePaswordFields(protocol);
		if (protocol != null)
			resetFieldsModified();
		
    	// administrator lock
		setProtocolLockedByAdmin(m_MainFrame.getCurrentProtocolType() == 1);
    }
    
    /**
     * Disables the GUI elements.
     */
    @Override
    public void lockUI() 
    {
    	// admin lock
   		m_LockProtocolCheckBox.setEnabled(false);
    			
   		// subfolder button
		m_UseSubFolderCheckBox.setEnabled(false);
    	
   		// metadata
		m_ProtocolNameField.setEnabled(false);
		m_DescriptionTextArea.setEnabled(false);
		m_MetaDataPanel.setEnabled(false);

		m_PasswordField.setEnabled(false);
		m_VerifyPasswordField.setEnabled(false);
		
        // if a password is set, then display the pseudo password
        if (PasswordManager.getSharedInstance().protocolPasswordExists(ProtocolConfig.getCurrentProtocol().getEncryptedPassword()))
        {
            displayPseudoPassword();
        }
    }
    
    /**
     * Enables the GUI elements.
     */
    @Override
    public void unlockUI()
	{	
    	// admin lock
		if(m_Role.equals("Administrator") ||
			m_Role.equals("Default"))
			m_LockProtocolCheckBox.setEnabled(true);

		// subfolder button
		m_UseSubFolderCheckBox.setEnabled(true);

		// metadata
		m_ProtocolNameField.setEnabled(true);
		m_DescriptionTextArea.setEnabled(true);
		m_MetaDataPanel.setEnabled(true);
		
        m_PasswordField.setEnabled(true);
        m_VerifyPasswordField.setEnabled(true);
        //*******password
        m_PasswordField.setText(ProtocolConfig.getCurrentProtocol().getPassword());
        m_VerifyPasswordField.setText(ProtocolConfig.getCurrentProtocol().getVerifyPassword());
	}

    /**
     * Displays a pseudo password.
     */
    public void displayPseudoPassword()
    {
        // set password
        m_PasswordField.setText(PSEUDO_PASSWORD);
        m_VerifyPasswordField.setText(PSEUDO_PASSWORD);
    }

	/**
	 * Updates the textArea protocol. It creates a new document listener and document.
	 */
	private void _updateTextArea(AcquisitionProtocol protocol)
	{
		if (protocol != null)
        {
		    // A fresh document is used for every protocol so its listener is bound to that
		    // protocol. The listener is attached before the comment is inserted, so loading the
		    // comment fires insertUpdate.
		    Document document = new PlainDocument();
		    document.addDocumentListener(new TextAreaListener(protocol, m_DescriptionTextArea));
		    m_DescriptionTextArea.setDocument(document);
		    // The new document is empty, so the range 0 to 0 simply inserts the comment.
		    if (protocol.getUserComment() != null)
		    	m_DescriptionTextArea.replaceRange(protocol.getUserComment(), 0, document.getLength());
        }
	}

	/**
	 * Updates the password fields with the protocol.
	 * 
	 * @param protocol the protocol whose password state is shown
	 */
	private void _updatePaswordFields(AcquisitionProtocol protocol)
	{
		// Update the password fields
		if (protocol != null)
		{
            // update password area based on whether protocol has a password
		    if (PasswordManager.getSharedInstance().protocolPasswordExists(protocol.getEncryptedPassword()))
		    {
		    	// A protocol that has a password shows six spaces instead of the real text.
		    	// isPasswordFieldCleared then reports false.
		    	displayPseudoPassword(); // display a pseudo password
		        
		    }
		    else
		    {
		        clearPasswordFields(); // no password is associated with the protocol		    	
		    }
		    
	        // remove listener from old password fields
		    m_PasswordField.getDocument().removeDocumentListener(m_PasswordFieldDocumentListener);
		    // add new listener to password fields
		    m_PasswordFieldDocumentListener = new PasswordDocumentListener(m_PasswordField);
		    m_PasswordField.getDocument().addDocumentListener(m_PasswordFieldDocumentListener);
		    
	        // remove listener from old password fields
		    m_VerifyPasswordField.getDocument().removeDocumentListener(m_VerifyPasswordFieldDocumentListener);
		    // add new listener to password fields
		    m_VerifyPasswordFieldDocumentListener = new VerifyPasswordDocumentListener(m_VerifyPasswordField);
		    m_VerifyPasswordField.getDocument().addDocumentListener(m_VerifyPasswordFieldDocumentListener);
		}
	}

	/**
	 * Changes the protocol names to match the given protocol
	 * @param protocol
	 */
	private void _updateProtocolName(AcquisitionProtocol protocol)
	{
		if (protocol != null)
		{
			m_ProtocolNameField.setText(protocol.getNameP());
			// The old listener is detached so the name document never holds one listener per
			// refresh.
			if (m_DocumentListener != null)
				m_ProtocolNameField.getDocument().removeDocumentListener(m_DocumentListener);
			m_DocumentListener		= new ProtocolNameActionListener(protocol, m_ProtocolNameField);
            m_ProtocolNameField.getDocument().addDocumentListener(m_DocumentListener);
		}
	}

	/**
	 * Change whether a protocol uses subfolders or not
	 * @param protocol
	 */
	private void _updateUseSubFolders(AcquisitionProtocol protocol)
	{
		if (protocol != null)
		{
			m_UseSubFolderCheckBox.setSelected(protocol.getUseSubFolders());
		}
	}
	
	/**
	 * Resets the field backgrounds; currently nothing to reset.
	 */
	private void _resetFieldsBackground()
	{
	}

    /**
     * @return true if the protocol is locked by the administrator.
     */
	public boolean isProtocolLockedByAdmin()
	{
		return m_LockProtocolCheckBox.isSelected();
	}

    /**
     * clears the password fields.
     *
     */
	public void clearPasswordFields()
	{
    	// The flag is set back to true before returning, so only changes made inside this method
    	// pass the gate.
    	m_NotifyOtherGuy = false; // suppress the lock checkbox listener
        m_PasswordField.setText("");
        m_VerifyPasswordField.setText("");
    	m_NotifyOtherGuy = true;
	}
    /**
     * Sets the state of protocol lock.
     * @param pIsLockedByAdmin true the protocol is locked by the administrator.
     */
	public void setProtocolLockedByAdmin(boolean pIsLockedByAdmin)
	{
    	// The flag is restored right away, so later user clicks on the checkbox are handled again.
    	m_NotifyOtherGuy = false; // setting the lock state doesn't trigger the lock checkbox listener
		m_LockProtocolCheckBox.setSelected(pIsLockedByAdmin);
    	m_NotifyOtherGuy = true;
	}
	
    /**
     * Set role based permission
     */
	public void setRolePermissions(String pUserType, String pRequiresRole)
	{
        // The role is kept so unlockUI applies the same rule for enabling the lock checkbox.
        m_Role = pRequiresRole;
        // A null role throws here.
        if(pRequiresRole.equals("Administrator") ||
			pRequiresRole.equals("Default"))
			m_LockProtocolCheckBox.setEnabled(true);
        else
			m_LockProtocolCheckBox.setEnabled(false);
	}

	class ProtocolNameActionListener implements DocumentListener
	{

		AcquisitionProtocol protocol;
		JTextField field;
		
		public ProtocolNameActionListener(AcquisitionProtocol protocol, JTextField field)
		{
			this.protocol = protocol;
			this.field = field;
		}

		/* (non-Javadoc)
		 * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
		 */
		@Override
        public void changedUpdate(DocumentEvent pEvent)
		{
		}

		/* (non-Javadoc)
		 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
		 */
		@Override
        public void insertUpdate(DocumentEvent pEvent)
		{
		}

		/* (non-Javadoc)
		 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
		 */
		@Override
        public void removeUpdate(DocumentEvent pEvent)
		{
		}		
	}
	
	class TextAreaListener implements DocumentListener
	{

		AcquisitionProtocol protocol;
		JTextArea field;
		
		private TextAreaListener(AcquisitionProtocol protocol,	JTextArea field)
		{
			this.protocol = protocol;
			this.field = field;
		}

		/* (non-Javadoc)
		 * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
		 */
		@Override
        public void changedUpdate(DocumentEvent pEvent)
		{
			// The captured protocol is kept. The current protocol is picked up only while none was
			// captured.
			if (protocol == null && ProtocolConfig.getCurrentProtocol() != null)
				protocol = ProtocolConfig.getCurrentProtocol();
		}

		/* (non-Javadoc)
		 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
		 */
		@Override
        public void insertUpdate(DocumentEvent pEvent)
		{
			if (protocol == null && ProtocolConfig.getCurrentProtocol() != null)
				protocol = ProtocolConfig.getCurrentProtocol();
		}

		/* (non-Javadoc)
		 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
		 */
		@Override
        public void removeUpdate(DocumentEvent pEvent)
		{
			if (protocol == null && ProtocolConfig.getCurrentProtocol() != null)
				protocol = ProtocolConfig.getCurrentProtocol();
		}				
	}
	
	class PasswordDocumentListener implements DocumentListener
	{
		JPasswordField field;
		
		public PasswordDocumentListener(JPasswordField field)
		{
			this.field = field;
		}

		/* (non-Javadoc)
		 * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
		 */
		@Override
        public void changedUpdate(DocumentEvent pEvent)
		{
			// Any edit of either password field marks the password modified until
			// resetFieldsModified clears it.
			m_IsPasswordModified = true;
		}

		/* (non-Javadoc)
		 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
		 */
		@Override
        public void insertUpdate(DocumentEvent pEvent)
		{
			m_IsPasswordModified = true;
		}

		/* (non-Javadoc)
		 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
		 */
		@Override
        public void removeUpdate(DocumentEvent pEvent)
		{
			m_IsPasswordModified = true;
		}				
	}
	class VerifyPasswordDocumentListener implements DocumentListener
	{
		JPasswordField field;
		
		public VerifyPasswordDocumentListener(JPasswordField field)
		{
			this.field = field;
		}

		/* (non-Javadoc)
		 * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
		 */
		@Override
        public void changedUpdate(DocumentEvent pEvent)
		{
			m_IsPasswordModified = true;
		}

		/* (non-Javadoc)
		 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
		 */
		@Override
        public void insertUpdate(DocumentEvent pEvent)
		{
			m_IsPasswordModified = true;
		}

		/* (non-Javadoc)
		 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
		 */
		@Override
        public void removeUpdate(DocumentEvent pEvent)
		{
			m_IsPasswordModified = true;
		}				
	}

    /**
     * retrieves the password info from the UI.
     */
    public void retrievePasswordInfo(AcquisitionProtocol pProtocol)
    {
		// get passwords from fields
		String passwordFld = new String(m_PasswordField.getPassword());
		String verifyFld = new String(m_VerifyPasswordField.getPassword());
    	
    	// Fields are copied into the protocol only after an edit since the last
    	// resetFieldsModified. Otherwise the protocol's passwords stay as they were.
    	if (m_IsPasswordModified)
    	{
            // protect against empty spaces or only spaces
            passwordFld = ((passwordFld == null) || (passwordFld.trim().equals(""))) ? null : passwordFld.trim();
            verifyFld = ((verifyFld == null) || (verifyFld.trim().equals(""))) ? null : verifyFld.trim();
            
            // set the password accordingly
            pProtocol.setPassword(
                passwordFld);

            pProtocol.setVerifyPassword(
                verifyFld);		
        }
    }
    
    /**
     * returns true if the password is modified.
     */
    public boolean isPasswordModified()
    {
        return m_IsPasswordModified;
    }
    
    /**
     * Resets the last field that was modified.
     */
    public void resetFieldsModified()
    {
        m_IsPasswordModified = false;
        _resetFieldsBackground();
    }
    
    /**
     * returns true if both password and verify password are cleared
     */
    public boolean isPasswordFieldCleared()
    {
    	boolean clearedFields = false; 
        // This is true only when both fields are empty. Six spaces count as not cleared.
        if ((m_PasswordField.getPassword() == null ||
				m_PasswordField.getPassword().length == 0) &&
            (m_VerifyPasswordField.getPassword() == null ||
				m_VerifyPasswordField.getPassword().length == 0) )
            clearedFields = true;
        return clearedFields;
    }

	/**
	 * Called when the protocol name changes.
	 */
	@Override
	public void nameChange(NameEvent pEvent)
	{
		// update panel to match new protocol name
		m_IsListening = false;
		// The finally block restores m_IsListening even when the refresh throws.
		try
		{
			updateGuiInfoFromProtocol();
		}
		finally
		{
			m_IsListening = true;
		}
	}
}
