package com.api.image.formats;

import com.api.framework.geometry.Region5D;
import com.api.framework.util.Debug;
import com.api.framework.util.InterfaceByteArrayIO;
import com.api.image.FiveDDataBlockDomain;
import com.api.image.FiveDImage;
import com.api.image.FiveDImageConstants;
import com.api.image.ImageUtil;
import com.api.image.caching.PooledDataBlock;
import com.api.image.formats.attributes.FiveDImageCompositeAttributes;
import com.api.image.formats.codecs.IDecoder;
import com.api.image.processing.dataprocessors.DataProcessingAttributes;
import com.api.image.processing.dataprocessors.DataProcessor;
import com.api.image.processing.dataprocessors.DataProcessorDataBlockReader;
import com.api.image.processing.dataprocessors.FiveDImageDataProcessor;
import com.api.image.processing.dataprocessors.FiveDImageProcessingAttributes;
import com.api.image.processing.readers.FiveDImageMemoryReader;
import com.api.image.processing.readers.PooledDataBlockDataReader;

/**
 * This class is used to read/process PooledDataBlocks for CompositeImage objects. The pixel data of each
 * block is read from the source image added to the CompositeImage at the block's channel, z-section and timepoint.
 */
class CompositeImageReader extends DataProcessorDataBlockReader
{
	/** Keeps a reference to the 5DImage object to which this reader is tied to. */
	private final CompositeImage m_5DImage;

	/**
	 * Creates a CompositeImageReader. 
	 * 
	 * @param a5DImage The 5DImage object to which this reader is tied to.
	 */
	public CompositeImageReader(CompositeImage a5DImage) 
	{		
		// Both constructors keep the image in m_5DImage, which get5DImage() returns to every read
		// in this class.
		super("CompositeImageReader", a5DImage, "CompositeImage");		
		m_5DImage = a5DImage;
	}
	
	/**
	 * Creates a CompositeImageReader. Chiefly used for sub-classes of the CompositeImage.
	 * 
	 * @param aReaderName The name to be associated as the name for this reader.
	 * @param a5DImage The 5DImage object to which this reader is tied to.
	 * @param a5DImageType The type name of this 5DImage object.
	 */
	public CompositeImageReader(String aReaderName, CompositeImage a5DImage, String a5DImageType) 
	{		
		super(aReaderName, a5DImage, a5DImageType);		
		m_5DImage = a5DImage;		
	}	
	
	/**
	 * Processes the pixel data in the given PooledDataBlock object and saves the results back into the object.
	 * <p>
	 * @return Returns true if the data in the given PooledDataBlock is currently up to date. False if errors occur.
	 */	
	@Override 
	public synchronized boolean processPooledDataBlockData(PooledDataBlock aPooledDataBlock) 
	{
		// The result stays false unless a read or copy succeeds. Any exception is logged and false
		// is returned, so callers never see it thrown.
		boolean success = false;
		boolean needsToBeProcessed = true;
		
		try 
		{			
			FiveDDataBlockDomain dataDomain = (FiveDDataBlockDomain)aPooledDataBlock.getDataDomainObject();
			DataProcessingAttributes procAttributes = aPooledDataBlock.getDataProcessingAttributesObject();
			
			if (procAttributes != null) 
			{
				FiveDImageProcessingAttributes attr5D = (FiveDImageProcessingAttributes) procAttributes;
				// A block is skipped only when its attributes equal the image's current attributes
				// and it already holds valid data. Equal attributes alone are not enough.
				if (procAttributes.isEqual(get5DImage().getProcessingAttributes())) 
				{	
					if (aPooledDataBlock.isContainsValidData()) 
					{
						needsToBeProcessed = false;
						success = true;
					}
				} 
				else 
				{
					// The block takes the image's lastModified stamp before it is reprocessed, so
					// its attributes match the image on the next call.
					attr5D.setLastModified(((FiveDImageProcessingAttributes) get5DImage().getProcessingAttributes()).getLastModified());
				}
			} 
			else 
			{
				// The first time a block is seen it gets its own attributes object, built from the
				// image's lastModified value, and priority 1. It is then always processed.
				FiveDImageProcessingAttributes attr5D = (FiveDImageProcessingAttributes) get5DImage().getProcessingAttributes();
				FiveDImageProcessingAttributes newAttr5D = new FiveDImageProcessingAttributes(attr5D.getLastModified());
				aPooledDataBlock.setProcessingAttributesObject(newAttr5D);
				aPooledDataBlock.setDataPriority(1);
			}

			if (needsToBeProcessed) 
			{
				success = processData(get5DImage(), aPooledDataBlock, dataDomain);
			}
		} 
		catch (Exception e)
		{
			String owner = "undefined";
			String keyID = "undefined";			
			if (aPooledDataBlock != null)
			{
				owner = aPooledDataBlock.getOwner();
				keyID = aPooledDataBlock.getKeyID();
			}
			
			Debug.warn(this, "processPooledDataBlockData() - Exception processing PooledDataBlock. Owner:"+owner+" KeyID:"+keyID, e);
		}
		
		return success;
	}
	
