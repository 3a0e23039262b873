/*
 * Lets a file chooser show folders, so the user can move through them, and files whose names end
 * in .avi in any letter case, such as MOVIE.AVI.
 */
package com.api.applications.boxer.utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders and AVI movie files (.avi) in a file chooser.
 */
public class AVIMovieFileChooserFilter extends FileFilter
{
    /** The suffix of AVI movie files. */
    public static final String AVI_SUFFIX = ".avi";

    @Override
    public boolean accept(File file)
    {
        return file.isDirectory() || file.getName().toLowerCase().endsWith(AVI_SUFFIX);
    }

    @Override
    public String getDescription()
    {
        return "AVI Movie (*.avi)";
    }
}
