/*
 * Gates editing of the current protocol behind an administrator lock, a role check and a password.
 * actionPerformed reads the main window's access state and then does one of three things: it
 * refuses, it unlocks the protocol directly, or it opens a modal PasswordDialog that is built once
 * in the constructor and reused. The dialog compares a fingerprint of the typed text with the
 * protocol's stored encrypted password, and on a match it may mark the protocol accessed and send
 * a lock-state event; an administrator can instead clear the password. The outcome is kept in a
 * shared flag that callers read through isPasswordValidationSucceed after the action returns.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.data.AccessState;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.LockStateModifiedEvent;
import com.api.applications.boxer.managers.PasswordManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.iwl.util.GuiUtil;
import com.api.ui.UIUtility;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Action for access protocol.
 *
 */
@SuppressWarnings("serial")
public class AccessProtocolAction extends AbstractAction
{
    
    /**
     * Main window that supplies the access state, the user's role, the protocol type and the
     * accessed flag; it also owns both dialogs.
     */
    private BoxerAppWindow  m_MainFrame            = null;
    /**
     * Single dialog instance reused on every invocation; clean() runs before each showing to clear
     * the last entry and set the Reset button's visibility.
     */
    private PasswordDialog  m_PasswordDialog       = null;
    /**
     * Set true by a matching password or by a direct unlock; reset to false only at the start of
     * the password-only branch of actionPerformed.
     */
    private boolean         m_PasswordValidationSucceed   = false;
    
    /*-[ CONSTRUCTORS ]------------------------------------------------*/
    
	/**
	 * Class constructor.
	 *
	 */
	public AccessProtocolAction(final BoxerAppWindow mainFrame)
	{
		m_MainFrame = mainFrame;
		m_PasswordDialog    = new PasswordDialog(mainFrame);
	}
	
	/*-[ ACTION PERFORMER ]--------------------------------------------*/
	
	public void actionPerformed(final ActionEvent e)
	{
		AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol();
		AccessState accessState = m_MainFrame.getAccessState();         
		
		// Admin-locked protocols are checked for role and type first, then for a password; when
		// neither restriction holds, the method does nothing at all.
		if ( accessState.isAdminLockRestricted() )
		{
			// Refused only when all three conditions hold: role Analyst with protocol type 1 is
			// stopped, while role Analyst with type 2 falls through to the password branches.
			if ( !m_MainFrame.getRole().equals("Administrator") && !m_MainFrame.getRole().equals("Default") 
					&& m_MainFrame.getCurrentProtocolType() == 1)
			{
				JOptionPane.showMessageDialog(m_MainFrame, "Protocol was locked by administrator.",
						"Error Message", JOptionPane.ERROR_MESSAGE);
				return;
			} 
			else if (accessState.isPasswordRestricted())
			{
				// The authorization levels passed.
				if (currentProtocol != null)
				{
					// The dialog is modal, so setVisible blocks until OK, Enter, Reset or Cancel
					// disposes it, and the flag is settled by the time actionPerformed returns;
					// with no current protocol no prompt is shown.
					m_PasswordDialog.clean();
					m_PasswordDialog.setVisible(true);
				}           	
			} 
			else
			{
				// No password is set, so the protocol is unlocked without a prompt and listeners
				// are told twice: once by a lock-state event and once by a main-window message.
				m_PasswordValidationSucceed = true;
				m_MainFrame.setProtocolAccessed(true);
				// Send the event that the protocol has become unlocked
				EventNotifier.notifyProtocolLockStateModified(ProtocolConfig.getCurrentProtocol(), 
						LockStateModifiedEvent.Reason.PROTOCOL_ACCESSED);
				EventNotifier.notifyMainFrameRequest(3,
						"Protocol Unlocked.", "The protocol has been unlocked and may now be modified.");                 
			} 	  
		} 
		else if (accessState.isPasswordRestricted())
		{
			// The authorization levels passed.
			m_PasswordValidationSucceed = false;
			// Without an admin lock, the Analyst role is refused whatever the protocol type; every
			// other role gets the password prompt.
			if (m_MainFrame.getRole().equals("Analyst"))
			{
				JOptionPane.showMessageDialog(m_MainFrame, "Analysts cannot access the protocol.", 
						"Error Message", JOptionPane.ERROR_MESSAGE);
				return;
			}                    
			if (currentProtocol != null)
			{
				m_PasswordDialog.clean();
				m_PasswordDialog.setVisible(true);
			}
		}
	}
	