	/**
	 * This method copies the pixel data into the given PooledDataBlock based on the given FiveDDataBlockDomain object.
	 * <p>
	 * @param aSrcProcessor The DataProcessor object which is calling this method.
	 * @param aDestProcessor The DataProcessor object which this method belongs to. This object and the aSrcProcessor may reference the same object.
	 * @param aSrcReader A reader that can be used to read data from the Source DataProcessor.
	 * @param aPooledDataBlock The PooledDataBlock object that the pixel data will be processed into.
	 * @param aDataDomain The FiveDDataBlockDomain object representing the domain of pixels to be processed.
	 * @return Returns true is data was successfully copied to the given PooledDataBlock, else false.
	 */
	@Override
	protected boolean processPDBData(FiveDImageDataProcessor aSrcProcessor, FiveDImageDataProcessor aDestProcessor, PooledDataBlockDataReader aSrcReader, PooledDataBlock aPooledDataBlock, FiveDDataBlockDomain aDataDomain)
	{
		boolean success = false;
		
		try 
		{
			
			int channelIndex = aDataDomain.getChannel();
			int zSectionIndex = aDataDomain.getZSection();
			int timePointIndex = aDataDomain.getTimepoint();			
			byte[] dstBuffer = null;

			dstBuffer = aPooledDataBlock.getDataBuffer();
			// A null name in the lookup key means only the channel, z-section and timepoint decide
			// which source image is found.
			FiveDImage srcImage = get5DImage().findImage(new FiveDImageCompositeAttributes(null, channelIndex, zSectionIndex, timePointIndex)); 
			if (srcImage == null)
			{
				Debug.warn(this, "processPDBData() - Error - Source Image for C:"+channelIndex+" Z:"+zSectionIndex+" T:"+timePointIndex+" has not been added to this CompositeImage.");
				return false;
			}

			// Each call opens a new decoder on the source file. The image is closed again after
			// the copy.
			FiveDImage openedImage = _openSourceImage(srcImage);
			if (openedImage != null)
			{				
				// With equal sizes the requested rows map one to one, so they are read straight
				// into the block buffer.
				if (_isImageSizeTheSame(openedImage) == true)
				{
					success = openedImage.getDataAtDomain(new Region5D(0,0,0, aDataDomain.getY1(),aDataDomain.getY2()), null, 0, dstBuffer);
				}
				else
				{
					int datatypeSize = DataProcessor.getDataTypeByteSize(get5DImage().getDestinationDataType());
					int srcDstByteOffset = 0;
					int srcByteOffset = 0;
					int dstImageW = get5DImage().getImageWidth();
					int dstImageH = get5DImage().getImageHeight();						
					int srcImageW = openedImage.getImageWidth();
					int srcImageH = openedImage.getImageHeight();
					// Row stride of the source buffer, in the source image's own byte size per
					// pixel.
					int lineWidth = srcImageW * openedImage.getDestinationDataTypeByteSize();						
					int destRowY1 = aDataDomain.getY1();
					int destRowY2 = aDataDomain.getY2();						
					// When the source is at least as tall as the destination, both padding counts
					// are 0 and destination rows are read as the same source rows. The crop
					// therefore starts at the top, not the centre.
					int numDstPaddingRows1 = _calculateTopPaddingLines(dstImageH, srcImageH, destRowY1, destRowY2);
					int numDstPaddingRows2 = _calculateBottomPaddingLines(dstImageH, srcImageH, destRowY1, destRowY2);
					int numSrcRowsToCopy = _calculateNumSrcLinesToCopy(dstImageH, srcImageH, destRowY1, destRowY2);												
											
					//Write out the padding lines before the source pixel data block
					for (int i = 0; i < numDstPaddingRows1; i++)
					{
						_writeMinIntensityPixelsToBuffer(openedImage, channelIndex, srcDstByteOffset, dstBuffer, dstImageW);
						srcDstByteOffset = srcDstByteOffset + (dstImageW * datatypeSize);
					}
					
					if (numSrcRowsToCopy > 0)
					{
						// Both ends are clamped to the source height, so this row span holds
						// exactly numSrcRowsToCopy rows.
						int srcRow1 = _calculateSrcLine(dstImageH, srcImageH, destRowY1);
						int srcRow2 = _calculateSrcLine(dstImageH, srcImageH, destRowY2);						
						byte[] srcBuffer = new byte[lineWidth * numSrcRowsToCopy];
						success = openedImage.getDataAtDomain(new Region5D(0,0,0, srcRow1,srcRow2), null, 0, srcBuffer);
						
						//Copy Data into the View Y range in the dest buffer
						if (dstImageW >= srcImageW)
						{
							// A narrower source is centred, with an odd leftover pixel on the
							// right. For example, dst 10 and src 7 gives 1 pixel on the left and 2
							// on the right.
							int numPaddingPixels1 = (dstImageW - srcImageW) / 2;
							int numPaddingPixels2 = dstImageW - (srcImageW + numPaddingPixels1);
							for (int row = srcRow1; row <= srcRow2; row++)
							{
								//Write out the left padding pixels with the minimum intensity value
								_writeMinIntensityPixelsToBuffer(openedImage, channelIndex, srcDstByteOffset, dstBuffer, numPaddingPixels1);
								srcDstByteOffset = srcDstByteOffset + (numPaddingPixels1 * datatypeSize);
								
								//Write out the scan line
								System.arraycopy(srcBuffer, srcByteOffset, dstBuffer, srcDstByteOffset, srcImageW * datatypeSize);
								srcDstByteOffset = srcDstByteOffset + (srcImageW * datatypeSize);
								srcByteOffset = srcByteOffset + (srcImageW * datatypeSize);
								
								//Write out the right padding pixels with the minimum intensity value
								_writeMinIntensityPixelsToBuffer(openedImage, channelIndex, srcDstByteOffset, dstBuffer, numPaddingPixels2);
								srcDstByteOffset = srcDstByteOffset + (numPaddingPixels2 * datatypeSize);
							}
						}
						else
						{
							// A wider source is cropped around its centre, with the odd extra
							// pixel dropped on the right. For example, src 13 and dst 10 skips 1
							// pixel on the left and 2 on the right of each row.
							int numPaddingPixels1 = (srcImageW - dstImageW) / 2;
							int numPaddingPixels2 = srcImageW - (dstImageW + numPaddingPixels1);
							for (int row = srcRow1; row <= srcRow2; row++)
							{
								//Read past the beginning data that cannot be displayed
								srcByteOffset = srcByteOffset + (numPaddingPixels1 * datatypeSize);
								System.arraycopy(srcBuffer, srcByteOffset, dstBuffer, srcDstByteOffset, dstImageW * datatypeSize);														
								srcDstByteOffset = srcDstByteOffset + (dstImageW * datatypeSize);
								srcByteOffset = srcByteOffset + (dstImageW * datatypeSize);
								// Skipping the right-hand pixels here keeps srcByteOffset at the
								// start of the next source row.
								srcByteOffset = srcByteOffset + (numPaddingPixels2 * datatypeSize);
							}							
						}
					}
					
					//Write out the padding lines after the source pixel data block
					for (int i = 0; i < numDstPaddingRows2; i++)
					{
						_writeMinIntensityPixelsToBuffer(openedImage, channelIndex, srcDstByteOffset, dstBuffer, dstImageW);
						srcDstByteOffset = srcDstByteOffset + (dstImageW * datatypeSize);
					}	
					
					// The padded path reports the source read result, or success when only padding rows are written.
					if (numSrcRowsToCopy <= 0)
					{
						success = true;
					}
				}
				
				openedImage.close();
			}
			else
			{
				Debug.warn(this, "processPDBData() - Failed to open source image for reading pixel data");
			}
		} 
		catch (Exception e) 
		{
			Debug.warn(this, "getDataAtDomain() - Exception getting region data.", e);
		}
		
		return success;
	}

