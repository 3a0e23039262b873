package com.api.ui.dialogs.impl;

import com.api.framework.file.filters.SuffixAwareFilter;
import com.api.ui.dialogs.FileChooser;

import java.awt.Component;
import java.io.File;
import java.util.Arrays;

import javax.swing.JFileChooser;

/**
 * Chooses image files to open. The chooser keeps the folder last looked in between calls.
 */
public class ImageFileChooserImpl
{
    private final FileChooser m_Chooser = new FileChooser();
    private int m_MaxFiles = 1;

    /**
     * @param owner the window the chooser belongs to
     */
    public ImageFileChooserImpl(Component owner)
    {
        m_Chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    }

    /**
     * Shows a modal open dialog offering the given filters, the first one selected.
     *
     * @param parent   the component the dialog is centred on
     * @param title    the dialog's title
     * @param maxFiles how many files may be chosen; more than 1 allows choosing several
     * @param filters  the filters offered
     * @return JFileChooser.APPROVE_OPTION when a file was chosen
     */
    public int showLoadDialog(Component parent, String title, int maxFiles, SuffixAwareFilter[] filters)
    {
        m_Chooser.setDialogTitle(title);
        m_MaxFiles = maxFiles;
        m_Chooser.setMultiSelectionEnabled(maxFiles > 1);
        m_Chooser.resetChoosableFileFilters();
        for (SuffixAwareFilter filter : filters)
        {
            m_Chooser.addChoosableFileFilter(filter);
        }
        if (filters.length > 0)
        {
            m_Chooser.setFileFilter(filters[0]);
        }
        return m_Chooser.showOpenDialog(parent);
    }

    /**
     * @return the file chosen last
     */
    public File getSelectedFile()
    {
        return m_Chooser.getSelectedFile();
    }

    /**
     * @return the files chosen last; of more than maxFiles, the first maxFiles
     */
    public File[] getSelectedFiles()
    {
        File[] files = m_Chooser.isMultiSelectionEnabled() ? m_Chooser.getSelectedFiles() : new File[] {m_Chooser.getSelectedFile()};
        return Arrays.copyOf(files, Math.min(files.length, m_MaxFiles));
    }
}
