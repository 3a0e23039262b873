package com.api.image.formats;

import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICScanner;
import com.api.image.FileFormatManager;
import com.api.image.FiveDImage;
import com.api.image.FiveDImageConstants;
import com.api.image.analysis.MinMaxMean;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.exception.InvalidFileFormatException;
import com.api.image.exception.UnsupportedDecoderTypeException;
import com.api.image.formats.attributes.ICompositeImageAttributes;
import com.api.image.formats.codecs.IDecoder;
import com.api.image.formats.codecs.PaddedImageDecoder;
import com.api.image.processing.dataprocessors.DataProcessor;

/**
 * A CompositeImage that holds a source image padded (or cropped) to a given width and height.
 */
public class PaddedImage extends CompositeImage
{
	/** Text description of the format. */
	public static final String FILE_FORMAT_NAME = "PaddedImage";
	/** Class version. */
	public static final int VERSION = 1;
	
	/** Used to describe the image to the image API. */
	public static FileFormat s_FileFormat;
	
	private float m_FileMin; // minimum intensity value for the file
	private float m_FileMax; // maximum intensity value for the file
	private int m_MaxChannelAdded;
	private int[] m_NumZSectionsInChannel;
	private int m_Width;
	private int m_Height;
	private PaddedImageReader m_Reader;
	
	/**
	 * Registers this file format with the FileFormatManager.
	 */
	public static void registerFileFormat() 
	{
		// The format is marked neither readable nor writeable. Any exception or Error is logged
		// rather than thrown.
		FileFormatManager mgr = FileFormatManager.getSharedInstance();

		try 
		{
			s_FileFormat = new FileFormat("com.api.image.formats.PaddedImage",
                                                      FILE_FORMAT_NAME,
                                                   ".r",
                                                      new String[] {
                                                   ".r"//extensions
                                                      });
                        
			s_FileFormat.setDataFormat(true);
			s_FileFormat.setPictureFormat(false);
			s_FileFormat.setReadable(false);
			s_FileFormat.setWriteable(false);
			
			//PixelData support only
			s_FileFormat.setUnsigned8BitDataSupported(true);
			s_FileFormat.setSigned8BitDataSupported(true);
			s_FileFormat.setUnsigned16BitDataSupported(true);
			s_FileFormat.setSigned16BitDataSupported(true);
			s_FileFormat.setFloatDataSupported(true);
			
			mgr.registerFileFormat(s_FileFormat);
        } 
        catch (Exception e) 
        {
            Debug.warn("Exception registering CompositeImage file format.");
        } 
        catch (Error e) 
        {
        	Debug.warn("Error registering CompositeImage file format.");
        }
    }

	/**
	 * Creates a PaddedImage of the given size using the attributes of the given source image.
	 */
	public PaddedImage(FiveDImage aSrcImage, int aDstWidth, int aDstHeight) throws FailedToAllocateMemoryException 
	{		
		// Width and height must be set before _init copies them into the image size. _init runs
		// after copyAttributes, so its name, size, filename and photometric settings are the ones
		// kept.
		super();		
		m_Width = aDstWidth;
		m_Height = aDstHeight;
		copyAttributes(aSrcImage);
		m_Reader = new PaddedImageReader(this); 
		setDataReader(0, m_Reader);
		_init();
	}
	
	/**
	 * Initializes the name, size and channel bookkeeping of this image.
	 */
	private void _init()
	{
		setReferenceName("PaddedImage:"+System.currentTimeMillis());
		
		m_MaxChannelAdded = 1;
		// Destination channel indexes passed to addImage must be below 15, the length of this
		// array.
		m_NumZSectionsInChannel = new int[15];
		
		setFilename(FILE_FORMAT_NAME);
		setImageWidth(m_Width);
		setImageHeight(m_Height);

		//Always use MONOCHROME for 5DImages
		setPhotometricInterpretation(FiveDImageConstants.ImagePhotometricInterp.PHOTOMETRIC_INTERP_MONOCHROME);
	}
	
	@Override
	public FileFormat getFileFormat() 
	{
		return s_FileFormat;
	}

	@Override
	public void initializeDecoder(IDecoder.DECODER_TYPE aDecoderType, Object aDecoderAttribute) 
			throws UnsupportedDecoderTypeException
	{
		// Only MEMORY_DECODER is accepted. Any other decoder type throws
		// UnsupportedDecoderTypeException.
		switch (aDecoderType)
		{  	    
            case MEMORY_DECODER:
                m_Decoder = new PaddedImageDecoder(this);
                break;
                
            default:
				if (aDecoderType != null)
				{
					throw new UnsupportedDecoderTypeException("initializeDecoder() - Unsupported decoder type:"+aDecoderType); 
				} 
				else
				{
					throw new UnsupportedDecoderTypeException("initializeDecoder() - decoder type cannot be null");
				}
        }
	}
	
