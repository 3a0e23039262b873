/*
 * Describes one image file format to the rest of the image API: the class that reads it, the names
 * shown to users, its extensions, and flags for what it can do. A format's register method builds
 * one instance with the constructor, sets the flags with the setters, and then hands the instance
 * to the format manager. All flags start false, so a format has only the abilities its setters
 * turn on. hasExtension matches a file name's extension to the format, and toString prints the
 * whole description on one line.
 */
package com.api.image.formats;

import java.util.Locale;

/**
 * Describes an image file format to the image API: the FiveDImage class that reads it, its name,
 * its file name extensions, and what it can do.
 */
public class FileFormat
{
    /**
     * Read by callers, which load this class by name, so it must name a class with a public
     * no-argument constructor.
     */
    private final String m_ClassName;
    private final String m_DisplayName;
    private final String m_DefaultExtension;
    /**
     * Holds the caller's array itself, not a copy, so changing that array later also changes what
     * hasExtension matches.
     */
    private final String[] m_Extensions;
    /**
     * These flags keep Java's default of false until a setter sets them, so a format has no
     * ability that its registration does not turn on.
     */
    private boolean m_DataFormat;
    private boolean m_PictureFormat;
    private boolean m_Readable;
    private boolean m_Writeable;
    private boolean m_Unsigned8BitDataSupported;
    private boolean m_Signed8BitDataSupported;
    private boolean m_Unsigned16BitDataSupported;
    private boolean m_Signed16BitDataSupported;
    private boolean m_FloatDataSupported;

    /**
     * @param className        full name of the FiveDImage class for the format; it needs a public
     *                         constructor without arguments
     * @param displayName      name of the format shown to users, e.g. "TIFF Image File"
     * @param defaultExtension extension given to new files, with its dot
     * @param extensions       every extension of the format, with dots
     */
    public FileFormat(String className, String displayName, String defaultExtension, String[] extensions)
    {
        m_ClassName = className;
        m_DisplayName = displayName;
        m_DefaultExtension = defaultExtension;
        m_Extensions = extensions;
    }

    /**
     * @return full name of the FiveDImage class for the format
     */
    public String getClassName()
    {
        return m_ClassName;
    }

    /**
     * @return name of the format shown to users
     */
    public String getDisplayName()
    {
        return m_DisplayName;
    }

    /**
     * @param extension an extension with its dot, any case
     * @return true when the format uses the extension
     */
    public boolean hasExtension(String extension)
    {
        // The Locale.ROOT case mapping gives the same result whatever the default locale is. For
        // example, ".TIF" and ".tif" then match under any locale. The dot is part of the
        // comparison, so "tif" does not match ".tif". A null extension throws a
        // NullPointerException here.
        String lower = extension.toLowerCase(Locale.ROOT);
        for (String own : m_Extensions)
        {
            if (own.toLowerCase(Locale.ROOT).equals(lower))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @param dataFormat true when files hold quantitative pixel data
     */
    public void setDataFormat(boolean dataFormat)
    {
        m_DataFormat = dataFormat;
    }

    /**
     * @param pictureFormat true when files hold pictures for viewing
     */
    public void setPictureFormat(boolean pictureFormat)
    {
        m_PictureFormat = pictureFormat;
    }

    /**
     * @return true when images can be read from files of the format
     */
    public boolean isReadable()
    {
        return m_Readable;
    }

    /**
     * @param readable true when images can be read from files of the format
     */
    public void setReadable(boolean readable)
    {
        m_Readable = readable;
    }

    /**
     * @param writeable true when images can be written to files of the format
     */
    public void setWriteable(boolean writeable)
    {
        m_Writeable = writeable;
    }

    /**
     * @param supported true when the format holds unsigned 8-bit pixels
     */
    public void setUnsigned8BitDataSupported(boolean supported)
    {
        m_Unsigned8BitDataSupported = supported;
    }

    /**
     * @param supported true when the format holds signed 8-bit pixels
     */
    public void setSigned8BitDataSupported(boolean supported)
    {
        m_Signed8BitDataSupported = supported;
    }

    /**
     * @param supported true when the format holds unsigned 16-bit pixels
     */
    public void setUnsigned16BitDataSupported(boolean supported)
    {
        m_Unsigned16BitDataSupported = supported;
    }

    /**
     * @param supported true when the format holds signed 16-bit pixels
     */
    public void setSigned16BitDataSupported(boolean supported)
    {
        m_Signed16BitDataSupported = supported;
    }

    /**
     * @param supported true when the format holds 32-bit float pixels
     */
    public void setFloatDataSupported(boolean supported)
    {
        m_FloatDataSupported = supported;
    }

    @Override
    public String toString()
    {
        // Prints a token only for a flag that is set. For example, a format that is readable and
        // writeable and holds unsigned 8-bit pixels prints "JPEG Image File .jpg .jpg,.jpeg r w
        // picture u8".
        return m_DisplayName + " " + m_DefaultExtension + " " + String.join(",", m_Extensions) + (m_Readable ? " r" : "") + (m_Writeable ? " w" : "")
            + (m_DataFormat ? " data" : "") + (m_PictureFormat ? " picture" : "") + (m_Unsigned8BitDataSupported ? " u8" : "")
            + (m_Signed8BitDataSupported ? " s8" : "") + (m_Unsigned16BitDataSupported ? " u16" : "")
            + (m_Signed16BitDataSupported ? " s16" : "") + (m_FloatDataSupported ? " f32" : "");
    }
}
