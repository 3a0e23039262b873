/*
 * A JFileChooser that can be built with its dialog title already set.
 */
package com.api.applications.boxer.ui.dialogs;

import javax.swing.JFileChooser;

/**
 * The program's file chooser, titled by its caller.
 */
@SuppressWarnings("serial")
public class BugFixFileChooser extends JFileChooser
{
    /**
     * Gives a chooser with the default title.
     */
    public BugFixFileChooser()
    {
        super();
    }

    /**
     * @param title the chooser's dialog title.
     */
    public BugFixFileChooser(String title)
    {
        // A default chooser is built first, and then the title is set on it.
        super();
        setDialogTitle(title);
    }
}