	/**
	 * Adds a 5D Image to this Composite image. The specific indexes used for placing 
	 * the image into this Composite Image is determined by calling the method 
	 * getDestinationChannelIndex, getDestinationTimePointIndex and getDestinationZSectionIndex
	 * on the given ICompositeImageAttributes object passed in. If either parameter is null
	 * nothing is added and null is returned.
	 * 
	 * @param anImageFile The new 5D Image file to be added to this CompositeImage object.
	 * @param aCompositeImageAttributes Attributes giving the location for this source image
	 * 									in the composite image.
	 * @param aComputeImageStatisticsFlag Compute the image statistics if set to true.
	 * @param aKeepImageInMemoryFlag Not used by this implementation.
	 * @return Returns the added image, or null if it was not added.
	 * @exception InvalidFileFormatException is thrown if the pixel data type of the
	 * given image is not the same as this image's.
	 */
	@Override
	public synchronized FiveDImage addImage(FiveDImage anImageFile, 
											 ICompositeImageAttributes aCompositeImageAttributes,
											 boolean aComputeImageStatisticsFlag,
											 boolean aKeepImageInMemoryFlag)
		throws InvalidFileFormatException
	{
		FiveDImage boardImage = null;
		
		if ((anImageFile != null) && (aCompositeImageAttributes != null))
		{			
			_updateImageSize(anImageFile);
			
			//The pixel data types must match
			if (anImageFile.getDestinationDataType() != this.getDestinationDataType()) 
			{
				throw new InvalidFileFormatException("Composite Image Files must be the same pixel data types. CompositeImage DataType:"+DataProcessor.getDataTypeAsString(this.getDestinationDataType())+" Requested Image DataType:"+DataProcessor.getDataTypeAsString(anImageFile.getDestinationDataType())); 
			}
			
			// Destination indexes are zero-based, so 1 is added to get a count. Channel index 2
			// needs at least 3 channels.
			int indexChannelIndex = aCompositeImageAttributes.getDestinationChannelIndex() + 1;
			if (indexChannelIndex > getNumChannels())
			{
				setNumChannels(indexChannelIndex);
				if (indexChannelIndex > m_MaxChannelAdded)
				{
					m_MaxChannelAdded = indexChannelIndex;
				}
			}

			int indexZSectionIndex = aCompositeImageAttributes.getDestinationZSectionIndex() + 1;
			if (indexZSectionIndex > getNumZSections())
			{
				setNumZSections(indexZSectionIndex);
			}
			// Tracks the highest z-section count per channel. It only grows.
			if (m_NumZSectionsInChannel[indexChannelIndex - 1] < indexZSectionIndex)
			{
				m_NumZSectionsInChannel[indexChannelIndex - 1] = indexZSectionIndex;
			}
			
			int indexTimePointIndex = aCompositeImageAttributes.getDestinationTimePointIndex() + 1;
			if (indexTimePointIndex > getNumTimePoints())
			{
				setNumTimePoints(indexTimePointIndex);
			}			
			
			// Check the current file min/max compared to the given image. If the given image min is less
			// then the current file min then save the new min. Same for the max. 
			float newImageMin = 0;
			float newImageMax = 0;
			float newImageMean = 0;
			
			if (aComputeImageStatisticsFlag == true)
			{
				//Find new MinMax values for the Image Channel
				try 
				{
					// Statistics are taken from channel 0 of the added image. On failure a warning
					// is logged and min, max and mean stay 0.
					MinMaxMean viewMinMaxMean = new MinMaxMean(1,1,1);					
					viewMinMaxMean.computeMinMaxMeanValues(anImageFile, 0);
					newImageMin = viewMinMaxMean.getChannelMin(0);
					newImageMax = viewMinMaxMean.getChannelMax(0);
					newImageMean = viewMinMaxMean.getChannelMean(0);
				} 
				catch (Exception ex)
				{
					Debug.warn(this, "", ex);
				}	
			}
			else
			{
				//When the image has no channel max, the camera's max digital value is used.
				newImageMin = anImageFile.getFileChannelMinValue(aCompositeImageAttributes.getDestinationChannelIndex());
				if (Float.isNaN(newImageMin)) 
				{
					newImageMin = 0;
				}	
							
				newImageMax = anImageFile.getFileChannelMaxValue(aCompositeImageAttributes.getDestinationChannelIndex());
				if (Float.isNaN(newImageMax)) 
				{
					newImageMax = ICScanner.getSharedInstance().getCamera().getMaxDigitalValue();
				}
				// The mean is estimated as the midpoint. For example, min 100 and max 4095 give
				// 2097.5.
				newImageMean = (float)(newImageMin + ((newImageMax - newImageMin) / 2.0));
			}

			//Do a global file compare of min/max/avg
			if (newImageMin < getEnabledChannelsFileMinValue()) 
			{
				setFileMinValue(newImageMin);
			}

			float channelMin = getFileChannelMinValue(aCompositeImageAttributes.getDestinationChannelIndex());
			if ((Float.isNaN(channelMin) == true) || (newImageMin < channelMin)) 
			{
				setFileChannelMinValue(aCompositeImageAttributes.getDestinationChannelIndex(), newImageMin);				
			}

			if (newImageMax > getEnabledChannelsFileMaxValue()) 
			{
				setFileMaxValue(newImageMax);
			}

			float channelMax = getFileChannelMaxValue(aCompositeImageAttributes.getDestinationChannelIndex());
			if ((Float.isNaN(channelMax) == true) || (newImageMax > channelMax)) 
			{
				setFileChannelMaxValue(aCompositeImageAttributes.getDestinationChannelIndex(), newImageMax);				
			}
			
			// The channel mean is overwritten on every add, so the last image added sets it.
			setFileChannelMeanValue(aCompositeImageAttributes.getDestinationChannelIndex(), newImageMean);
			
			setChannelEnabled(aCompositeImageAttributes.getDestinationChannelIndex(), true);
			
			// Returns the same image instance that was passed in.
			boardImage = anImageFile;	
			m_Reader.setSrcImage(anImageFile);
		}
		else
		{
			Debug.warn(this, "addImage() - One or more input parameters is null");
		}

		return boardImage;
	}	
}