	/**
	 * Returns true if the password validation succeed.
	 * @return  password validation status.
	 */
	public boolean isPasswordValidationSucceed()
	{
	    // Meaningful only after actionPerformed has returned, because the modal dialog decides the
	    // value while it is open.
	    return m_PasswordValidationSucceed;
	}    
	
	/*-[IMPLEMENTATION CLASS: PasswordDialog ]-------------------------*/
    /**
     * Implementation class of password dialog
     * 
     *
     */
    private class PasswordDialog extends JDialog
    {
       private JPasswordField m_JPasswordField       = null;
       private final JButton  m_OKButton;
       private final JButton  m_CancelButton;
       private JButton m_ResetButton         = null;
       
       /**
         * Class Constructor.
         */
        public PasswordDialog(final BoxerAppWindow mainFrame)
        {
            // Passing true makes the dialog modal, so showing it blocks the caller until dispose
            // is called.
            super(mainFrame, true);
            setTitle("Enter Protocol Password");
            GuiUtil.centerWindow(this, 280, 140);
            setResizable(false);

            // Fixed 176-pixel width at the default widget height; setting the minimum, maximum and
            // preferred sizes keeps the layout from stretching or shrinking the field.
            final Dimension fieldDim = new Dimension(176, UIUtility.getDefaultWidgetHeight());
            m_JPasswordField = new JPasswordField();
            m_JPasswordField.setMaximumSize(fieldDim);
            m_JPasswordField.setMinimumSize(fieldDim);
            m_JPasswordField.setPreferredSize(fieldDim);
            // Pressing Enter in the field validates, exactly as OK does.
            m_JPasswordField.addActionListener(new ActionListener()
					{
						public void actionPerformed(final ActionEvent e)
						{
							_validatePassword();                                   
						}
				});

            final Dimension buttonDim = new Dimension(76, UIUtility.getDefaultWidgetHeight());
            m_ResetButton = new JButton("Reset");
            m_ResetButton.setMaximumSize(buttonDim);
            m_ResetButton.setMinimumSize(buttonDim);
            m_ResetButton.setPreferredSize(buttonDim);
            m_ResetButton.addActionListener(new ActionListener()
					{
						public void actionPerformed(final ActionEvent e)
						{
							_resetPassword();
						}
				});
            
            m_OKButton = new JButton("OK");
            m_OKButton.setMaximumSize(buttonDim);
            m_OKButton.setMinimumSize(buttonDim);
            m_OKButton.setPreferredSize(buttonDim);
            m_OKButton.addActionListener(new ActionListener()
    				{
						public void actionPerformed(final ActionEvent e)
						{
							_validatePassword();
						}
    				});

            m_CancelButton = new JButton("Cancel");
            m_CancelButton.setMaximumSize(buttonDim);
            m_CancelButton.setMinimumSize(buttonDim);
            m_CancelButton.setPreferredSize(buttonDim);
            m_CancelButton.addActionListener(new ActionListener()
    				{
						public void actionPerformed(final ActionEvent e)
						{
							// Cancel closes the dialog without touching the flag or the protocol.
							dispose();
						}
    				});
            
            ///////////////////////////////////////////////////////////////////
            
            final Container contentPane = getContentPane();
            
            final JPanel nestPanel = new JPanel();
            nestPanel.setBorder(GuiUtil.etchedBorder);
            nestPanel.setLayout(new BorderLayout());
            contentPane.add(nestPanel, BorderLayout.CENTER);
            
            ///////////////////////////////////////////////////////////////////
        
            final JPanel passwordPanel = new JPanel();            
            passwordPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
            passwordPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
            passwordPanel.add(new JLabel("Password:", SwingConstants.RIGHT));
            passwordPanel.add(m_JPasswordField);
            nestPanel.add(passwordPanel, BorderLayout.CENTER);
            
            ///////////////////////////////////////////////////////////////////
            
            final JPanel dialogPanel = new JPanel();
            dialogPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
            dialogPanel.setBorder(new EmptyBorder(0, 26, 6, 6));
            dialogPanel.add(m_ResetButton);
            dialogPanel.add(m_OKButton);
            dialogPanel.add(m_CancelButton);            
            nestPanel.add(dialogPanel, BorderLayout.SOUTH);         
            
            ///////////////////////////////////////////////////////////////////
            
            pack();
        }
        
