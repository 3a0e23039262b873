/*
 * Holds one loaded image stack: its .xdce file, acquisition protocol, creation date, Images
 * element and named performance events, and answers lookups over its images. refreshMap builds two
 * indexes from the Images element: one by GUID, and one by a place key of well, field, time point,
 * z-section and channel. Every find method reads those indexes or the protocol's channel list. The
 * indexes are a snapshot, so after images are added to the Images element, refreshMap must run
 * again or the new images stay invisible to lookups.
 */
package com.api.applications.boxer.data.imagestack;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.icsconnector.data.WellInfo;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An image stack: the images of one scan and the protocol they were taken with, read from an
 * image-stack file (.xdce) by ImageStackConfig. The images are TIFF files beside the .xdce file.
 * <p>
 * The .xdce file is XML in ISO-8859-1, written so that ImageStackXMLUtils can edit it in place:
 * images are appended before the closing Images tag and the PerformanceEvents element, last in
 * the file, is replaced as a whole. Its elements and attributes (lengths in um, times as
 * ISO-8601 instants unless said otherwise; a missing number reads as 0, a missing count as 1):
 * <pre>
 * &lt;ImageStack creationDate="2025-01-31T09:15:00Z"&gt;          the file's date when missing
 *   &lt;AcquisitionProtocol name="Nuclei 10X"&gt;
 *     &lt;ObjectiveLens id="12111"/&gt;                    lens ID of the lens table (dvlenses.tab)
 *     &lt;Plate name="Costar 96" rows="8" columns="12" wellOriginX="14380" wellOriginY="11240"
 *            wellSpacingX="9000" wellSpacingY="9000" bottomThickness="1000" opticalBottomThickness="1000"/&gt;
 *                                                  or a SlideHolder element; both as in .xplt files
 *     &lt;Camera binning="1" columns="512" rows="512"/&gt;   sensor columns and rows used, unbinned
 *     &lt;Channels&gt;                                      channel index = order, from 0
 *       &lt;Channel name="DAPI" label="Nuclei" excitation="DAPI" emission="DAPI" excitationWavelength="390"
 *                emissionWavelength="455" exposure="0.1" imageMode="3D" zSections="3"/&gt;
 *     &lt;/Channels&gt;                 wavelengths in nm (the emission one colours the channel), exposure in s
 *     &lt;Fields&gt;
 *       &lt;Field index="0" offsetX="-300" offsetY="0"/&gt;  offset of the field from the well centre
 *     &lt;/Fields&gt;
 *     &lt;TimeSchedule enabled="false" timePoints="1"/&gt;
 *     &lt;ZDimension slices="5" start="0" step="0.5" linked="true"/&gt;  the Z stack of the 3-D channels,
 *                               step in um; when missing, as many slices as the deepest channel
 *   &lt;/AcquisitionProtocol&gt;
 *   &lt;Images path="/data/run1"&gt;                      folder the images were written to
 *     &lt;Image filename="A01_f0_c0_z0_t0.tif" guid="6f1c..." well="A01" field="0" channel="0" z="0"
 *            time="0" timestamp="1738314901.250" focus="2150.5" min="98" max="3021" mean="411.2" cells="0"/&gt;
 *   &lt;/Images&gt;                                        timestamp in s since 1970 UTC, focus in um
 *   &lt;PerformanceEvents&gt;
 *     &lt;PerformanceEvent name="PLATE_SCAN_STARTED" time="2025-01-31T09:15:00.120Z"/&gt;
 *   &lt;/PerformanceEvents&gt;
 * &lt;/ImageStack&gt;
 * </pre>
 * Wells are written as row letters and a two-digit column ("A01"), which is both the well's ID
 * and its label. When the Images path is not the .xdce file's folder (the stack was moved), the
 * images are looked for beside the .xdce file. ImageStackConfig reads the file (loadFile) and
 * writes it as a scan takes its images (createFile, appendImage, finishFile).
 */
