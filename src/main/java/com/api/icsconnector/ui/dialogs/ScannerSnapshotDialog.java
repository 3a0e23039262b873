package com.api.icsconnector.ui.dialogs;

import com.api.applications.boxer.ui.dialogs.BugFixFileChooser;
import com.api.framework.util.Debug;
import com.api.framework.util.Platform;
import com.jscape.inet.scp.Scp;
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
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;

/**
 * Dialog that logs in to the scanner over SSH, runs the snapshot script, echoes its output, then
 * fetches the resulting zip with SCP into m_targetFolder. Close stays disabled until that sequence
 * ends or setup fails.
 */
public class ScannerSnapshotDialog extends JDialog {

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

	/** Background worker thread used to run the snapshot command. */
	private SwingWorker<Void, Void> m_Worker = null;

	/** A buffer to collect the contents of the response from the SSH commands. */
	private StringBuffer m_ResponseBuffer = null;

	/** Has the download completed? */
	private boolean m_Downloaded;
	/** Did the download fail? */
	private boolean m_DownloadFailed;

	/** Result file name. Initialize to the default file name. */
	private String m_SnapShotResultFileName = "ap_scanner_snapshot.zip";

	/**
	 * Constructor for a <code>ScannerSnapshotDialog</code>. A folder selection dialog will follow in order to determine
	 * where the snapshot file is archived locally.
	 * 
	 * @param frame
	 *            The parent frame.
	 * @param targetHostname
	 *            The scanner hostname.
	 */
	public ScannerSnapshotDialog(JFrame frame, String targetHostname) {
		this(frame, targetHostname, null);
	}

	/**
	 * Constructor for a <code>ScannerSnapshotDialog</code>.
	 * 
	 * @param frame
	 *            The parent frame.
	 * @param targetHostname
	 *            The scanner hostname.
	 * @param targetFolder
	 *            The folder to store the snapshot file. If <code>null</code>, the user will be prompted to pick a
	 *            folder by a folder selection dialog.
	 */
	public ScannerSnapshotDialog(JFrame frame, String targetHostname, File targetFolder) {
		super(frame);

		m_parent = frame;

		// The desktop folder seeds the chooser and remains the target if the user cancels it.
		String desktopFolder = Platform.getDesktopDir();

		if (null == targetFolder) {
			m_targetFolder = new File(desktopFolder);
			// The chooser is modal and runs before the dialog is built, so the constructor blocks
			// until a folder is picked or the chooser is dismissed.
			_showFolderSelectDialog();
		} else {
			m_targetFolder = targetFolder;
		}

		m_ScannerHostname = targetHostname;

		// The worker starts here, so the SSH session begins before the caller shows the dialog.
		_initializeDialog();
	}

