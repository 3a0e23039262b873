package com.api.image;

import com.api.image.exception.UnsupportedFileFormatException;
import com.api.image.formats.FileFormat;

/**
 * Helpers for opening image files.
 */
public class ImageUtil
{
    private ImageUtil()
    {
    }

    /**
     * @param path path of an image file
     * @return the registered readable format of the file, by its extension; null when none fits
     */
    public static FileFormat determineImageFileFormat(String path)
    {
        int dot = (path != null) ? path.lastIndexOf('.') : -1;
        if ((dot < 0) || (dot < path.lastIndexOf('/')) || (dot < path.lastIndexOf('\\')))
        {
            return null;
        }
        return FileFormatManager.getSharedInstance().findReadableFileFormat(path.substring(dot));
    }

    /**
     * @param format a file format
     * @return a new, empty image of the format's class; call initializeDecoder and readMetaData
     *         on it to read a file
     * @throws UnsupportedFileFormatException when the class cannot be made
     */
    public static FiveDImage createImage(FileFormat format) throws UnsupportedFileFormatException
    {
        try
        {
            return (FiveDImage) Class.forName(format.getClassName()).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            throw new UnsupportedFileFormatException("Cannot create an image of " + format.getClassName() + ": " + e);
        }
    }
}
