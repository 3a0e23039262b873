/*
 * Wraps one image-stack entry for scripting. Index, offset, focus and statistic getters read
 * straight from the wrapped Image. Well, field, channel and time point are resolved against the
 * parent stack's acquisition protocol. The pixel and image loaders build a file path from getPath
 * and getFilename, load that file through ImageUtil and copy one plane of samples into an array
 * indexed [x][y]. The well is resolved once, in the constructor. The field, channel and time point
 * lookups are repeated on every call and return null when a needed part of the protocol is absent.
 */
package com.api.scripting.impl_p;

import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.protocoldesign.FieldOffsets;
import com.api.applications.boxer.data.protocoldesign.OffsetPoint;
import com.api.applications.boxer.data.protocoldesign.PlateMap;
import com.api.applications.boxer.data.protocoldesign.TimePoint;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.utils.ImageProcessingUtil;
import com.api.framework.geometry.Region5D;
import com.api.framework.util.Debug;
import com.api.framework.util.InterfaceByteArrayIO;
import com.api.image.FiveDImage;
import com.api.image.ImageUtil;
import com.api.image.processing.dataprocessors.ScalingProcessingAttributes;
import com.api.scripting.IJyChannel;
import com.api.scripting.IJyDevice;
import com.api.scripting.IJyFFCInfo;
import com.api.scripting.IJyField;
import com.api.scripting.IJyImageStackImage;
import com.api.scripting.IJyTimePoint;
import com.api.scripting.IJyWell;
import com.api.scripting.impl.JyFieldFinderResults;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents an image from an image stack. This abstracts the file system
 * details of image storage and simplifies data access. This allows access to
 * the currently available image metadata along with file path to load the data
 * 
 */
public class JyImageStackImage implements IJyImageStackImage
{

    /**
     * Internal reference to the image
     */
    private final Image m_Image;
    
    /**
     * Well containing the image
     */
    private final IJyWell m_Well;

    /**
     * Reference to the parent image stack
     */
    private ImageStack m_ImageStack;

    /**
     * Image Constructor
     * 
     * @param image image stack scan image
     * @param imageStack parent image stack
     */
    public JyImageStackImage(ImageStack imageStack, Image image)
    {
    	// Both fields are assigned before the well lookup because that lookup reads the image's
    	// well label and the stack's protocol.
    	m_Image = image;
    	m_ImageStack = imageStack;
    	
    	// A whole JySettings is built only to reach the device's well map. Its constructor also
    	// walks the plate map's field offsets and time schedule, so the protocol must carry them.
    	// A null protocol leaves the settings' device unset.
    	IJyDevice device = new JySettings(m_ImageStack.getProtocol()).getDevice();
    	// The well label is turned into a map key by ImageStack.makeIdFromLabel. If no well has
    	// that key, m_Well stays null, and getWell then returns null.
    	m_Well = device.getWellMap().get(ImageStack.makeIdFromLabel(m_Image.getWellLabel()));
    }
    
    /**
     * Takes a device the caller already holds, so no JySettings has to be built from the protocol
     * for each image.
     */
    public JyImageStackImage(IJyDevice device, ImageStack imageStack, Image image)
    {
    	m_Image = image;
    	m_ImageStack = imageStack;
    	
    	m_Well = device.getWellMap().get(ImageStack.makeIdFromLabel(m_Image.getWellLabel()));
    }

    @Override
    public float[][] getRawData()
    {
        // getPath yields the directory holding the image, so joining it with the filename gives
        // the file to load.
        String fullFilename = getPath() + File.separator + getFilename();
        FiveDImage img = ImageUtil.loadImageFromFile(fullFilename, "DAPI | DAPI");
        img.getActiveDestinationDataType();
        int dataTypeSize = img.getActiveDestinationDataTypeByteSize();
        InterfaceByteArrayIO byteArrayHelper = img.getByteArrayIOObject();
        int imageWidth = img.getActiveDestinationNumDataColumns();
        int imageHeight = img.getActiveDestinationNumDataRows();
        int imageSize = imageWidth * imageHeight;
        int zSlice = img.getActiveDestinationNumDataRows() - 1;
        // Buffer holds one plane: for example 512 x 512 pixels at 2 bytes each needs 524288 bytes.
        byte[] imageBytes = new byte[imageSize * dataTypeSize];
        
        img.getDataAtDomain(new Region5D(0, 0, 0, 0, zSlice), imageBytes);
        int bytePos = 0;
        // Arrays are indexed [x][y], so pixels[x] is one column, while the loop walks the bytes
        // row by row.
        float[][] pixels = new float[imageWidth][imageHeight];
        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {
                // Each sample is read as an unsigned 16-bit value at bytePos, which advances by
                // the sample size. With 2-byte samples and width 512, pixel (3,1) starts at byte
                // (1*512+3)*2 = 1030. A float holds every value in 0..65535 exactly.
                pixels[x][y] = byteArrayHelper.readUShort(bytePos, imageBytes);
                bytePos += dataTypeSize;
            }
        }
        
