package com.api.framework.file.filters;

import javax.swing.filechooser.FileFilter;

/**
 * A file-chooser filter that picks files by their suffix, as the image file choosers take them.
 */
public abstract class SuffixAwareFilter extends FileFilter
{
}
