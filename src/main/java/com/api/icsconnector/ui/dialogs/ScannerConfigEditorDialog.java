/*
 * Builds a two-pane editor, then loads both files off the event thread. A SwingWorker fetches them
 * over SCP into a fresh temporary folder, reads them as UTF-8 and deletes them; done() then puts
 * the texts into the panes on the event thread. Saving writes the left pane's text to a temporary
 * file of the same name and uploads it into the configuration folder. The initial load, Reload and
 * Save each start their own worker. The Save button is disabled while a load or save runs and is
 * enabled only after a load succeeds or a save ends.
 */
package com.api.icsconnector.ui.dialogs;

import com.api.framework.util.Debug;
import com.api.icsconnector.utils.ScpHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

/**
 * Edits the instrument's active configuration file beside the template it was made from: both
 * are fetched over SCP when the dialog opens; Save writes the edited file back to the instrument.
 */
@SuppressWarnings("serial")
public class ScannerConfigEditorDialog extends JDialog
{
    /**
     * Passed to every SCP call, where it limits how long establishing the connection may take.
     */
    private static final int TIMEOUT_MS = 5000;

    private final String m_ScannerHostname;
    private final JTextArea m_ActiveArea = new JTextArea();
    private final JTextArea m_TemplateArea = new JTextArea();
    private final JLabel m_StatusLabel = new JLabel(" ");
    private final JButton m_SaveButton = new JButton("Save");

    /**
     * @param targetHostname the scanner host.
     */
    public ScannerConfigEditorDialog(JFrame frame, String targetHostname)
    {
        super(frame, "Instrument Configuration");
        m_ScannerHostname = targetHostname;
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Only the active file is ever uploaded, so the template pane is for comparison only.
        m_TemplateArea.setEditable(false);
        // One row of two equal columns with a 4-pixel gap, so the active file and its template sit
        // side by side.
        JPanel files = new JPanel(new GridLayout(1, 2, 4, 0));
        files.add(_titled(m_ActiveArea, "Active: " + ScpHandler.CONFIG_FILE));
        files.add(_titled(m_TemplateArea, "Template: " + ScpHandler.CONFIG_TEMPLATE_FILE));
        JButton reloadButton = new JButton("Reload");
        reloadButton.addActionListener(e -> _load());
        m_SaveButton.addActionListener(e -> _save());
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(reloadButton);
        buttons.add(m_SaveButton);
        buttons.add(closeButton);
        JPanel south = new JPanel(new BorderLayout());
        south.add(m_StatusLabel, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.EAST);
        getContentPane().add(files, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        setPreferredSize(new Dimension(900, 500));
        pack();
        // Called last, once the window is laid out. The worker runs in the background, so the
        // constructor returns before the files arrive.
        _load();
    }

    private static JScrollPane _titled(JTextArea area, String title)
    {
        JScrollPane scroller = new JScrollPane(area);
        scroller.setBorder(BorderFactory.createTitledBorder(title));
        return scroller;
    }

    /**
     * Fetches the active file and the template from the instrument.
     */
    private void _load()
    {
        // Save stays disabled until a load succeeds. After a failed load or reload it remains off,
        // so text that was not read from the instrument cannot be written back.
        m_SaveButton.setEnabled(false);
        m_StatusLabel.setText("Reading the configuration from " + m_ScannerHostname + "...");
        new SwingWorker<String[], Void>()
        {
            @Override
            protected String[] doInBackground() throws IOException
            {
                // Each load gets its own temporary folder, and both files land in it.
                File dir = Files.createTempDirectory("config").toFile();
                ScpHandler.download(m_ScannerHostname, ScpHandler.CONFIG_DIR, ScpHandler.CONFIG_FILE, dir, TIMEOUT_MS);
                ScpHandler.download(m_ScannerHostname, ScpHandler.CONFIG_DIR, ScpHandler.CONFIG_TEMPLATE_FILE, dir, TIMEOUT_MS);
                // _readAndDelete also deletes the folder, but a directory is only removed when
                // empty. The first call therefore leaves the folder, because the template is still
                // in it, and the second call removes it.
                return new String[] { _readAndDelete(new File(dir, ScpHandler.CONFIG_FILE)),
                    _readAndDelete(new File(dir, ScpHandler.CONFIG_TEMPLATE_FILE)) };
            }

            @Override
            protected void done()
            {
                try
                {
                    // get() rethrows a failure of doInBackground wrapped in an ExecutionException,
                    // which is why the status text shows the cause's message.
                    String[] texts = get();
                    m_ActiveArea.setText(texts[0]);
                    m_TemplateArea.setText(texts[1]);
                    // Puts the caret at the top, so the pane shows the start of the file rather
                    // than wherever setText left it.
                    m_ActiveArea.setCaretPosition(0);
                    m_SaveButton.setEnabled(true);
                    m_StatusLabel.setText("Configuration of " + m_ScannerHostname);
                }
                catch (Exception e)
                {
                    Debug.warn(this, "Unable to read the instrument configuration", e);
                    m_StatusLabel.setText("Unable to read the configuration: " + e.getCause().getMessage());
                }
            }
        }.execute();
    }

    /**
     * Writes the edited active file back to the instrument.
     */
    private void _save()
    {
        // Disabled so a second save cannot start while this upload runs. The text is taken here,
        // on the event thread, so edits made during the upload are not included.
        m_SaveButton.setEnabled(false);
        String text = m_ActiveArea.getText();
        new SwingWorker<Void, Void>()
        {
            @Override
            protected Void doInBackground() throws IOException
            {
                // A temporary folder is used so the file can carry the remote file's exact name,
                // because upload keeps the local name.
                File dir = Files.createTempDirectory("config").toFile();
                File file = new File(dir, ScpHandler.CONFIG_FILE);
                // Files.writeString encodes as UTF-8, matching how _readAndDelete read the file.
                Files.writeString(file.toPath(), text);
                ScpHandler.upload(m_ScannerHostname, file, ScpHandler.CONFIG_DIR, TIMEOUT_MS);
                // These deletes are reached only when the upload returns without throwing.
                file.delete();
                dir.delete();
                return null;
            }

            @Override
            protected void done()
            {
                // Re-enabled whether the save succeeded or not, so the user can try again.
                m_SaveButton.setEnabled(true);
                try
                {
                    get();
                    m_StatusLabel.setText("Saved " + ScpHandler.CONFIG_FILE + " to " + m_ScannerHostname);
                }
                catch (Exception e)
                {
                    Debug.warn(this, "Unable to save the instrument configuration", e);
                    m_StatusLabel.setText("Unable to save the configuration: " + e.getCause().getMessage());
                }
            }
        }.execute();
    }

    /**
     * Deletes the file after reading it and then tries to delete its folder, which succeeds only
     * once the folder is empty.
     */
    private static String _readAndDelete(File file) throws IOException
    {
        String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        file.delete();
        file.getParentFile().delete();
        return text;
    }
}