public class ImageStack
{
    /**
     * How the channels' z-section counts agree: all the same; single-plane channels beside
     * channels that share one count; or differing counts.
     */
    public enum ChannelConsistency
    {
        /**
         * hasConsistentChannels returns one of these; for example, counts 3, 3 are CONSISTENT, 1,
         * 3, 3 are MIXED_CONSISTENT and 3, 5 are INCONSISTENT.
         */
        CONSISTENT, MIXED_CONSISTENT, INCONSISTENT
    }

    /**
     * The place of an image: well ID, field, time point, z-section and channel.
     */
    public static class WFTZCKey
    {
        /** Well ID, e.g. "A01"; null when the stack has no image. */
        public String wellId;
        /** Field index; -1 when the stack has no image. */
        public int fieldIndex = -1;
        /** Time point index; -1 when the stack has no image. */
        public int timeIndex = -1;
        /** Z-section index; -1 when the stack has no image. */
        public int zIndex = -1;
        /** Channel index; -1 when the stack has no image. */
        public int channelIndex = -1;
    }

    /**
     * When the stack was created.
     */
    public static class Creation
    {
        /**
         * Set once, and the getter returns this same Date object without copying it.
         */
        private final Date m_CreationDate;

        Creation(Date creationDate)
        {
            m_CreationDate = creationDate;
        }

        /**
         * @return when the stack was created (the start of its scan)
         */
        public Date getCreationDate()
        {
            return m_CreationDate;
        }
    }

    private final File m_File;
    private final AcquisitionProtocol m_Protocol;
    private final Creation m_Creation;
    private final Images m_Images;
    /**
     * Wrapped read-only in the constructor; the wrapper still shows later changes made through the
     * caller's original map.
     */
    private final Map<String, PerformanceEvent> m_PerformanceEvents;
    private final Map<String, Image> m_ImagesByGuid = new HashMap<String, Image>();
    /**
     * Keyed by _placeKey, so well spellings that normalize alike share one entry.
     */
    private final Map<String, Image> m_ImagesByPlace = new HashMap<String, Image>();

    /**
     * Creates a stack read by ImageStackConfig and indexes its images by GUID and by place; of two
     * images at one place the later one counts.
     */
    ImageStack(File file, AcquisitionProtocol protocol, Date creationDate, Images images, Map<String, PerformanceEvent> performanceEvents)
    {
        m_File = file;
        m_Protocol = protocol;
        m_Creation = new Creation(creationDate);
        m_Images = images;
        m_PerformanceEvents = Collections.unmodifiableMap(performanceEvents);
        // Builds the indexes at once, so lookups work right after the stack is loaded.
        refreshMap();
    }

    /**
     * Indexes the stack's images again, by GUID and by place, after images were added.
     */
    public void refreshMap()
    {
        // Clearing first drops the entries of images no longer in the Images element.
        m_ImagesByGuid.clear();
        m_ImagesByPlace.clear();
        for (Image image : m_Images.getImageSet())
        {
            m_ImagesByGuid.put(image.getGuid(), image);
            // put replaces an earlier entry, so for duplicates the image later in the list wins in
            // both indexes. The wave index serves as the channel part of the key.
            m_ImagesByPlace.put(_placeKey(image.getWaveIndex(), image.getFieldIndex(), image.getTimeIndex(), image.getZIndex(), image.getWellLabel()), image);
        }
    }

    /**
     * @param channelIndex a channel's index, from 0
     * @return the emission wavelength of the channel in nm, 0 when the stack does not give it
     */
    public int findEmissionFilterByWavelengthIndex(int channelIndex)
    {
        List<Wavelength> channels = m_Protocol.getWavelengths();
        // An index outside the channel list gives 0 instead of an exception, and the wavelength is
        // truncated to int, e.g. 455.7 becomes 455.
        return (channelIndex >= 0 && channelIndex < channels.size()) ? (int) channels.get(channelIndex).getEmFilterWavelength_nm() : 0;
    }