	/**
	 * Initialize this output dialog.
	 */
	private void _initializeDialog() {
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		this.setTitle("Scanner Snapshot");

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
					// cancel only matters while connect or the command write is running;
					// doInBackground returns as soon as the command is sent, and later output is
					// handled by the listener.
					m_Worker.cancel(true);
				}
				dispose();
				m_Worker = null;
			}
		});
		m_cancelButton.setEnabled(false);

		buttonPanel.add(m_cancelButton, BorderLayout.EAST);

		// Initialize the flags the indicate whether the download completed
		m_Downloaded = false;
		m_DownloadFailed = false;

		// Run the command in a separate background thread so that the GUI thread
		// has a chance to update itself and display the command output:
		m_Worker = new SwingWorker<Void, Void>() {

			@Override
			protected Void doInBackground() throws Exception {
				Thread.currentThread().setName("ScannerSnapshotBThread");
				_issueSystemSnapshotCommand();
				return null;
			}

			@Override
			public void done() {
			}
		};
		m_Worker.execute();
	}

	/**
	 * Has the scanner snapshot file from the scanner completed downloading?
	 * @return <code>true</code> if download completed, <code>false</code> otherwise.
	 */
	public boolean isDownloadComplete() {
		return m_Downloaded;
	}
	
	/**
	 * Did the scanner snapshot file from the scanner download whit a failure?
	 * @return <code>true</code> if download failed, <code>false</code> otherwise.
	 */
	public boolean downloadFailed() {
		return m_DownloadFailed;
	}

	/**
	 * Issue the command on the scanner to collect a status snapshot.
	 */
	private void _issueSystemSnapshotCommand() {
		// Instantiate our parameters for the connection
		SshParameters sshParameters = new SshParameters(m_ScannerHostname, "root", "<ssh-password>");
		// Timeout in milliseconds; the SCP session in _closeConnection uses the same value.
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

				// Collect the response data so the file name can be parsed from it later.
				if (m_ResponseBuffer != null) {
					m_ResponseBuffer.append(response);
				}

				if (m_Connected) {
					m_OutputArea.append(response);
					m_OutputArea.setCaretPosition(m_OutputArea.getText().length());
				}
				// Each chunk ending in the root shell prompt "#" counts once. The login prompt
				// gives 1 and the prompt after the script gives 2, which starts the download.
				if (response.endsWith("# ") || response.endsWith("#")) {
					m_commandsDone += 1;
				}
				if (2 == m_commandsDone) {
					m_OutputArea.append("\nUploading the instrument status snapshot...\n");
					m_OutputArea.setCaretPosition(m_OutputArea.getText().length());

					// The SCP download runs synchronously inside this callback, before the
					// completion flags are set.
					m_DownloadFailed = false;
					_closeConnection();
					// This is set whenever _closeConnection returns. An SCP IOException is
					// reported by a message box and sets m_DownloadFailed.
					m_Downloaded = true;
					
					m_OutputArea.append("The snapshot transfer is complete.\n");
					m_OutputArea.setCaretPosition(m_OutputArea.getText().length());

					// Moving past 2 keeps later prompts from repeating the download.
					m_commandsDone += 1;
				}
			}

			@Override
			public void disconnected(SshDisconnectedEvent event) {
				m_Connected = false;
			}
		});

		// This stays true unless the command was written. The finally block then enables Close,
		// including when connect returned without a connected event; in that case no message is
		// shown and m_DownloadFailed stays false.
		boolean errorOccurred = true;

		try {
			m_ssh.connect();
			m_ResponseBuffer = new StringBuffer();

			// The line ends in CR LF so the remote shell executes it.
			String snapshotCommand = "ap_scanner_snapshot.sh\r\n";
			if (m_Connected) {
				OutputStream oStream = m_ssh.getOutputStream();
				// getBytes uses the platform default charset.
				oStream.write(snapshotCommand.getBytes());
				oStream.flush();

				// No errors encountered
				errorOccurred = false;
			}
		} catch (SshException sshEx) {
			m_OutputArea.append("Unable to open a connection to scanner.\n");
			m_OutputArea.setCaretPosition(m_OutputArea.getText().length());
			m_DownloadFailed = true;
		} catch (IOException e) {
			m_OutputArea.append("An error occurred during transfer of command string.\n");
			m_OutputArea.setCaretPosition(m_OutputArea.getText().length());
			m_DownloadFailed = true;
		} finally {
			if (errorOccurred) {
				m_cancelButton.setEnabled(true);
			}
		}
	}

	/**
	 * Close the SSH connection, download the snapshot file and enable the Close button.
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
		// The SCP transfer opens its own session with the same host, user and timeout.
		SshParameters parameters = new SshParameters(m_ScannerHostname, "root", "<ssh-password>");
		parameters.setConnectionTimeout(2000);
		try {
			if (m_ResponseBuffer != null) {
				Debug.info(this, "Parsing snapshot file name from:\n" + m_ResponseBuffer);
				// Every line containing the marker overwrites the name, so the last match wins.
				// For example, "saved /root/scanner_snapshot_A1.zip" gives
				// "scanner_snapshot_A1.zip". If no line matches, the default name is kept.
				StringTokenizer toks = new StringTokenizer(m_ResponseBuffer.toString(), "\n");
				String nextToken = null;
				while (toks.hasMoreTokens()) {
					nextToken = toks.nextToken().trim();
					int idx = nextToken.indexOf("scanner_snapshot_");
					if (-1 != idx && -1 != nextToken.indexOf(".zip", idx)) {
						m_SnapShotResultFileName = nextToken.substring(idx, nextToken.indexOf(".zip", idx));
						m_SnapShotResultFileName += ".zip";
					}
				}
				Debug.info(this, "Parsed snapshot file name: " + m_SnapShotResultFileName);
			}

			Scp scp = new Scp(parameters);
			scp.connect();

			scp.setLocalDir(m_targetFolder);
			// The file is always taken from /root/ on the scanner.
			scp.download("/root/", m_SnapShotResultFileName);

			scp.disconnect();
		} catch (IOException e) {

			JOptionPane.showMessageDialog(null, "Unable to transfer the snapshot file (" + m_SnapShotResultFileName
					+ ")", "Message: ", JOptionPane.ERROR_MESSAGE);
			Debug.warn(this, "Unable to transfer the snapshot file:", e);
			m_DownloadFailed = true;
		}
		// Close is enabled whether or not the transfer succeeded.
		m_cancelButton.setEnabled(true);
	}

	/**
	 * @return The absolute path name where the snapshot is archived locally.
	 */
	public String getTargetFolderName() {
		return m_targetFolder.getAbsolutePath();
	}
	
	/**
	 * @return The file name of the resulting scanner snapshot.
	 */
	public String getResultFileName() {
		// This returns the default name until a snapshot line has been parsed.
		return m_SnapShotResultFileName;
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
			// On cancel, m_targetFolder keeps the folder it held before the chooser opened.
			m_targetFolder = chooser.getSelectedFile();
		}
	}

}