        /**
         * Clean function.
         * Clean the data.
         */
        public void clean()
        {
            // Reset is offered only to the Administrator role, and the role is read again at each
            // showing.
            m_ResetButton.setVisible(m_MainFrame.getRole().equals("Administrator"));	        	
            m_JPasswordField.setText("");	        
        }
       
        /**
         * Reset password.
         */
        private void _resetPassword()
        {	
        	int reponse = JOptionPane.showConfirmDialog(m_MainFrame, "This will remove the current protocol's password. Continue?", 
    				"Remove Password", JOptionPane.YES_NO_OPTION);
        	// Only an explicit Yes continues. No, or closing the confirm box (CLOSED_OPTION),
        	// aborts the removal.
        	if ( reponse != JOptionPane.YES_OPTION )
        	{
        		return;
        	}
        		
            // After confirmation, the dialog closes and the protocol is marked accessed. All three
            // stored password fields are then cleared, so later checks find no password, and
            // listeners get the unlock event.
            this.dispose();
            m_MainFrame.setProtocolAccessed(true);
            AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol();
            currentProtocol.setPassword(null);
            currentProtocol.setVerifyPassword(null);
            currentProtocol.setEncryptedPassword(null);
            // Send the event that the protocol has become unlocked
            EventNotifier.notifyProtocolLockStateModified(currentProtocol, 
                                                          LockStateModifiedEvent.Reason.PROTOCOL_ACCESSED);
        }
        
        /**
         * Validate password.
         */
        private void _validatePassword()
        {
            // The typed characters are fingerprinted by PasswordManager and compared with the
            // protocol's stored encrypted password; with no current protocol the stored value
            // stays null, equals fails and the error message is shown.
            String passWord = new String(m_JPasswordField.getPassword());
            String secretPassword = PasswordManager.getSharedInstance().getProtocolPasswordFingerPrint(passWord);
            AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol();

            String encryptedPassword = null;
            if (currentProtocol != null)
            {
                encryptedPassword = currentProtocol.getEncryptedPassword();
            }            
            if (secretPassword.equals(encryptedPassword))
            {
            	m_PasswordValidationSucceed = true;
            	// A match always sets the flag, but only the Administrator or Default roles, or
            	// protocol types 2 or 3, get the protocol marked accessed and the unlock event;
            	// role Analyst with type 1 only has the password recorded.
            	if (m_MainFrame.getRole().equals("Administrator") || m_MainFrame.getRole().equals("Default") 
            			|| m_MainFrame.getCurrentProtocolType() == 2 
            			|| m_MainFrame.getCurrentProtocolType() == 3)
            	{
            		m_MainFrame.setProtocolAccessed(true);
            		currentProtocol = ProtocolConfig.getCurrentProtocol();
            		// Send the event that the protocol has become unlocked
                    EventNotifier.notifyProtocolLockStateModified(currentProtocol, 
                                                                  LockStateModifiedEvent.Reason.PROTOCOL_ACCESSED);
            	}                                
                // The typed text is stored as both password and verify password before the dialog
                // closes, which lets actionPerformed resume.
                currentProtocol.setPassword(passWord);
                currentProtocol.setVerifyPassword(passWord);
                this.dispose();
            } 
            else
			{
               // A wrong password leaves the dialog open with the field contents as typed, so the
               // user can retry.
               JOptionPane.showMessageDialog(this, 
                                             "Please try again using the correct password", 
                                             "Invalid Password", 
                                             JOptionPane.ERROR_MESSAGE);
			}
	   	}
    }//PasswordDialog    
}
