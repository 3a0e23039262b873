package com.api.icsconnector.ui.dialogs;

import com.api.applications.boxer.ui.dialogs.BugFixFileChooser;
import com.api.framework.util.Debug;
import com.api.framework.util.Platform;
import com.jscape.inet.ssh.Ssh;
import com.jscape.inet.ssh.SshConnectedEvent;
import com.jscape.inet.ssh.SshDataReceivedEvent;
import com.jscape.inet.ssh.SshDisconnectedEvent;
import com.jscape.inet.ssh.SshException;
import com.jscape.inet.ssh.SshListener;
import com.jscape.inet.ssh.util.SshParameters;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;

/**
 * Dialog that sends one command over SSH as root and echoes the output. It downloads nothing, and
 * it reports failures only as text in the output area. Close is enabled once the command finishes
 * or setup fails.
 */
public class SshCommandDialog extends JDialog {

	/** Parent frame. */
	private JFrame m_parent = null;

	/** The scanner host to connect to. */
	private final String m_ScannerHostname;

	/** The area which displays the command output. */
	private JTextArea m_OutputArea;

	/** The Cancel button. */
	private JButton m_cancelButton;

	/** Folder to archive the snapshot file into. */
	private File m_targetFolder = null;

	/** SSH instance networking to the system. */
	private Ssh m_ssh;
	/** SSH connection state. */
	private boolean m_Connected = false;
	/** Counter of executed commands. */
	private int m_commandsDone = 0;

	/** Background worker thread used to run the command. */
	private SwingWorker<Void, Void> m_Worker = null;

	/** A buffer to collect the contents of the response from the SSH commands. */
	private StringBuffer m_ResponseBuffer = null;

	/** The SSH command to issue. */
	private String m_Command;

	/**
	 * Constructor for a <code>SshCommandDialog</code>.
	 * 
	 * @param frame
	 *            The parent frame.
	 * @param targetHostname
	 *            The scanner hostname.
	 * @param commandString
	 *            The command to issue on the scanner.
	 */
	public SshCommandDialog(JFrame frame, String targetHostname, String commandString) {
		// With a null listener, Close only cancels the worker and disposes the dialog.
		this(frame, targetHostname, commandString, null);
	}

	/**
	 * Constructor for a <code>SshCommandDialog</code>.
	 * 
	 * @param frame
	 *            The parent frame.
	 * @param targetHostname
	 *            The scanner hostname.
	 * @param commandString
	 *            The command to issue on the scanner.
	 * @param actionListener The action to perform when the close button of this dialog is pressed.
	 */
	public SshCommandDialog(JFrame frame, String targetHostname, String commandString, ActionListener actionListener) {
		super(frame);

		m_parent = frame;

		String userHomeFolder = Platform.getHomeDir();
		// m_targetFolder is read only by _showFolderSelectDialog.
		m_targetFolder = new File(userHomeFolder);

		m_ScannerHostname = targetHostname;
		m_Command = commandString;

		// The worker starts inside the constructor, so the command runs before the caller shows
		// the dialog.
		_initiliazeDialog(actionListener);
	}

