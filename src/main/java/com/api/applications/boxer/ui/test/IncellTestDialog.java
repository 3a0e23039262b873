/*
 * Shows a non-modal dialog, one per program, in which a test is picked from a list, given
 * arguments and run. Picking a test fills the description pane from the test's getDescription. Run
 * reads the selected test and the argument text on the event thread, clears the results and hands
 * both to a background thread that calls setArgs and then exec. The test reports back through
 * setResults, which queues each update on the event thread so updates show in the order they were
 * made. Run stays disabled until the thread ends, so one test at a time runs from this dialog.
 */
package com.api.applications.boxer.ui.test;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Runs one of the program's tests: choose the test, edit its arguments (properties syntax, e.g.
 * "mode=suite" and "repeat=1"), Run; the test shows its results here as it goes.
 */
@SuppressWarnings("serial")
public class IncellTestDialog extends JDialog
{
    private static IncellTestDialog s_Instance = null;

    private final JComboBox<IIncellTest> m_TestComboBox = new JComboBox<>();
    private final JEditorPane m_DescriptionPane = new JEditorPane("text/html", "");
    private final JTextArea m_ArgsArea = new JTextArea("mode=suite\nrepeat=1", 3, 30);
    private final JEditorPane m_ResultsPane = new JEditorPane("text/html", "");
    private final JButton m_RunButton = new JButton("Run");

    /**
     * @return the one test dialog, made with the owner on the first call
     */
    public static IncellTestDialog getSharedInstance(Frame owner)
    {
        // Only the owner of the first call is used; later calls get the same dialog whatever owner
        // they pass.
        if (s_Instance == null)
        {
            s_Instance = new IncellTestDialog(owner);
        }
        return s_Instance;
    }

    private IncellTestDialog(Frame owner)
    {
        // false makes the dialog non-modal, so the program stays usable while it is shown and
        // while a test runs.
        super(owner, "Tests", false);
        m_TestComboBox.addItem(new PerformanceSuiteTest(this));
        m_TestComboBox.addActionListener(e -> _showDescription());
        m_DescriptionPane.setEditable(false);
        m_ResultsPane.setEditable(false);
        m_ResultsPane.setName("results");
        m_ArgsArea.setName("args");
        m_RunButton.addActionListener(e -> _run());
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(m_TestComboBox);
        top.add(m_RunButton);
        JPanel center = new JPanel(new GridLayout(3, 1));
        center.add(new JScrollPane(m_DescriptionPane));
        center.add(new JScrollPane(m_ArgsArea));
        center.add(new JScrollPane(m_ResultsPane));
        add(top, BorderLayout.NORTH);
        add(center, BorderLayout.CENTER);
        setSize(new Dimension(600, 650));
        // Called here because the first item was added before the listener on the combo box, so no
        // event has filled the pane yet.
        _showDescription();
    }

    private void _showDescription()
    {
        // The box always holds the one test added in the constructor, so the selected item is
        // never null here.
        m_DescriptionPane.setText(((IIncellTest) m_TestComboBox.getSelectedItem()).getDescription());
    }

    /**
     * Runs the chosen test with the arguments in a thread of its own; Run is off meanwhile.
     */
    private void _run()
    {
        final IIncellTest test = (IIncellTest) m_TestComboBox.getSelectedItem();
        final String args = m_ArgsArea.getText();
        // Disabled before the thread starts so that a second click cannot start a second run of
        // the same test object.
        m_RunButton.setEnabled(false);
        // Queued on the event thread before anything the test reports, so the clearing never
        // overwrites new results.
        setResults("");
        Thread thread = new Thread(() ->
        {
            try
            {
                test.setArgs(args);
                test.exec();
            }
            catch (RuntimeException e)
            {
                // The message is built from the test's and the exception's toString and replaces
                // whatever the test had shown.
                setResults("<HTML>" + test + " failed: " + e);
            }
            finally
            {
                // Re-enabled on the event thread in every case, failure included.
                SwingUtilities.invokeLater(() -> m_RunButton.setEnabled(true));
            }
        }, "IncellTest");
        // As a daemon the thread does not keep the program alive if it exits during a run.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Shows the test's results so far; from any thread.
     *
     * @param html the results as HTML
     */
    public void setResults(String html)
    {
        // Each call replaces the whole text of the pane, so a test that wants to keep earlier
        // lines must pass them again.
        SwingUtilities.invokeLater(() -> m_ResultsPane.setText(html));
    }
}
