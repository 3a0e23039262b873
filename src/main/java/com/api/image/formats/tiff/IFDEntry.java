/*
 * Wraps one javax.imageio TIFFField and passes every query straight to it: tag number, tag name,
 * value count and values by index.
 */
package com.api.image.formats.tiff;

import javax.imageio.plugins.tiff.TIFFField;

/**
 * One entry (tag) of a TIFF image file directory, as read by javax.imageio.
 */
public class IFDEntry
{
    /**
     * Never replaced; every method reads from it.
     */
    private final TIFFField m_Field;

    /**
     * @param field the field read from the file
     */
    public IFDEntry(TIFFField field)
    {
        m_Field = field;
    }

    /**
     * @return the tag number, e.g. 282 for XResolution
     */
    public int getTag()
    {
        return m_Field.getTagNumber();
    }

    /**
     * @return the entry's value at the index as a double (any numeric type)
     */
    public double getAsDouble(int index)
    {
        // Index runs from 0 to getCount() minus one.
        return m_Field.getAsDouble(index);
    }

    /**
     * @return the number of values of the entry
     */
    public int getCount()
    {
        return m_Field.getCount();
    }

    /**
     * @return the tag's name, e.g. "ImageWidth"; "UnknownTag" for tags javax.imageio does not know
     */
    public String getTagName()
    {
        return m_Field.getTag().getName();
    }

    /**
     * @return the entry's value at the index as text; a rational as "numerator/denominator"
     */
    public String getValueAsString(int index)
    {
        // Same index range as getAsDouble.
        return m_Field.getValueAsString(index);
    }
}