	/**
	 * Returns a newly opened image, or null when the format is unknown or opening fails. The
	 * caller closes it.
	 */
	protected FiveDImage _openSourceImage(FiveDImage aImage)
	{
		FiveDImage decodedFile = null;
		String fullFilename = aImage.getFullFilename();	
		
		if (aImage != null)
		{		
			// TIFF is chosen by the display name of the file format. Every other format is
			// detected again from the file name.
			if (aImage.getFileFormat().getDisplayName().compareTo("TIFF Image File") == 0)
			{
				try
				{
					TiffImage tiffFile = new TiffImage();
					tiffFile.initializeDecoder(IDecoder.DECODER_TYPE.URI_DECODER, fullFilename);
	
					// Multi-file support is switched off before the metadata is read.
					tiffFile.setMultiFileImagesSupported(false);
					tiffFile.readMetaData();					
	
					decodedFile = tiffFile;
				}
				catch (Exception e) 
				{
					Debug.warn(this, "_openSourceImage() - Exception opening TIFF image", e);
				}
			}
			else
			{
				FileFormat fileFormat = ImageUtil.determineImageFileFormat(fullFilename);
				if (fileFormat != null)
				{
					try
					{
						FiveDImage image = ImageUtil.createImage(fileFormat);
						
						image.initializeDecoder(IDecoder.DECODER_TYPE.URI_DECODER, fullFilename);
						
						image.setMultiFileImagesSupported(false);
						image.readMetaData();
						
						decodedFile = image;
					}
					catch (Exception e)
					{
						Debug.warn(this, "_openSourceImage() - Exception opening image", e);
					}
				}
			}		
		}

		return decodedFile;
	}
	
