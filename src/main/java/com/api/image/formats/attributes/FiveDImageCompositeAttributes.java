/*
 * Holds, unchanged after construction, where one source image goes in a composite image. The
 * getters only return what the constructor was given.
 */
package com.api.image.formats.attributes;

/**
 * The place of a source image in a composite image: channel, z-section and time point, and an
 * optional name.
 */
public class FiveDImageCompositeAttributes implements ICompositeImageAttributes
{
    /**
     * All fields are final and set once in the constructor, so an instance can be shared without
     * its place changing.
     */
    private final String m_Name;
    private final int m_ChannelIndex;
    private final int m_ZSectionIndex;
    private final int m_TimePointIndex;

    /**
     * @param name           name of the source, or null when only the indexes identify it
     * @param channelIndex   destination channel
     * @param zSectionIndex  destination z-section
     * @param timePointIndex destination time point
     */
    public FiveDImageCompositeAttributes(String name, int channelIndex, int zSectionIndex, int timePointIndex)
    {
        // The indexes are kept as given, with no range check. Negative or too-large values pass
        // through to whoever fills the composite.
        m_Name = name;
        m_ChannelIndex = channelIndex;
        m_ZSectionIndex = zSectionIndex;
        m_TimePointIndex = timePointIndex;
    }

    @Override
    public String getName()
    {
        // May be null, in which case only the three indexes identify the source.
        return m_Name;
    }

    @Override
    public int getDestinationChannelIndex()
    {
        return m_ChannelIndex;
    }

    @Override
    public int getDestinationZSectionIndex()
    {
        return m_ZSectionIndex;
    }

    @Override
    public int getDestinationTimePointIndex()
    {
        return m_TimePointIndex;
    }
}
