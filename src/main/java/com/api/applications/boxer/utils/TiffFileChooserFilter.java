package com.api.applications.boxer.utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Lets a file chooser show folders and TIFF images. Only the lowercase ".tif" suffix counts, as
 * the image is saved as TIFF only when its path ends so; any other name gets ".tif" added.
 */
public class TiffFileChooserFilter extends FileFilter
{
    private static final String SUFFIX = ".tif";

    /**
     * Creates the filter.
     */
    public TiffFileChooserFilter()
    {
    }

    @Override
    public boolean accept(File file)
    {
        return file.isDirectory() || file.getName().endsWith(SUFFIX);
    }

    @Override
    public String getDescription()
    {
        return "16-bit TIFF Images (*" + SUFFIX + ")";
    }
}