        return pixels;
    }

    /**
     * Same load-and-copy as getRawData, but into int, which is the form convolve passes to
     * ImageUtil.
     */
    @Override
    public int[][] getRawDataInt()
    {
        String fullFilename = getPath() + File.separator + getFilename();
        FiveDImage img = ImageUtil.loadImageFromFile(fullFilename, "DAPI | DAPI");
        img.getActiveDestinationDataType();
        int dataTypeSize = img.getActiveDestinationDataTypeByteSize();
        InterfaceByteArrayIO byteArrayHelper = img.getByteArrayIOObject();
        int imageWidth = img.getActiveDestinationNumDataColumns();
        int imageHeight = img.getActiveDestinationNumDataRows();
        int imageSize = imageWidth * imageHeight;
        int zSlice = img.getActiveDestinationNumDataRows() - 1;
        byte[] imageBytes = new byte[imageSize * dataTypeSize];
        
        img.getDataAtDomain(new Region5D(0, 0, 0, 0, zSlice), imageBytes);
        int bytePos = 0;
        int[][] pixels = new int[imageWidth][imageHeight];
        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {
                pixels[x][y] = byteArrayHelper.readUShort(bytePos, imageBytes);
                bytePos += dataTypeSize;
            }
        }
        
        return pixels;
    }
    
    /**
     * Same load-and-copy as getRawData, narrowed to Java's signed 16-bit short.
     */
    @Override
    public short[][] getRawDataShort()
    {
        String fullFilename = getPath() + File.separator + getFilename();
        FiveDImage img = ImageUtil.loadImageFromFile(fullFilename, "DAPI | DAPI");
        img.getActiveDestinationDataType();
        int dataTypeSize = img.getActiveDestinationDataTypeByteSize();
        InterfaceByteArrayIO byteArrayHelper = img.getByteArrayIOObject();
        int imageWidth = img.getActiveDestinationNumDataColumns();
        int imageHeight = img.getActiveDestinationNumDataRows();
        int imageSize = imageWidth * imageHeight;
        int zSlice = img.getActiveDestinationNumDataRows() - 1;
        byte[] imageBytes = new byte[imageSize * dataTypeSize];
        
        img.getDataAtDomain(new Region5D(0, 0, 0, 0, zSlice), imageBytes);
        int bytePos = 0;
        short[][] pixels = new short[imageWidth][imageHeight];
        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {
                int pixelValue16 = byteArrayHelper.readUShort(bytePos, imageBytes);
                // The cast keeps the low 16 bits, so values above 32767 wrap negative: 40000
                // becomes 40000 - 65536 = -25536. Callers recover the unsigned value with value &
                // 0xffff.
                pixels[x][y] = (short)(0xffff & pixelValue16);
                bytePos += dataTypeSize;
            }
        }
        
        return pixels;
    }

    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#convolve(float, float, int, int[][])
     */
    @Override
    public Map<Point, Float> convolve(float globalMax, float threshold, int searchRadius, final int[][] mask)
    {
    	// Reloads the file through getRawDataInt on every call; no pixel data is kept between
    	// calls.
    	return ImageUtil.convolve(globalMax, threshold, searchRadius, getRawDataInt(), mask);
    }

    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#findSubfieldsByContouring(double, double, double, int, int, int)
     */
    @Override
    public JyFieldFinderResults findSubfieldsByContouring(
    		final double cellDiameter, final double cellDiameterScale,
            final double focusPosition, final int fieldsPerWellCells,
            final int channelCellCount, final int minMaskifier)
    {
    	// Passes this image itself, so ImageUtil can call back into its accessors and pixel
    	// loaders.
    	return ImageUtil.findSubfieldsByCellCountingContouring(this, cellDiameter, cellDiameterScale,
    			focusPosition, fieldsPerWellCells, channelCellCount, minMaskifier);
    }

    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#getPath()
     */
    @Override
    public String getPath()
    {
    	// m_Image.getPath holds the full file path. This method returns only its parent directory,
    	// or null when the stored path is null.
    	String path = m_Image.getPath();
    	if(path != null)
    	{
    		File file = new File(m_Image.getPath());
    		if(file != null)
    		{
    			// A path with no directory part makes getParent return null, so the loaders would
    			// then build a path that starts with the text "null".
    			path = file.getParent();
    		}
    	}
        return path;
    }
    
    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#getFilename()
     */
    @Override
    public String getFilename()
    {
        return m_Image.getFilename();
    }

    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#getColumns()
     */
    @Override
    public int getColumns() {
        // Size comes from the stack's regular image width, not from this image's file, so it
        // reflects the stack-wide value.
        return m_ImageStack.findRegularImageWidth();
    }

    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#getRows()
     */
    @Override
    public int getRows() {
        return m_ImageStack.findRegularImageHeight();
    }

    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#getPositionX()
     */
    @Override
    public double getPositionX() {
        // Absolute X is the well center plus the image's offset from it.
        return getWell().getCenterPositionX() + getXOffsetFromWellCenter();
    }

    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#getPositionY()
     */
    @Override
    public double getPositionY() {
        // Y subtracts the offset: a well center of 1000 um and an offset of 50 um give 950 um.
        return getWell().getCenterPositionY() - getYOffsetFromWellCenter();
    }

    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#getPositionZ()
     */
    @Override
    public double getPositionZ() {
        // Z is the focus position; no well-relative term is added.
        return getFocusPosition();
    }

    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#getWell()
     */
    @Override
    public IJyWell getWell() {
        return m_Well;
    }

    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#getField()
     */
    @Override
    public IJyField getField() {
        // Stays null unless the protocol, plate map, acquisition mode and field offsets are all
        // present and some offset point carries this image's field index.
        IJyField targetField = null;
    	
    	if(m_ImageStack != null &&
           m_ImageStack.getProtocol() != null)
        {
            PlateMap pMap = m_ImageStack.getProtocol().getPlateMap();
            if(pMap != null &&
               pMap.getAcquisitionMode() != null)
            {
                FieldOffsets fieldOffsets = pMap.getAcquisitionMode().getFieldOffsets();
                if(fieldOffsets != null)
                {
                    int fieldIndex = m_Image.getFieldIndex();
                    
                    // Look for the field with the image's field index; the last match wins
                    Set<OffsetPoint> offsetPoints = fieldOffsets.getOffset_point();
                    if(offsetPoints != null)
                    {
                        for(OffsetPoint op : offsetPoints)
                        {
                            if(op != null &&
                               op.getIndex() == fieldIndex)
                            {
                                // A new JyField is built from the matching offset point's X and Y
                                // on each call.
                                targetField = new JyField(op.getX(), op.getY());
                            }
                        }
                    }
                }
            }
        }

    	return targetField;
    }

    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#getChannelIndex()
     */
    @Override
    public int getChannelIndex() {
        // The wave index doubles as the index into the protocol's wavelength list used by
        // getChannel.
        return m_Image.getWaveIndex();
    }
    
    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#getZSliceIndex()
     */
    @Override
    public int getZSliceIndex()
    {
        return m_Image.getZIndex();
    }
    
    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#getFieldIndex()
     */
    @Override
    public int getFieldIndex()
    {
        return m_Image.getFieldIndex();
    }
    
    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#getTimePointIndex()
     */
    @Override
    public int getTimePointIndex()
    {
        return m_Image.getTimeIndex();
    }
    
    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#getXOffsetFromWellCenter()
     */
    @Override
    public double getXOffsetFromWellCenter()
    {
        return m_Image.getOffsetFromWellCenterX_um();
    }
    
    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#getYOffsetFromWellCenter()
     */
    @Override
    public double getYOffsetFromWellCenter()
    {
        return m_Image.getOffsetFromWellCenterY_um();
    }
    
    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#getFocusPosition()
     */
    @Override
    public double getFocusPosition()
    {
        return m_Image.getFocusPosition_cc_um();
    }
    
    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#getChannel()
     */
    @Override
    public IJyChannel getChannel() {
       
        IJyChannel targetChannel = null;
        List<Wavelength> wavelengths = null;
        
        // A null image, stack or protocol, or a null wavelength list, all give a null channel
        // rather than an exception.
        if (m_Image != null && m_ImageStack != null  && m_ImageStack.getProtocol() != null) {
            wavelengths = m_ImageStack.getProtocol().getWavelengths();
            if (wavelengths == null) {
                return targetChannel;
            }
        } else {
            return targetChannel;
        }
        
        int index = m_Image.getWaveIndex();
        // An out-of-range index gives null: with 3 wavelengths, indices 0 to 2 resolve and index 3
        // returns null.
        if (index >= 0 && index < wavelengths.size()) {
            targetChannel = new JyChannel(wavelengths.get(index));
        }
        return targetChannel;
    }
    
    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#getTimePoint()
     */
    @Override
    public IJyTimePoint getTimePoint() {
        
        IJyTimePoint timePoint = null;
        PlateMap pMap = null;
        
        if (m_ImageStack != null &&  
            m_ImageStack.getProtocol() != null)
        {
            pMap = m_ImageStack.getProtocol().getPlateMap();
            // Any missing link from the plate map down to the time-point array gives a null
            // result.
            if(pMap == null ||
               pMap.getTimeSchedule() == null ||
               pMap.getTimeSchedule().getTimes() == null ||
               pMap.getTimeSchedule().getTimes().getTimePoints() == null)
            {
                return timePoint;
            }
        } else {
            return timePoint;
        }
        
        TimePoint[] tpArray = pMap.getTimeSchedule().getTimes().getTimePoints();
        int index = m_Image.getTimeIndex();
        if (index >= 0 && index < tpArray.length) {
            // Each call builds a fresh JySettings from the protocol, which re-walks the plate
            // map's field offsets and time schedule.
            timePoint = new JyTimePoint(tpArray[index], 
                                        new JySettings(m_ImageStack.getProtocol()));
        }
        return timePoint;
    }
    
    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#getCellCount()
     */
    @Override
    public int getCellCount() {
        // Cell count and the statistics below are read from the stored image record, not computed
        // from the pixels.
        return m_Image.getCell_count();
    }
    
    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#getMinimum()
     */
    @Override
    public double getMinimum() {
       return Double.valueOf(m_Image.getMinimum());
    }
    
    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#getMaximum()
     */
    @Override
    public double getMaximum() {
        return Double.valueOf(m_Image.getMaximum());
    }
    
    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#getMean()
     */
    @Override
    public double getMean() {
        return Double.valueOf(m_Image.getMean());
    }

    @Override
    public IJyFFCInfo getFFC()
    {
        return null;
    }    

    /**
     * (non-Javadoc)
     * @see com.api.scripting.IJyImageStackImage#print(int)
     */
    @Override
    public void print(int indent) {
        // indent is not applied to these lines; it is only forwarded to the channel, field and
        // time point prints.
        Debug.info("<ImageStackImage " + 
                        "Path=\"" + getPath() + "\" " + 
                        "Filename=\"" + getFilename() + "\" " +
                        String.format("Columns=\"%d\" ", getColumns()) +
                        String.format("Rows=\"%d\" ", getRows()) +
                        String.format("PositionX=\"%.0fum\" ", getPositionX()) +
                        String.format("PositionY=\"%.0fum\" ", getPositionY()) +
                        String.format("PositionZ=\"%.0fum\" ", getPositionZ()) +
                        String.format("Minimum=\"%.0f\" ", getMinimum()) +
                        String.format("Maximum=\"%.0f\" ", getMaximum()) +
                        String.format("Mean=\"%.2f\" ", getMean()) +
                    ">");
        IJyChannel channel = getChannel();
        if(channel != null)
        {
            channel.print(indent);
        }
        IJyField field = getField();
        if(field != null)
        {
            field.print(indent);
        }
        // getTimePoint runs twice here, so two JySettings objects are built when a time point
        // exists.
        if(getTimePoint() != null)
        {
            getTimePoint().print(indent);
        }
        Debug.info("<ZSliceIndex index=\"" + getZSliceIndex() + "\"/>");
        Debug.info("</ImageStackImage>");
    }

	/**
	 * Exposes the wrapped record for code that needs fields not offered through the scripting
	 * interface.
	 */
	public Image getImage()
	{
		return m_Image;
	}
	
	/**
	 * Returns this image as a BufferedImage in its original grayscale form without any thumbnailing
	 * 
	 * @return image as a <code>java.awt.image.BufferedImage</code>
	 */
	@Override
	public BufferedImage asBufferedImage()
	{
		String fullFilename = getPath() + File.separator + getFilename();
        FiveDImage img = ImageUtil.loadImageFromFile(fullFilename, "DAPI | DAPI");
        
        ScalingProcessingAttributes [] scalingProcessingAttributes = new ScalingProcessingAttributes[1];
        ScalingProcessingAttributes attributes = new ScalingProcessingAttributes();
        
        // Gamma 1.0 with the file's channel-0 min and max as display limits gives a linear
        // stretch: the darkest stored value maps to black and the brightest to white.
        attributes.setDisplayGamma(1.0f);
        attributes.setDisplayMin(img.getFileChannelMinValue(0));
        attributes.setDisplayMax(img.getFileChannelMaxValue(0));
        
        scalingProcessingAttributes[0] = attributes;
		// The target size passed is max(width, height), so the image is kept at full size instead
		// of being shrunk to a thumbnail.
		return ImageUtil.downSampleImage(img, img.getImageWidth(),img.getImageHeight(), 
                Math.max(img.getImageWidth(), img.getImageHeight()),
                scalingProcessingAttributes);
	}
	
	@Override
	public FiveDImage asScannerImage()
	{
		String fullFilename = getPath() + File.separator + getFilename();
		// Loads the file afresh on every call and hands the result to
		// ImageProcessingUtil.cacheImage before returning it.
		FiveDImage img = ImageProcessingUtil.cacheImage(ImageUtil.loadImageFromFile(fullFilename, "DAPI | DAPI"));
		return img;
	}
}
