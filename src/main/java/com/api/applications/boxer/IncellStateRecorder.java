/*
 * Opens a window for one of seven known application names, taken from the first command-line
 * argument, and fills it with a StateRecorderTreePanel built for that name and its folder. main
 * first switches Swing to the Nimbus look and feel when it is installed, then builds the frame on
 * the event dispatch thread. The constructor ends the process instead of showing a window when the
 * name is empty or unknown, and closing the window also ends the process.
 */
package com.api.applications.boxer;

import com.api.applications.boxer.ui.panels.StateRecorderTreePanel;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.framework.util.SimpleImageIcon;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class IncellStateRecorder extends JFrame
{
    /**
     * Set once by the name match in the constructor; an unmatched name exits before this could
     * stay null and be added to the content pane.
     */
    StateRecorderTreePanel m_TreePanel;

    /**
     * Creates the log file capture frame for the given application name.
     * Exits if the name is empty or not recognized.
     */
    public IncellStateRecorder(String appName)
    {
        // The title uses the raw argument and is set before the name is checked.
        setTitle(appName + " Log File Capture");
        setIconImage(SimpleImageIcon.loadImageIcon("/images/state_recorder_32.gif").getImage());

        // Closing the window ends the whole JVM, not just this frame.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                System.exit(0);
            }
        });

        // With no command-line argument main passes the empty string, so a bare launch takes this
        // branch: an error dialog, a logged warning, then exit.
        if (appName.isEmpty())
        {
            String message = "Provide the program name (in quotes) as a command line argument.";

            // The dialog is modal, so exit only happens after the user dismisses it; a null parent
            // centres it on the screen.
            JOptionPane.showMessageDialog(null, message, "Program Name Required", JOptionPane.ERROR_MESSAGE);
            Debug.warn(message);
            System.exit(0);
        }

        // Matching is exact and case-sensitive, so a name with different letter case or a trailing
        // space falls through to the final else branch.
        if (appName.equals("IN Cell Analyzer 2200"))
        {
            m_TreePanel = new StateRecorderTreePanel(this, "IN Cell Analyzer 2200", "incell_analyzer_2200");
        }
        else if (appName.equals("Cytell Utility"))
        {
            m_TreePanel = new StateRecorderTreePanel(this, "Cytell Utility", "cytell_utility");
        }
        else if (appName.equals("Cytell Analyzer"))
        {
            m_TreePanel = new StateRecorderTreePanel(this, "Cytell Analyzer", "cytell_analyzer");
        }
        else if (appName.equals("IN Cell Analyzer 6000"))
        {
            m_TreePanel = new StateRecorderTreePanel(this, "IN Cell Analyzer 6000", "incell_analyzer_6000");
        }
        else if (appName.equals("IN Cell Analyzer 2000"))
        {
            m_TreePanel = new StateRecorderTreePanel(this, "IN Cell Analyzer 2000", "incell_analyzer_2000");
        }
        else if (appName.equals("IN Cell Analyzer 2500"))
        {
            m_TreePanel = new StateRecorderTreePanel(this, "IN Cell Analyzer 2500", "incell_analyzer_2500");
        }
        else if (appName.equals("IN Cell Analyzer 6500"))
        {
            m_TreePanel = new StateRecorderTreePanel(this, "IN Cell Analyzer 6500", "incell_analyzer_6500");
        }
        else
        {
            // Unlike the empty-name case, an unknown name only logs a warning; no dialog is shown
            // before exit.
            Debug.warn("Unrecognized application name: " + appName);
            // Exiting here is what keeps a null m_TreePanel from reaching contentPane.add below.
            System.exit(0);
        }

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        // The panel fills the centre region, the only region this layout uses.
        contentPane.add(m_TreePanel, BorderLayout.CENTER);

        // pack sizes the frame from getPreferredSize, which is overridden below to a fixed value.
        pack();
    }

    @Override
    public Dimension getPreferredSize()
    {
        // Always 700 by 500 pixels, whatever the tree panel itself prefers.
        return new Dimension(700, 500);
    }

    public static void main(String[] args)
    {
        // Use the Nimbus look and feel when it is installed.

        try
        {
            // A failure while setting the look and feel is swallowed, leaving the default one in
            // place.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
            {
                if ("Nimbus".equals(info.getName()))
                {
                    UIManager.setLookAndFeel(info.getClassName());
                }
            }
        }
        catch (Exception ex)
        {
        }

        // Only args[0] is used; extra arguments are ignored, and no arguments at all becomes the
        // empty string.
        SwingUtilities.invokeLater(new RunnableWithArgs(args.length > 0 ? args[0] : "")
        {
            @Override
            public void run()
            {
                // The name is carried by RunnableWithArgs and read back from getArgs()[0], so the
                // frame is created and shown on the event dispatch thread.
                new IncellStateRecorder((String) getArgs()[0]).setVisible(true);
            }
        });
    }
}