    /**
     * @param wellLabel a well's label, a row letter and a two-digit column ("A01")
     * @return the well's ID, which is its label in the form "A01"
     */
    public static String makeIdFromLabel(String wellLabel)
    {
        // Delegates to WellInfo.wellIdToWellLabel, the same normalization the place keys use, so
        // the result matches keys built from any accepted spelling.
        return WellInfo.wellIdToWellLabel(wellLabel);
    }

    /**
     * @return the width in pixels of the stack's images: the protocol camera's columns over its
     *         binning
     */
    public int findRegularImageWidth()
    {
        // A binning below 1 counts as 1, which also rules out division by zero; e.g. 512 columns
        // at binning 2 give 256, and at binning 0 give 512.
        return getProtocol().getCamera().getAdjustedCols() / Math.max(1, getProtocol().getCamera().getBinning());
    }

    /**
     * @return the height in pixels of the stack's images: the protocol camera's rows over its
     *         binning
     */
    public int findRegularImageHeight()
    {
        // Same rule as the width, e.g. 512 rows at binning 4 give 128.
        return getProtocol().getCamera().getAdjustedRows() / Math.max(1, getProtocol().getCamera().getBinning());
    }

    /**
     * @return the .xdce file the stack was read from
     */
    public File getFile()
    {
        return m_File;
    }

    /**
     * @return the protocol the images were taken with
     */
    public AcquisitionProtocol getProtocol()
    {
        return m_Protocol;
    }

    /**
     * @return when the stack was created
     */
    public Creation getCreation()
    {
        return m_Creation;
    }

    /**
     * @return the Images element: the images' folder and the images
     */
    public Images getImagesElement()
    {
        return m_Images;
    }

    /**
     * @return the recorded moments of the scan by name, e.g. PLATE_SCAN_STARTED; empty when none
     */
    public Map<String, PerformanceEvent> getPerformanceEvents()
    {
        return m_PerformanceEvents;
    }

    /**
     * @return the image with the GUID, or null
     */
    public Image findImageByGuid(String guid)
    {
        return m_ImagesByGuid.get(guid);
    }

    /**
     * @param channelIndex channel, from 0
     * @param fieldIndex   field, from 0
     * @param timeIndex    time point, from 0
     * @param zIndex       z-section, from 0
     * @param wellLabel    the well, e.g. "A01" (also "A1")
     * @return the GUID of the image at the place, or null when the stack has none there
     */
    public String findGuidByFTZC(int channelIndex, int fieldIndex, int timeIndex, int zIndex, String wellLabel)
    {
        // Builds the key exactly as refreshMap did, so the well is normalized the same way on both
        // sides. An image added since the last refreshMap is not found.
        Image image = m_ImagesByPlace.get(_placeKey(channelIndex, fieldIndex, timeIndex, zIndex, wellLabel));
        return (image != null) ? image.getGuid() : null;
    }

    /**
     * The GUID of the channel's middle z-section image at the place: the z-section (n - 1) / 2 of
     * the channel's n z-sections (see findLargestMidZOfAllWavelengths). When the stack has no image
     * there, the image of the given z-section is taken instead.
     *
     * @return the GUID, or null when the stack has neither image
     */
    public String findGuidByFTMidZC(int channelIndex, int fieldIndex, int timeIndex, int zIndex, String wellLabel)
    {
        List<Wavelength> channels = m_Protocol.getWavelengths();
        // An out-of-range channel skips the middle-section lookup and goes straight to the given
        // z-section.
        if ((channelIndex >= 0) && (channelIndex < channels.size()))
        {
            // The channel's own middle section is used, not the largest over all channels; e.g. 5
            // sections give z 2 and 4 give z 1. The zIndex argument is ignored whenever this image
            // exists.
            String guid = findGuidByFTZC(channelIndex, fieldIndex, timeIndex, _midZ(channels.get(channelIndex)), wellLabel);
            if (guid != null)
            {
                return guid;
            }
        }
        // Also reached when no image exists at the middle section.
        return findGuidByFTZC(channelIndex, fieldIndex, timeIndex, zIndex, wellLabel);
    }