	/**
	 * Memory readers are not supported by this reader; this method only logs a warning.
	 * <p>
	 * @param aSrcReader A FiveDImageMemoryReader that can be used to read data from the Source DataProcessor.
	 * @param aDestProcessor The DataProcessor object which this method belongs to.
	 * @param aPooledDataBlock The PooledDataBlock object that the pixel data would be processed into.
	 * @param aDataDomain The FiveDDataBlockDomain object representing the domain of pixels to be processed.
	 * @return Always returns false.
	 */
	@Override
	protected boolean processMemoryData(FiveDImageMemoryReader aSrcReader, FiveDImageDataProcessor aDestProcessor, PooledDataBlock aPooledDataBlock, FiveDDataBlockDomain aDataDomain)
	{
		Debug.warn(this, "processMemoryData() - Unsupported Data Reader Type!");

		return false;
	}	
	
	/**
	 * True only when both width and height match the composite. A null image counts as a different
	 * size.
	 */
	private boolean _isImageSizeTheSame(FiveDImage aMultiImageFile)
	{
		boolean sameSize = false;
		
		if (aMultiImageFile != null)
		{
			if ((get5DImage().getImageWidth() == aMultiImageFile.getImageWidth()) && (get5DImage().getImageHeight() == aMultiImageFile.getImageHeight()))
			{
				sameSize = true;
			}
		}
		
		return sameSize;
	}
	
