/*
 * Holds the metadata of one image of a stack: its file, GUID, place (well, field, channel,
 * z-section, time point), acquisition values and pixel statistics. The constructor and the three
 * fill methods are package-private, so only code in this package can set these values. Outside
 * code can only read them, except for the path, which has a public setter. Fields not yet filled
 * keep Java's defaults: null for text and 0 for numbers.
 */
package com.api.applications.boxer.data.imagestack;

/**
 * One image of an image stack: a TIFF file beside the stack's .xdce file, and where and how it
 * was taken (well, field, channel, z-section, time point, focus) with its pixel statistics. An
 * Image element of the .xdce file (see ImageStack).
 */
public class Image
{
    private String m_Filename;
    /**
     * Stays null until setPath is called; nothing here derives it from the file name.
     */
    private String m_Path;
    /**
     * This is the key of ImageStack's GUID index; when two images share one GUID, only the one
     * indexed later is found.
     */
    private String m_Guid;
    private String m_WellLabel;
    private int m_FieldIndex;
    /**
     * The channel index, which ImageStack combines with the well, field, time point and z-section
     * to key images by place.
     */
    private int m_WaveIndex;
    private int m_ZIndex;
    private int m_TimeIndex;
    private double m_Timestamp_sec;
    private double m_FocusPosition_cc_um;
    private double m_OffsetFromWellCenterX_um;
    private double m_OffsetFromWellCenterY_um;
    private double m_Minimum;
    private double m_Maximum;
    private double m_Mean;
    private int m_Cell_count;

    /**
     * Creates an image entry; ImageStackConfig fills it from the .xdce file.
     *
     * @param filename the name of the image's TIFF file, without folder
     * @param guid     the image's unique ID
     */
    Image(String filename, String guid)
    {
        // The remaining fields are filled later by setPlace, setAcquisition and setStatistics, and
        // the path by setPath.
        m_Filename = filename;
        m_Guid = guid;
    }

    /**
     * @return the name of the image's file, without folder
     */
    public String getFilename()
    {
        return m_Filename;
    }

    /**
     * @return the full path of the image's file, or null before the stack's folder is known
     */
    public String getPath()
    {
        return m_Path;
    }

    /**
     * @param path the full path of the image's file
     */
    public void setPath(String path)
    {
        m_Path = path;
    }

    /**
     * @return the well the image was taken in, as written in the .xdce file, e.g. "A01"
     */
    public String getWellLabel()
    {
        return m_WellLabel;
    }

    /**
     * @return the field of the well, from 0
     */
    public int getFieldIndex()
    {
        return m_FieldIndex;
    }

    /**
     * @return the channel: the index of the protocol's wavelength, from 0
     */
    public int getWaveIndex()
    {
        return m_WaveIndex;
    }

    /**
     * @return the z-section, from 0
     */
    public int getZIndex()
    {
        return m_ZIndex;
    }

    /**
     * @return the time point, from 0
     */
    public int getTimeIndex()
    {
        return m_TimeIndex;
    }

    /**
     * @return when the image was taken, in seconds since 1970-01-01 UTC by the instrument's clock
     */
    public double getTimestamp_sec()
    {
        return m_Timestamp_sec;
    }

    /**
     * @return the focus (z) position the image was taken at, in client coordinates (um)
     */
    public double getFocusPosition_cc_um()
    {
        return m_FocusPosition_cc_um;
    }

    /**
     * @return the field's x offset from the well centre, in um
     */
    public double getOffsetFromWellCenterX_um()
    {
        return m_OffsetFromWellCenterX_um;
    }

    /**
     * @return the field's y offset from the well centre, in um
     */
    public double getOffsetFromWellCenterY_um()
    {
        return m_OffsetFromWellCenterY_um;
    }

    /**
     * @return the smallest pixel value of the image
     */
    public double getMinimum()
    {
        return m_Minimum;
    }

    /**
     * @return the largest pixel value of the image
     */
    public double getMaximum()
    {
        return m_Maximum;
    }

    /**
     * @return the mean pixel value of the image
     */
    public double getMean()
    {
        return m_Mean;
    }

    /**
     * @return the number of cells counted in the image, 0 when none were counted
     */
    public int getCell_count()
    {
        return m_Cell_count;
    }

    /**
     * @return the image's GUID, by which its file and thumbnail are found
     */
    public String getGuid()
    {
        return m_Guid;
    }

    // ---------------------------------------------------------------- filled by ImageStackConfig

    void setPlace(String wellLabel, int fieldIndex, int waveIndex, int zIndex, int timeIndex)
    {
        // Sets the five values that make up the image's place. ImageStack.refreshMap must run
        // afterwards for lookups by place to see the change.
        m_WellLabel = wellLabel;
        m_FieldIndex = fieldIndex;
        m_WaveIndex = waveIndex;
        m_ZIndex = zIndex;
        m_TimeIndex = timeIndex;
    }

    void setAcquisition(double timestamp_sec, double focusPosition_cc_um, double offsetX_um, double offsetY_um)
    {
        // The timestamp is in seconds and the focus and offsets in micrometres, all stored as
        // given.
        m_Timestamp_sec = timestamp_sec;
        m_FocusPosition_cc_um = focusPosition_cc_um;
        m_OffsetFromWellCenterX_um = offsetX_um;
        m_OffsetFromWellCenterY_um = offsetY_um;
    }

    void setStatistics(double minimum, double maximum, double mean, int cellCount)
    {
        // The statistics are stored as passed in; nothing here computes them from the TIFF file.
        m_Minimum = minimum;
        m_Maximum = maximum;
        m_Mean = mean;
        m_Cell_count = cellCount;
    }
}
