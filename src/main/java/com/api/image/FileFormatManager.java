/*
 * Keeps one ordered list of formats for the whole process. registerFileFormat adds or replaces a
 * format by display name, and findReadableFileFormat walks the list in order to pick a reader for
 * an extension. Both methods lock the manager, so registration and lookup from different threads
 * do not interleave.
 */
package com.api.image;

import com.api.image.formats.FileFormat;

import java.util.Vector;

/**
 * The image file formats known to the program. Each format registers itself at start-up
 * (TiffImage.registerFileFormat() and the like); files are then matched to formats by their
 * extension.
 */
public class FileFormatManager
{
    private static final FileFormatManager s_Instance = new FileFormatManager();

    /**
     * Registration order is lookup order.
     */
    private final Vector<FileFormat> m_FileFormats = new Vector<FileFormat>();

    private FileFormatManager()
    {
    }

    /**
     * @return the one manager
     */
    public static FileFormatManager getSharedInstance()
    {
        return s_Instance;
    }

    /**
     * Adds a format; a format registered before under the same display name is replaced.
     */
    public synchronized void registerFileFormat(FileFormat format)
    {
        // A replacement keeps the old entry's position, so re-registering a format does not change
        // which format wins a lookup.
        for (int i = 0; i < m_FileFormats.size(); i++)
        {
            if (m_FileFormats.get(i).getDisplayName().equals(format.getDisplayName()))
            {
                m_FileFormats.set(i, format);
                return;
            }
        }
        m_FileFormats.add(format);
    }

    /**
     * @param extension a file name extension with its dot, any case
     * @return the first registered readable format with the extension, or null
     */
    public synchronized FileFormat findReadableFileFormat(String extension)
    {
        // The first match wins, and formats that cannot read are skipped. When two readable
        // formats share an extension, the one registered earlier is always returned.
        for (FileFormat format : m_FileFormats)
        {
            if (format.isReadable() && format.hasExtension(extension))
            {
                return format;
            }
        }
        return null;
    }
}
