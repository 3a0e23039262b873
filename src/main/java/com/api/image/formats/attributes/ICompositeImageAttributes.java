package com.api.image.formats.attributes;

/**
 * Where a source image goes in a composite image.
 */
public interface ICompositeImageAttributes
{
    /**
     * @return name of the source, or null when only the indexes identify it
     */
    String getName();

    /**
     * @return the channel of the composite the source fills
     */
    int getDestinationChannelIndex();

    /**
     * @return the z-section of the composite the source fills
     */
    int getDestinationZSectionIndex();

    /**
     * @return the time point of the composite the source fills
     */
    int getDestinationTimePointIndex();
}
