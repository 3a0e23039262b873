/*
 * Asks for a destination folder in the constructor, before building the window. It then copies
 * every file in the controller's log folder there in one SCP download on a SwingWorker. File names
 * are appended to the text area only after the whole download returns, followed by a count; on
 * failure a message is shown instead. The Close button stays disabled until the worker finishes
 * either way.
 */
package com.api.icsconnector.ui.dialogs;

import com.api.applications.boxer.ui.dialogs.BugFixFileChooser;
import com.api.framework.util.Debug;
import com.api.framework.util.Platform;
import com.api.icsconnector.utils.ScpHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

/**
 * Fetches all of the instrument controller's log files, current and archived, over SCP into a
 * folder the user picks (by default the Desktop), and lists them as they arrive.
 */
@SuppressWarnings("serial")
public class ScannerLogUploadDialog extends JDialog
{
    /**
     * Passed to the SCP call, where it limits how long establishing the connection may take.
     */
    private static final int TIMEOUT_MS = 5000;

    private final String m_ScannerHostname;
    private final JTextArea m_OutputArea = new JTextArea();
    private final JButton m_CloseButton = new JButton("Close");
    private File m_TargetFolder;

    /**
     * Asks for the target folder, then starts the transfer.
     * @param targetHostname the scanner host.
     */
    public ScannerLogUploadDialog(JFrame frame, String targetHostname)
    {
        super(frame, "Instrument Log Files");
        m_ScannerHostname = targetHostname;
        // The Desktop is the default, and it is kept when the chooser is cancelled. Cancelling
        // therefore still transfers the logs, to the Desktop.
        m_TargetFolder = new File(Platform.getDesktopDir());
        JFileChooser chooser = new BugFixFileChooser();
        chooser.setDialogTitle("Select Log File Destination Folder");
        chooser.setCurrentDirectory(m_TargetFolder);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // The chooser is modal, so the constructor waits here for the user's choice before
        // building the dialog.
        if (chooser.showDialog(frame, "Select") == JFileChooser.APPROVE_OPTION)
        {
            m_TargetFolder = chooser.getSelectedFile();
        }
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        m_OutputArea.setEditable(false);
        m_CloseButton.addActionListener(e -> dispose());
        // Stays disabled until done() runs, whether the transfer succeeds or fails.
        m_CloseButton.setEnabled(false);
        JPanel buttons = new JPanel(new BorderLayout());
        buttons.add(m_CloseButton, BorderLayout.EAST);
        getContentPane().add(new JScrollPane(m_OutputArea), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setPreferredSize(new Dimension(600, 400));
        pack();
        _transfer();
    }

    private void _transfer()
    {
        m_OutputArea.append("Transferring the log files of " + m_ScannerHostname + " to " + m_TargetFolder + "...\n");
        new SwingWorker<List<File>, Void>()
        {
            @Override
            protected List<File> doInBackground() throws Exception
            {
                // Creates the folder and any missing parents. The result is not checked.
                m_TargetFolder.mkdirs();
                // The pattern "*" fetches every file in LOG_DIR in one connection.
                return ScpHandler.download(m_ScannerHostname, ScpHandler.LOG_DIR, "*", m_TargetFolder, TIMEOUT_MS);
            }

            @Override
            protected void done()
            {
                try
                {
                    // Blocks only briefly: done() runs after doInBackground has finished, so the
                    // list is already complete.
                    List<File> files = get();
                    for (File file : files)
                    {
                        m_OutputArea.append(file.getName() + "\n");
                    }
                    m_OutputArea.append(files.size() + " log files transferred.\n");
                }
                catch (Exception e)
                {
                    Debug.warn(this, "Unable to transfer the log files", e);
                    m_OutputArea.append("Unable to transfer the log files: " + e.getCause().getMessage() + "\n");
                }
                // Reached on both paths, so the dialog can always be closed once the worker ends.
                m_CloseButton.setEnabled(true);
            }
        }.execute();
    }
}
