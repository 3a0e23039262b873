package com.api.framework.geometry;

/**
 * A band of whole rows in one plane of a five-dimensional image: one channel, one z-section and
 * one time point, rows y1 to y2 inclusive, every column.
 */
public class Region5D
{
    private final int m_Channel;
    private final int m_ZSection;
    private final int m_Timepoint;
    private final int m_Y1;
    private final int m_Y2;

    /**
     * Creates a region.
     *
     * @param channel   channel index
     * @param zSection  z-section index
     * @param timepoint time point index
     * @param y1        first row
     * @param y2        last row, inclusive
     */
    public Region5D(int channel, int zSection, int timepoint, int y1, int y2)
    {
        m_Channel = channel;
        m_ZSection = zSection;
        m_Timepoint = timepoint;
        m_Y1 = y1;
        m_Y2 = y2;
    }

    /**
     * @return the channel index
     */
    public int getChannel()
    {
        return m_Channel;
    }

    /**
     * @return the z-section index
     */
    public int getZSection()
    {
        return m_ZSection;
    }

    /**
     * @return the time point index
     */
    public int getTimepoint()
    {
        return m_Timepoint;
    }

    /**
     * @return the first row
     */
    public int getY1()
    {
        return m_Y1;
    }

    /**
     * @return the last row, inclusive
     */
    public int getY2()
    {
        return m_Y2;
    }

    /**
     * @return the number of rows, y2 - y1 + 1
     */
    public int getNumRows()
    {
        return m_Y2 - m_Y1 + 1;
    }

    @Override
    public String toString()
    {
        return "C:" + m_Channel + " Z:" + m_ZSection + " T:" + m_Timepoint + " Y:" + m_Y1 + "-" + m_Y2;
    }
}