	/**
	 * Initialize this output dialog.
	 * 
	 * @param actionListener
	 *            The listener to associate with the close button. May be <code>null</code>.
	 */
	private void _initiliazeDialog(final ActionListener actionListener) {
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		this.setTitle("Scanner Command");

		// Set up a dialog of sufficient size.
		Dimension dialogSize = new Dimension(600, 400);
		setMinimumSize(dialogSize);
		setPreferredSize(dialogSize);

		// For this dialog we add a single text area
		// with a scroll pane for its contents.
		final Container contentPane = this.getContentPane();
		JPanel scrolledTextPanel = new JPanel(new BorderLayout());
		contentPane.add(scrolledTextPanel, BorderLayout.CENTER);
		scrolledTextPanel.setBorder(new EtchedBorder());

		m_OutputArea = new JTextArea();
		scrolledTextPanel.add(new JScrollPane(m_OutputArea), BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new BorderLayout());
		scrolledTextPanel.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.setBorder(new EtchedBorder());

		m_cancelButton = new JButton("Close");
		m_cancelButton.setToolTipText("Close this dialog.");
		m_cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				if (null != m_Worker) {
					m_Worker.cancel(true);
				}
				dispose();
				m_Worker = null;
			}
		});
		if (null != actionListener) {
			// This runs on every Close press alongside the built-in dispose. Since Close is
			// disabled until completion or error, it fires only after one of those.
			m_cancelButton.addActionListener(actionListener);
		}
		m_cancelButton.setEnabled(false);

		buttonPanel.add(m_cancelButton, BorderLayout.EAST);

		// Run the command in a separate background thread so that the GUI thread
		// has a chance to update itself and display the command output:
		m_Worker = new SwingWorker<Void, Void>() {

			@Override
			protected Void doInBackground() throws Exception {
				Thread.currentThread().setName("SshCommandBThread");
				_issueSystemCommand();
				return null;
			}
		};
		m_Worker.execute();
	}

	/**
	 * Issue the command on the scanner.
	 */
	private void _issueSystemCommand() {
		// Instantiate our parameters for the connection
		SshParameters sshParameters = new SshParameters(m_ScannerHostname, "root", "<ssh-password>");
		sshParameters.setConnectionTimeout(2000);

		// Instantiate our SSH instance
		m_ssh = new Ssh(sshParameters);
		m_ssh.addSshListener(new SshListener() {
			@Override
			public void connected(SshConnectedEvent event) {
				m_Connected = true;

			}

			@Override
			public void dataReceived(SshDataReceivedEvent event) {
				String response = event.getData();

				// Collect the response data.
				if (m_ResponseBuffer != null) {
					m_ResponseBuffer.append(response);
				}

				if (m_Connected) {
					m_OutputArea.append(response);
					m_OutputArea.setCaretPosition(m_OutputArea.getText().length());
				}
				// Prompt counting works as in the snapshot dialog: the login prompt gives 1, and
				// the prompt after the command gives 2, which ends the session.
				if (response.endsWith("# ") || response.endsWith("#")) {
					m_commandsDone += 1;
				}
				if (2 == m_commandsDone) {
					_closeConnection();
					m_OutputArea.append("The command is complete.\n");
					m_OutputArea.setCaretPosition(m_OutputArea.getText().length());

					// Moving past 2 stops later "#" chunks from closing the session again.
					m_commandsDone += 1;
				}
			}

			@Override
			public void disconnected(SshDisconnectedEvent event) {
				m_Connected = false;
			}
		});

		boolean errorOccurred = true;

		try {
			m_ssh.connect();
			// The buffer is created only after connect returns; the text collected here is never
			// read back in this class.
			m_ResponseBuffer = new StringBuffer();

			if (m_Connected) {
				OutputStream oStream = m_ssh.getOutputStream();
				// This changes the field itself. The method runs once per instance, so the command
				// gets exactly one LF and no CR.
				m_Command += "\n";
				oStream.write(m_Command.getBytes());
				oStream.flush();

				// No errors encountered
				errorOccurred = false;
			}
		} catch (SshException sshEx) {
			m_OutputArea.append("Unable to open a connection to scanner.\n");
			m_OutputArea.setCaretPosition(m_OutputArea.getText().length());
		} catch (IOException e) {
			m_OutputArea.append("An error occurred during transfer of command string.\n");
			m_OutputArea.setCaretPosition(m_OutputArea.getText().length());
		} finally {
			// Close is enabled on connect failure, on a write failure, or when no connected event
			// arrived. On success it waits for the second prompt.
			if (errorOccurred) {
				m_cancelButton.setEnabled(true);
			}
		}
	}

	/**
	 * Close the SSH connection and enable the Close button.
	 */
	private void _closeConnection() {
		// Disconnect from the host.
		if (m_Connected) {
			m_ssh.disconnect();
			if (!m_Connected) {
				Debug.warn(this, "Unexpected connection status.");
				m_Connected = false;
			}
		}
		// Enable the Close button.
		m_cancelButton.setEnabled(true);
	}

	/**
	 * Display a Folder selection dialog.
	 */
	private void _showFolderSelectDialog() {
		JFileChooser chooser = new BugFixFileChooser();

		chooser.setDialogTitle("Select Scanner Snapshot Destination Folder");

		// Use the open dir as a starting point
		chooser.setCurrentDirectory(m_targetFolder);

		// Set file chooser to choose directories only
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		// Allow the user to select directories.
		int option = chooser.showDialog(m_parent, "Select");

		// Check if user approved his choice
		if (option == JFileChooser.APPROVE_OPTION) {
			Debug.info(this, "You chose to archive the scanner snapshot file to folder: "
					+ chooser.getSelectedFile().getAbsolutePath());
			// On cancel, m_targetFolder remains the user home folder.
			m_targetFolder = chooser.getSelectedFile();
		}
	}

}
