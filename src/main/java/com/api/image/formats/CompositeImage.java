/*
 * Builds one image out of several source images, each placed at a channel, z-section and time
 * point given by its attributes. addImage checks the pixel type, fixes the composite's size from
 * the first source, grows the dimension counts, widens the channel's file minimum and maximum, and
 * then records the source. Sources and their attributes are kept in two parallel lists, and pixels
 * are served through the reader registered in the constructor. Changes to the lists and lookups
 * are synchronized on the composite.
 */
package com.api.image.formats;

import com.api.framework.util.Debug;
import com.api.image.FiveDImage;
import com.api.image.analysis.MinMaxMean;
import com.api.image.exception.InvalidFileFormatException;
import com.api.image.formats.attributes.ICompositeImageAttributes;

import java.util.Vector;

/**
 * One FiveDImage made of several image files: each added source image fills one channel,
 * z-section and time point. The composite takes its size from the first source; sources of
 * another size are padded with their minimum or cropped, centred across and from the top down
 * (see CompositeImageReader). Sources are opened again from their files whenever pixels are read.
 */
public class CompositeImage extends FiveDImage
{
    /**
     * Parallel to m_SourceImages: index i of each list describes the same source, so the two must
     * always be added to and removed from together.
     */
    private final Vector<ICompositeImageAttributes> m_SourceAttributes = new Vector<ICompositeImageAttributes>();
    private final Vector<FiveDImage> m_SourceImages = new Vector<FiveDImage>();

    /**
     * Creates an empty composite.
     */
    public CompositeImage()
    {
        // The nanosecond time gives each composite a distinct reference name.
        setReferenceName("CompositeImage:" + System.nanoTime());
        // Reader slot 0 is served by CompositeImageReader, which reads the sources.
        setDataReader(0, new CompositeImageReader(this));
    }

    /**
     * Adds a source image at the place its attributes give; a source added before at that place is
     * replaced. The composite grows its channel, z-section and time point counts to hold it, takes
     * the source's minimum and maximum into the channel's file minimum and maximum, and enables the
     * channel.
     *
     * @param image                 a source image read from a file (its metadata read)
     * @param attributes            where the source goes
     * @param computeImageStatistics true to compute the source's channel 0 statistics from its
     *                              pixels; false to use its file values
     * @param keepImageInMemory     not used: sources are always read again from their files
     * @return the source added, or null when an argument is null
     * @throws InvalidFileFormatException when the source's pixel type differs from the composite's
     */
    public synchronized FiveDImage addImage(FiveDImage image, ICompositeImageAttributes attributes, boolean computeImageStatistics,
        boolean keepImageInMemory) throws InvalidFileFormatException
    {
        if ((image == null) || (attributes == null))
        {
            Debug.warn(this, "addImage() - One or more input parameters is null");
            return null;
        }
        // The first source sets the pixel type; every later source must match it.
        if (m_SourceImages.isEmpty())
        {
            setDestinationDataType(image.getDestinationDataType());
        }
        else if (image.getDestinationDataType() != getDestinationDataType())
        {
            throw new InvalidFileFormatException("Composite Image Files must be the same pixel data types. CompositeImage DataType:"
                + getDataTypeAsString(getDestinationDataType()) + " Requested Image DataType:"
                + getDataTypeAsString(image.getDestinationDataType()));
        }
        _updateImageSize(image);

        int channel = attributes.getDestinationChannelIndex();
        // Counts only grow: adding channel 2 to a one-channel composite makes 3 channels, and
        // channels never given a source still count.
        setNumChannels(Math.max(getNumChannels(), channel + 1));
        setNumZSections(Math.max(getNumZSections(), attributes.getDestinationZSectionIndex() + 1));
        setNumTimePoints(Math.max(getNumTimePoints(), attributes.getDestinationTimePointIndex() + 1));

        // File values of the source's channel 0 are the default, and they are kept if the
        // computation below fails, because it throws before assigning.
        float min = image.getFileChannelMinValue(0);
        float max = image.getFileChannelMaxValue(0);
        if (computeImageStatistics)
        {
            try
            {
                // Only z-section 0 and time point 0 of the source's channel 0 are examined.
                MinMaxMean statistics = new MinMaxMean(1, 1, 1);
                statistics.computeMinMaxMeanValues(image, 0);
                min = statistics.getChannelMin(0);
                max = statistics.getChannelMax(0);
            }
            catch (Exception e)
            {
                Debug.warn(this, "addImage() - statistics not computed", e);
            }
        }
        // The range only widens: a NaN from the source is ignored, and a NaN already stored is
        // replaced; existing range 10..200 plus a source of 5..150 gives 5..200.
        if (!Float.isNaN(min) && (Float.isNaN(getFileChannelMinValue(channel)) || (min < getFileChannelMinValue(channel))))
        {
            setFileChannelMinValue(channel, min);
        }
        if (!Float.isNaN(max) && (Float.isNaN(getFileChannelMaxValue(channel)) || (max > getFileChannelMaxValue(channel))))
        {
            setFileChannelMaxValue(channel, max);
        }
        setChannelEnabled(channel, true);

        // A source already at this place is replaced; with a null name in the attributes, any
        // source at the same channel, z-section and time point matches. Removal from both lists at
        // the same index keeps them aligned, and the new source goes to the end.
        FiveDImage previous = findImage(attributes);
        if (previous != null)
        {
            int index = m_SourceImages.indexOf(previous);
            m_SourceImages.remove(index);
            m_SourceAttributes.remove(index);
        }
        m_SourceImages.add(image);
        m_SourceAttributes.add(attributes);
        return image;
    }

    /**
     * @param attributes the place to look at; a null name matches any source name
     * @return the source image added at the place, or null
     */
    public synchronized FiveDImage findImage(ICompositeImageAttributes attributes)
    {
        // Linear search that returns the first match in insertion order.
        for (int i = 0; i < m_SourceAttributes.size(); i++)
        {
            ICompositeImageAttributes own = m_SourceAttributes.get(i);
            if ((own.getDestinationChannelIndex() == attributes.getDestinationChannelIndex())
                && (own.getDestinationZSectionIndex() == attributes.getDestinationZSectionIndex())
                && (own.getDestinationTimePointIndex() == attributes.getDestinationTimePointIndex())
                && ((attributes.getName() == null) || attributes.getName().equals(own.getName())))
            {
                return m_SourceImages.get(i);
            }
        }
        return null;
    }

    /**
     * A composite without a size yet takes the size of the given image; a sized composite keeps
     * its size.
     */
    protected void _updateImageSize(FiveDImage image)
    {
        // A width or height of 0 or less means not sized yet; after that, later sources never
        // change the size.
        if ((getImageWidth() <= 0) || (getImageHeight() <= 0))
        {
            setImageWidth(image.getImageWidth());
            setImageHeight(image.getImageHeight());
        }
    }
}
