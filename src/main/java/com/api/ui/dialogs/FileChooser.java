package com.api.ui.dialogs;

import com.api.applications.boxer.ui.dialogs.BugFixFileChooser;

/**
 * The file chooser of the framework's dialogs: the program's file chooser.
 */
@SuppressWarnings("serial")
public class FileChooser extends BugFixFileChooser
{
}