	/**
	 * This method calculates the number of padding lines that need to be added above the source image
	 * within the given destination row range. This method returns 0 if there are no lines to be added. 
	 * 
	 * @param aDstImageHeight The height of the destination image.
	 * @param aSrcImageHeight The height of the source image.
	 * @param aDstRow1 The top row of the destination image to load pixel data for.
	 * @param aDstRow2 The bottom row of the destination image to load pixel data for.
	 * @return Returns the number lines to be added at the top of the source image.
	 */
	protected int _calculateTopPaddingLines(int aDstImageHeight, int aSrcImageHeight, int aDstRow1, int aDstRow2)
	{
		// Worked example: dst height 100 and src 60 give yOffset 20. Rows 0..99 need 20 top lines,
		// and rows 0..9 need only 10.
		int result = 0;
		
		if (aDstImageHeight > aSrcImageHeight)
		{
			int yOffset = (aDstImageHeight - aSrcImageHeight) / 2;
			result = yOffset - aDstRow1;
			
			//Check to the destination view is starting below the top of the pad area
			if (result < 0)
			{
				result = 0;
			}
			else
			{
				// If the requested range ends inside the top pad, only the rows up to aDstRow2 are
				// counted.
				int numLinesBPadTop = yOffset - aDstRow2 - 1;
				if (numLinesBPadTop > 0)
				{
					result = result - numLinesBPadTop;
				}
			}
		}
		
		return result;
	}

