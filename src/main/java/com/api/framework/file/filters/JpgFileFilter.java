package com.api.framework.file.filters;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * Lets a file chooser show folders and JPEG images (.jpg, .jpeg).
 */
public class JpgFileFilter extends FileFilter
{
    /**
     * Creates the filter.
     */
    public JpgFileFilter()
    {
    }

    @Override
    public boolean accept(File file)
    {
        String name = file.getName().toLowerCase(Locale.ROOT);
        return file.isDirectory() || name.endsWith(".jpg") || name.endsWith(".jpeg");
    }

    @Override
    public String getDescription()
    {
        return "JPEG Images (*.jpg)";
    }
}