    /**
     * @return how the z-section counts of the protocol's channels agree; CONSISTENT when there
     *         are no channels
     */
    public ChannelConsistency hasConsistentChannels()
    {
        // A value of -1 marks a count as not yet seen; the first channel's count becomes the
        // reference for allSame.
        int firstCount = -1;
        int stackCount = -1;
        boolean allSame = true;
        for (Wavelength channel : m_Protocol.getWavelengths())
        {
            int count = channel.getNumZ_steps(true);
            if (firstCount < 0)
            {
                firstCount = count;
            }
            allSame &= (count == firstCount);
            // Single-section channels (count 1 or less) only affect allSame, while counts above 1
            // must all agree; the first disagreement returns at once.
            if (count > 1)
            {
                // channels of several z-sections must share one count
                if ((stackCount >= 0) && (stackCount != count))
                {
                    return ChannelConsistency.INCONSISTENT;
                }
                stackCount = count;
            }
        }
        // Reached only when all counts above 1 agree, so a false allSame means single-section
        // channels sit beside one shared stack count.
        return allSame ? ChannelConsistency.CONSISTENT : ChannelConsistency.MIXED_CONSISTENT;
    }

    /**
     * @return the largest middle z-section index, (n - 1) / 2 for a channel of n z-sections, over
     *         the protocol's channels; 0 when there are none
     */
    public int findLargestMidZOfAllWavelengths()
    {
        // Starting at 0 keeps the result at 0 when there are no channels; e.g. channels of 1, 5
        // and 4 sections give 0, 2 and 1, so the result is 2.
        int largest = 0;
        for (Wavelength channel : m_Protocol.getWavelengths())
        {
            largest = Math.max(largest, _midZ(channel));
        }
        return largest;
    }

    /**
     * @return the place of the stack's first image (the first of the file, i.e. the first taken);
     *         a key with a null well and indexes of -1 when the stack has no image
     */
    public WFTZCKey findFirstImage()
    {
        WFTZCKey key = new WFTZCKey();
        List<Image> images = m_Images.getImageSet();
        if (!images.isEmpty())
        {
            // The first entry of the Images list is taken as it stands, with no sorting by time or
            // place.
            Image first = images.get(0);
            // The well is normalized the same way as the place keys, so the key's values can be
            // passed straight back to findGuidByFTZC.
            key.wellId = WellInfo.wellIdToWellLabel(first.getWellLabel());
            key.fieldIndex = first.getFieldIndex();
            key.timeIndex = first.getTimeIndex();
            key.zIndex = first.getZIndex();
            key.channelIndex = first.getWaveIndex();
        }
        return key;
    }

    private static int _midZ(Wavelength channel)
    {
        // Integer division truncates toward zero: 5 sections give 2, 4 give 1, 1 gives 0, and 0
        // sections give (-1)/2 = 0. Math.max keeps the result of a negative count at 0.
        return Math.max(0, (channel.getNumZ_steps(true) - 1) / 2);
    }

    /**
     * @return the key of a place; wells in any accepted spelling ("A1", "a01") give one key
     */
    private static String _placeKey(int channelIndex, int fieldIndex, int timeIndex, int zIndex, String wellLabel)
    {
        // The well is normalized before joining, and the parts are separated by "|" in the order
        // well, field, time point, z-section, channel. For example, well "A01", field 0, time 0, z
        // 2 and channel 1 give "A01|0|0|2|1", so the channel must be passed last even though it is
        // the method's first parameter.
        return WellInfo.wellIdToWellLabel(wellLabel) + "|" + fieldIndex + "|" + timeIndex + "|" + zIndex + "|" + channelIndex;
    }
}