	/**
	 * This method calculates the number of padding lines that need to be added below the source image
	 * within the given destination row range. This method returns 0 if there are no lines to be added. 
	 * 
	 * @param aDstImageHeight The height of the destination image.
	 * @param aSrcImageHeight The height of the source image.
	 * @param aDstRow1 The top row of the destination image to load pixel data for.
	 * @param aDstRow2 The bottom row of the destination image to load pixel data for.
	 * @return Returns the number lines to be added at the bottom of the source image.
	 */
	protected int _calculateBottomPaddingLines(int aDstImageHeight, int aSrcImageHeight, int aDstRow1, int aDstRow2)
	{
		// Worked example: dst 100 and src 60 give yOffset 20, so the source ends at row 79. Rows
		// 0..99 need 20 bottom lines.
		int result = 0;
		
		if (aDstImageHeight > aSrcImageHeight)
		{
			int yOffset = (aDstImageHeight - aSrcImageHeight) / 2;
			result = aDstRow2 - (aSrcImageHeight + yOffset) + 1; 
			
			//Check to the destination view is ending above the bottom of the pad area
			if (result < 0)
			{
				result = 0;
			}
			else
			{
				// If the requested range starts below the source, the pad rows above aDstRow1 are
				// not counted.
				int numLinesDPadTop = aDstRow1 - (aSrcImageHeight + yOffset);
				if (numLinesDPadTop > 0)
				{
					result = result - numLinesDPadTop;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * This method calculates the source row for a destination row of the padded image. 
	 * 
	 * @param aDstImageHeight The height of the destination image.
	 * @param aSrcImageHeight The height of the source image.
	 * @param aDstRow The row of the destination image we need to convert to source image row index. 
	 * @return Returns a row's index that can be used for reading the source image's data.
	 */
	protected int _calculateSrcLine(int aDstImageHeight, int aSrcImageHeight, int aDstRow)
	{
		// Maps a destination row to a source row and clamps it to 0..srcHeight-1. With dst 100 and
		// src 60, row 25 maps to 5 and row 90 maps to 59.
		int result = aDstRow;
		
		if (aDstImageHeight > aSrcImageHeight)
		{
			int yOffset = (aDstImageHeight - aSrcImageHeight) / 2;
			result = aDstRow - yOffset;
			
			if (result < 0)
			{
				result = 0;
			}
			
			if (result >= aSrcImageHeight)
			{
				result = aSrcImageHeight - 1;
			}
		}
		
		return result;
	}
	
	
	/**
	 * This method calculates the number of lines from the source image that needs to be read. 
	 * 
	 * @param aDstImageHeight The height of the destination image.
	 * @param aSrcImageHeight The height of the source image.
	 * @param aDstRow1 The top row of the destination image to load pixel data for.
	 * @param aDstRow2 The bottom row of the destination image to load pixel data for.
	 * @return Returns the number of lines that need to be read from the source image object.
	 */
	protected int _calculateNumSrcLinesToCopy(int aDstImageHeight, int aSrcImageHeight, int aDstRow1, int aDstRow2)
	{
		// Returns 0 when the requested rows lie entirely in the padding. With dst 100 and src 60,
		// rows 0..99 give 60 source lines.
		int numberLines = 0;
		
		if (aDstImageHeight > aSrcImageHeight)
		{
			int yOffset = (aDstImageHeight - aSrcImageHeight) / 2;
			int y1 = aDstRow1 - yOffset;
			int y2 = aDstRow2 - yOffset;
			
			if ((y2 >= 0) && (y1 < aSrcImageHeight))
			{
				if (y1 < 0)
				{
					y1 = 0;
				}
				
				if (y2 >= aSrcImageHeight)
				{
					y2 = aSrcImageHeight - 1;
				}
				
				numberLines = (y2 - y1) + 1;
			}
		}
		else
		{
			//The Src is no smaller then the destination, copy the entire Y range
			numberLines = aDstRow2 - aDstRow1 + 1;
		}
		
		return numberLines;
	}
	
	/**
	 * This method writes the minimum intensity value for the given Image for the specified number of pixels.
	 * 
	 * @param aImage The FiveDImage object to get minimum intensity value for.
	 * @param aChannelIndex The channel index to get the minimum intensity value for.
	 * @param aDestOffset The offset in the byte buffer for starting location for writing the pixels. 
	 * @param aDestBuffer The byte buffer to output data into.
	 * @param aNumPixelsToWrite The number of minimum valued pixels to write to the buffer.
	 */
	protected void _writeMinIntensityPixelsToBuffer(FiveDImage aImage, int aChannelIndex, int aDestOffset, byte[] aDestBuffer, int aNumPixelsToWrite)
	{		
		if (aImage != null)
		{
			InterfaceByteArrayIO ioObject = get5DImage().getByteArrayIOObject();
			// A NaN channel minimum is written as 0.
			float fileMinValue = aImage.getFileChannelMinValue(aChannelIndex);
			if (Float.isNaN(fileMinValue)) 
			{
				fileMinValue = 0;
			}		
	
			// Any other destination data type writes nothing. The caller still advances its
			// offset, so those bytes are left as they were.
			switch (get5DImage().getDestinationDataType()) 
			{
				//8-bit pixel data
				case FiveDImageConstants.DATA_TYPE_UNSIGNED_8BIT:
				case FiveDImageConstants.DATA_TYPE_SIGNED_8BIT:
					// The value is truncated to int, then to its low byte. For example, 255.0 is
					// stored as the byte 0xFF.
					byte minValue = (byte)(int)fileMinValue;
					for (int i = 0; i < aNumPixelsToWrite; i++)
					{
						aDestBuffer[aDestOffset++] = minValue;
					}
					break;
	
				//16-bit signed pixel data
				case FiveDImageConstants.DATA_TYPE_SIGNED_16BIT:
					int minValueI = (int)fileMinValue;
					for (int i = 0; i < aNumPixelsToWrite; i++)
					{
						ioObject.writeShort((short) minValueI, aDestOffset, aDestBuffer);
						aDestOffset = aDestOffset + 2;
					}
					break;
	
				//16-bit unsigned pixel data
				case FiveDImageConstants.DATA_TYPE_UNSIGNED_16BIT:
					int minValueUI = (int)fileMinValue;
					for (int i = 0; i < aNumPixelsToWrite; i++)
					{
						ioObject.writeUShort(minValueUI, aDestOffset, aDestBuffer);
						aDestOffset = aDestOffset + 2;
					}
					break;
	
				//32-bit float pixel data
				case FiveDImageConstants.DATA_TYPE_FLOAT:
					for (int i = 0; i < aNumPixelsToWrite; i++)
					{
						ioObject.writeFloat(fileMinValue, aDestOffset, aDestBuffer);
						aDestOffset = aDestOffset + 4;
					}
					break;
			}
		}
	}
	
	/**
	 * This method provides access to the 5DImage object that holds the data for this reader.
	 * 
	 * @return Returns a reference to the CompositeImage object this reader is tied to.
	 */
	protected CompositeImage get5DImage()
	{
		return m_5DImage;
	}
}
