package com.api.framework.file;

import com.api.framework.util.Debug;

import java.io.File;

/**
 * Helpers for file names and folders.
 */
public class FileUtility
{
    private FileUtility()
    {
    }

    /**
     * @param filename a file name or path, e.g. "A01_f0.tif"
     * @return the name without its last suffix, e.g. "A01_f0"; unchanged when it has none
     */
    public static String getFilenameNoSuffix(String filename)
    {
        int dot = filename.lastIndexOf('.');
        int separator = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        return (dot > separator + 1) ? filename.substring(0, dot) : filename;
    }

    /**
     * Deletes a folder with everything in it; a file is deleted as well. What cannot be deleted
     * is logged.
     *
     * @return true when nothing of it is left
     */
    public static boolean deleteFolderAndContents(File folder)
    {
        File[] children = folder.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                deleteFolderAndContents(child);
            }
        }
        if (folder.exists() && !folder.delete())
        {
            Debug.warn("FileUtility.deleteFolderAndContents() - cannot delete " + folder);
        }
        return !folder.exists();
    }
}
