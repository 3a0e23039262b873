package com.api.framework.file.filters;

import java.io.File;
import java.util.Locale;

/**
 * Lets a file chooser show folders and image-stack files (.xdce).
 */
public class XDCEFileFilter extends SuffixAwareFilter
{
    private static final String SUFFIX = ".xdce";

    /**
     * Creates the filter.
     */
    public XDCEFileFilter()
    {
    }

    @Override
    public boolean accept(File file)
    {
        return file.isDirectory() || file.getName().toLowerCase(Locale.ROOT).endsWith(SUFFIX);
    }

    @Override
    public String getDescription()
    {
        return "Image Stack Files (*" + SUFFIX + ")";
    }
}
