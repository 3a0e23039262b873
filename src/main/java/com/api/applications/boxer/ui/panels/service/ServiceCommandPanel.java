/*
 * Sends both Enter in the text field and the Run button to _run. _run trims the command, drops it
 * if it is blank, appends it to an in-memory history list, clears the field and opens an
 * SshCommandDialog on the scanner's host. Double-clicking a history entry only copies it back into
 * the field; the command does not run until the user runs it again.
 */
package com.api.applications.boxer.ui.panels.service;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IServiceConsoleUI;
import com.api.icsconnector.ui.dialogs.SshCommandDialog;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The service console's command line: a command typed here runs as root in a shell on the
 * instrument's controller computer, its output shown in an SshCommandDialog. The commands run
 * are listed; double-clicking one puts it back in the field.
 */
@SuppressWarnings("serial")
public class ServiceCommandPanel extends JPanel
{
    private final BoxerAppWindow m_MainFrame;
    private final JTextField m_CommandField = new JTextField();
    /**
     * Backs the JList, so every appended command appears there at once; it keeps duplicates and
     * run order and is never trimmed.
     */
    private final DefaultListModel<String> m_History = new DefaultListModel<>();

    public ServiceCommandPanel(BoxerAppWindow mainFrame, IServiceConsoleUI console)
    {
        super(new BorderLayout(4, 4));
        m_MainFrame = mainFrame;
        setBorder(BorderFactory.createTitledBorder("Instrument command"));
        m_CommandField.setName("command");
        // A JTextField fires its action on Enter, so typing a command and pressing Enter takes the
        // same path as the Run button.
        m_CommandField.addActionListener(e -> _run());
        JButton runButton = new JButton("Run");
        runButton.setToolTipText("Run the command as root on the instrument's controller computer");
        runButton.addActionListener(e -> _run());
        JPanel line = new JPanel(new BorderLayout(4, 0));
        line.add(new JLabel("#"), BorderLayout.WEST);
        line.add(m_CommandField, BorderLayout.CENTER);
        line.add(runButton, BorderLayout.EAST);
        JList<String> history = new JList<>(m_History);
        history.addMouseListener(new java.awt.event.MouseAdapter()
        {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e)
            {
                // Reacts to double clicks only, and checks the selection because a click on an
                // empty part of the list can leave nothing selected.
                if (e.getClickCount() == 2 && history.getSelectedValue() != null)
                {
                    m_CommandField.setText(history.getSelectedValue());
                }
            }
        });
        add(line, BorderLayout.NORTH);
        add(new JScrollPane(history), BorderLayout.CENTER);
    }

    private void _run()
    {
        String command = m_CommandField.getText().trim();
        // A blank or whitespace-only command is dropped here: nothing is recorded and no dialog
        // opens.
        if (command.isEmpty())
        {
            return;
        }
        // Recorded before the dialog is built, so the command stays in the history even if opening
        // the dialog fails.
        m_History.addElement(command);
        m_CommandField.setText("");
        // The host name is fetched from the main frame's ScanManager on every run rather than
        // kept, so each command goes to the host the manager reports at that moment.
        new SshCommandDialog(m_MainFrame, m_MainFrame.getScanManager().getScannerHostname(), command).setVisible(true);
    }
}
