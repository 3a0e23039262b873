package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.utils.PanelDataCacheManager2;
import com.api.applications.boxer.utils.ThumbnailUtils;
import com.api.framework.file.FileUtility;
import com.api.framework.util.Debug;
import com.api.icsconnector.managers.ScanManager;
import com.api.image.FiveDImage;
import com.api.image.ImageUtil;
import com.api.image.analysis.MinMaxMean;
import com.api.image.formats.FileFormat;
import com.api.image.formats.PaddedImage;
import com.api.image.formats.TiffImage;
import com.api.image.formats.TiffImage_RandomAccess;
import com.api.image.formats.attributes.FiveDImageCompositeAttributes;
import com.api.image.formats.codecs.IDecoder;
import com.api.image.formats.tiff.IFDEntry;

import java.awt.Dimension;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;

/**
 * DataReviewRendererUtils - a utility class for managing the viewing of images in the Image Explorer
 */
public class DataReviewRendererUtils
{

	// Deferred opening of the image explorer data
	private static _ExplorerData m_ExplorerData;

	/**
	 * Read a 5D image using the specified file path and set if associated to the specified GUID
	 * 
	 * @param _FilePath String for the path of the image file
	 * @param _ImageGuid String for the GUID of the image
	 * @return FiveDImage object
	 */
	public static FiveDImage readPadded5DImage(ImageStack _ImageStack, String _FilePath, String _ImageGuid, String _ThumbnailGUID, int _PaddedWidth, int _PaddedHeight)
	{
		// Thumbnail size -1 selects the acquisition thumbnail resolution; single-threaded, no
		// overwrite.
		return readPadded5DImage(_ImageStack, _FilePath, _ImageGuid, _ThumbnailGUID, _PaddedWidth, _PaddedHeight, -1, -1);
	}

	/**
	 * Read a 5D image using the specified file path and set if associated to the specified GUID
	 * 
	 * @param _FilePath String for the path of the image file
	 * @param _ImageGuid String for the GUID of the image
	 * @return FiveDImage object
	 */
	public static FiveDImage read5DImage(ImageStack _ImageStack, String _FilePath, String _ImageGuid, String _ThumbnailGUID)
	{
		// No padding, default thumbnail size, single-threaded, no overwrite.
		return read5DImage(_ImageStack, _FilePath, _ImageGuid, _ThumbnailGUID, -1, -1);
	}

	/**
	 * Read a 5D image using the specified file path and set if associated to the specified GUID
	 * 
	 * @param _FilePath String for the path of the image file
	 * @param _ImageGuid String for the GUID of the image
	 * @return FiveDImage object
	 */
	public static FiveDImage readPadded5DImage(ImageStack _ImageStack, String _FilePath, String _ImageGuid, String _ThumbnailGUID, int _PaddedWidth, int _PaddedHeight, int _ThumbnailWidth, int _ThumbnailHeight)
	{
		return readPadded5DImage(_ImageStack, _FilePath, _ImageGuid, _ThumbnailGUID, _PaddedWidth, _PaddedHeight, _ThumbnailWidth, _ThumbnailHeight, false, false);
	}

	/**
	 * Read a 5D image using the specified file path and set if associated to the specified GUID
	 * 
	 * @param _FilePath String for the path of the image file
	 * @param _ImageGuid String for the GUID of the image
	 * @return FiveDImage object
	 */
	public static FiveDImage read5DImage(ImageStack _ImageStack, String _FilePath, String _ImageGuid, String _ThumbnailGUID, int _ThumbnailWidth, int _ThumbnailHeight)
	{
		return read5DImage(_ImageStack, _FilePath, _ImageGuid, _ThumbnailGUID, _ThumbnailWidth, _ThumbnailHeight, false, false);
	}

	/**
	 * Read a 5D image using the specified file path and set if associated to the specified GUID
	 * 
	 * @param _FilePath String for the path of the image file
	 * @param _ImageGuid String for the GUID of the image
	 * @return FiveDImage object
	 */
	public static FiveDImage readPadded5DImage(ImageStack _ImageStack, String _FilePath, String _ImageGuid, String _ThumbnailGUID, int _PaddedWidth, int _PaddedHeight, int _ThumbnailWidth, int _ThumbnailHeight,
			boolean _MultiThreaded, boolean _Overwrite)
	{
		// Loads the file, computes channel statistics if needed, sets the channel label and pixel
		// size, makes a thumbnail if the cache has none, then pads. Any exception is logged and
		// swallowed: the result is null if it came before the image was assigned, otherwise the
		// image as far as it got, unpadded.
		ImageStack _TheImageStack = _ImageStack;
		if (_ImageStack == null)
		{
			// Without an explicit stack, a running scan's acquired stack is searched, otherwise
			// the current one.
			_TheImageStack = ScanManager.getSharedInstance().isScanInProcess() ? ImageStackConfig.getAcquiredImageStack() : ImageStackConfig.getCurrentImageStack();
		}
		FiveDImage _Image = null;
		// The GUID must be found: its wave index and filename are used below, and a miss ends in
		// the catch with null returned.
		Image _ImageStackImage = _TheImageStack.findImageByGuid(_ImageGuid);
		long startTime = 0;
		long fileOpenTime = 0;
		long minMaxMeanStartTime = 0;
		long minMaxMeanEndTime = 0;
		long minMaxMeanTotal = 0;
		long endTime = 0;
		long totalTime = 0;
		try
		{
			startTime = System.currentTimeMillis();
			// Assume that the file path specified is an accurate representation of the image format
			FileFormat _FileFormat = ImageUtil.determineImageFileFormat(_FilePath);
			if (_FileFormat != null)
			{
				FiveDImage _LoadedImage = ImageUtil.createImage(_FileFormat);
				// Any TIFF format is read through the random-access reader instead of the created
				// one. Formats other than TIFF fail at the TiffImage casts below and return null.
				if (_LoadedImage instanceof TiffImage)
				{
					_LoadedImage = new TiffImage_RandomAccess();
				}
				if (_LoadedImage instanceof TiffImage)
				{
					((TiffImage) _LoadedImage).setMultiFileImagesSupported(false); //ensure multi file support is turned off
				}
				_LoadedImage.initializeDecoder(IDecoder.DECODER_TYPE.URI_DECODER, _FilePath);
				_LoadedImage.readMetaData();
				
				IFDEntry _TiffMetaDataEntry = ((TiffImage) _LoadedImage).findTag(65400, ((TiffImage) _LoadedImage).getTiffFrame(0, 0, 0).getIFDArray());
				// Channel 0 statistics are computed only when tag 65400 is absent and the
				// thumbnail GUID equals the image GUID exactly; otherwise the file's own values
				// stand.
				if ((_TiffMetaDataEntry == null) && ((_ThumbnailGUID != null) && (_ThumbnailGUID.length() > 0) && (_ThumbnailGUID.equals(_ImageGuid))))
				{
					minMaxMeanStartTime = System.currentTimeMillis();
					MinMaxMean _MinMaxMean = new MinMaxMean(1, 1, 1);
					_MinMaxMean.computeMinMaxMeanValues(_LoadedImage);
					minMaxMeanEndTime = System.currentTimeMillis();
					minMaxMeanTotal = minMaxMeanEndTime - minMaxMeanStartTime;
					Debug.debug("_read5DImage :: minMaxMean compute time =  " + minMaxMeanTotal + " ms.");
					_LoadedImage.setFileChannelMinValue(0, _MinMaxMean.getChannelMin(0));
					_LoadedImage.setFileChannelMaxValue(0, _MinMaxMean.getChannelMax(0));
					_LoadedImage.setFileChannelMeanValue(0, _MinMaxMean.getChannelMean(0));
				}
				//set the label
				_LoadedImage.setChannelLabel(0, _TheImageStack.getProtocol().getChannelLabel(_ImageStackImage.getWaveIndex()));
				_Image = _LoadedImage;

				// Read the X and Y resolution tags
				IFDEntry _XResolutionTag = ((TiffImage) _Image).findTag(282, ((TiffImage) _Image).getTiffFrame(0, 0, 0).getIFDArray());
				IFDEntry _YResolutionTag = ((TiffImage) _Image).findTag(283, ((TiffImage) _Image).getTiffFrame(0, 0, 0).getIFDArray());
				// Each resolution rational is taken as numerator over denominator, e.g. 20000/1
				// gives 10000 / 20000 = 0.5. A zero numerator gives Infinity rather than an
				// exception, and a missing tag ends in the catch with the image returned unpadded
				// and without a thumbnail.
				float _PixelWidth = (float) (10000 / _XResolutionTag.getAsDouble(0)); // This is done to get um
				float _PixelHeight = (float) (10000 / _YResolutionTag.getAsDouble(0)); // This is done to get um
				_Image.setPixelDimension_um(0, _PixelWidth);
				_Image.setPixelDimension_um(1, _PixelHeight);
				endTime = System.currentTimeMillis();
				totalTime = endTime - startTime;
				Debug.debug("_read5DImage :: total time loading the tiff image: =  " + totalTime + " ms.");
				Debug.debug("_read5DImage :: difference  =  " + (totalTime - minMaxMeanTotal) + " ms.");
				// Generate a thumbnail for this image if none is cached
				if ((_ThumbnailGUID != null) && (_ThumbnailGUID.length() > 0))
				{
					// contains, not equals: a thumbnail GUID that embeds the image GUID still gets
					// a thumbnail, though statistics were skipped for it above.
					if (_ThumbnailGUID.contains(_ImageGuid))
					{
						//if cache thumbnail does not exist then generate new thumbnail
						Dimension _ThumbnailSize = PerformanceManager.getSharedInstance().getAcquisitionThumbnailResolution();
						String thumbPath = PanelDataCacheManager2.getSharedInstance().getThumbnailImage(_ThumbnailGUID, false);
						// A cached thumbnail path means nothing is generated.
						if ((thumbPath == null) || (thumbPath.length() <= 0))
						{
							String _ParentDir = new File(_FilePath).getParent();
							// Thumbnails go into a "thumbs" folder beside the image file.
							String _ThumbDir = _ParentDir + java.io.File.separator + "thumbs";
							if (_MultiThreaded)
							{
								// Both explicit sizes must be positive; otherwise the acquisition
								// thumbnail resolution applies, which covers the -1 passed by the
								// shorter overloads.
								if ((_ThumbnailWidth > 0) && (_ThumbnailHeight > 0))
								{
									ThumbnailUtils.generateThumbnailMT(_ThumbnailWidth, _ThumbnailHeight, _Image, _ThumbDir, FileUtility.getFilenameNoSuffix(_ImageStackImage.getFilename()), _ThumbnailGUID, _Overwrite);
								}
								else
								{
									ThumbnailUtils.generateThumbnailMT(_ThumbnailSize.width, _ThumbnailSize.height, _Image, _ThumbDir, FileUtility.getFilenameNoSuffix(_ImageStackImage
											.getFilename()), _ThumbnailGUID, _Overwrite);
								}
							}
							else
							{
								if ((_ThumbnailWidth > 0) && (_ThumbnailHeight > 0))
								{
									ThumbnailUtils.generateThumbnail(_ThumbnailWidth, _ThumbnailHeight, _Image, _ThumbDir, FileUtility.getFilenameNoSuffix(_ImageStackImage.getFilename()), _ThumbnailGUID,
											_Overwrite);
								}
								else
								{
									ThumbnailUtils.generateThumbnail(_ThumbnailSize.width, _ThumbnailSize.height, _Image, _ThumbDir, FileUtility.getFilenameNoSuffix(_ImageStackImage.getFilename()),
											_ThumbnailGUID, _Overwrite);
								}
							}
						}

					}
					else
					{
						Debug.debug("Thumbguid was null ... that is odd");
					}

				}
				// If the image was read and a padded size was requested
				if ((_Image != null) && (_PaddedWidth > 0) && (_PaddedHeight > 0))
				{
					// An image already at the padded size is returned as read.
					if ((_Image.getImageHeight() != _PaddedHeight) || (_Image.getImageWidth() != _PaddedWidth))
					{
						// Create a padded image based on the desired padded width and height
						PaddedImage _PaddedImage = new PaddedImage(_Image, _PaddedWidth, _PaddedHeight);
						_PaddedImage.setDestinationDataType(4);
						_PaddedImage.addImage(_Image, new FiveDImageCompositeAttributes(null, 0, 0, 0), true, true);
						// The padded image replaces the source as the result.
						_Image = _PaddedImage;
					}
				}
			}
		}
		catch (Exception ex)
		{
			Debug.warn("Exception creating a 5DImage from the .tif from ImageStack", ex);
		}
		return _Image;
	}

	/**
	 * Read a 5D image using the specified file path and set if associated to the specified GUID
	 * 
	 * @param _FilePath String for the path of the image file
	 * @param _ImageGuid String for the GUID of the image
	 * @return FiveDImage object
	 */
	public static FiveDImage read5DImage(ImageStack _ImageStack, String _FilePath, String _ImageGuid, String _ThumbnailGUID, int _ThumbnailWidth, int _ThumbnailHeight, boolean _MultiThreaded, boolean _Overwrite)
	{
		// Same steps as readPadded5DImage without the padding stage; a failure is likewise logged
		// and yields null or the partly set up image.
		ImageStack _TheImageStack = _ImageStack;
		if (_ImageStack == null)
		{
			_TheImageStack = ScanManager.getSharedInstance().isScanInProcess() ? ImageStackConfig.getAcquiredImageStack() : ImageStackConfig.getCurrentImageStack();
		}
		FiveDImage _Image = null;
		Image _ImageStackImage = _TheImageStack.findImageByGuid(_ImageGuid);
		long startTime = 0;
		long fileOpenTime = 0;
		long minMaxMeanStartTime = 0;
		long minMaxMeanEndTime = 0;
		long minMaxMeanTotal = 0;
		long endTime = 0;
		long totalTime = 0;
		try
		{
			startTime = System.currentTimeMillis();
			// Assume that the file path specified is an accurate representation of the image format
			FileFormat _FileFormat = ImageUtil.determineImageFileFormat(_FilePath);
			if (_FileFormat != null)
			{
				FiveDImage _LoadedImage = ImageUtil.createImage(_FileFormat);
				if (_LoadedImage instanceof TiffImage)
				{
					_LoadedImage = new TiffImage_RandomAccess();
				}
				if (_LoadedImage instanceof TiffImage)
				{
					((TiffImage) _LoadedImage).setMultiFileImagesSupported(false); //ensure multi file support is turned off
				}
				_LoadedImage.initializeDecoder(IDecoder.DECODER_TYPE.URI_DECODER, _FilePath);
				_LoadedImage.readMetaData();
	
				IFDEntry _TiffMetaDataEntry = ((TiffImage) _LoadedImage).findTag(65400, ((TiffImage) _LoadedImage).getTiffFrame(0, 0, 0).getIFDArray());
				if ((_TiffMetaDataEntry == null) && ((_ThumbnailGUID != null) && (_ThumbnailGUID.length() > 0) && (_ThumbnailGUID.equals(_ImageGuid))))
				{
					minMaxMeanStartTime = System.currentTimeMillis();
					MinMaxMean _MinMaxMean = new MinMaxMean(1, 1, 1);
					_MinMaxMean.computeMinMaxMeanValues(_LoadedImage);
					minMaxMeanEndTime = System.currentTimeMillis();
					minMaxMeanTotal = minMaxMeanEndTime - minMaxMeanStartTime;
					Debug.debug("_read5DImage :: minMaxMean compute time =  " + minMaxMeanTotal + " ms.");
					_LoadedImage.setFileChannelMinValue(0, _MinMaxMean.getChannelMin(0));
					_LoadedImage.setFileChannelMaxValue(0, _MinMaxMean.getChannelMax(0));
					_LoadedImage.setFileChannelMeanValue(0, _MinMaxMean.getChannelMean(0));
				}
				//set the label
				_LoadedImage.setChannelLabel(0, _TheImageStack.getProtocol().getChannelLabel(_ImageStackImage.getWaveIndex()));
				_Image = _LoadedImage;
				// Read the X and Y resolution tags
				IFDEntry _XResolutionTag = ((TiffImage) _Image).findTag(282, ((TiffImage) _Image).getTiffFrame(0, 0, 0).getIFDArray());
				IFDEntry _YResolutionTag = ((TiffImage) _Image).findTag(283, ((TiffImage) _Image).getTiffFrame(0, 0, 0).getIFDArray());
				float _PixelWidth = (float) (10000 / _XResolutionTag.getAsDouble(0)); // This is done to get um
				float _PixelHeight = (float) (10000 / _YResolutionTag.getAsDouble(0)); // This is done to get um
				_Image.setPixelDimension_um(0, _PixelWidth);
				_Image.setPixelDimension_um(1, _PixelHeight);

				endTime = System.currentTimeMillis();
				totalTime = endTime - startTime;
				Debug.debug("_read5DImage :: total time loading the tiff image: =  " + totalTime + " ms.");
				Debug.debug("_read5DImage :: difference  =  " + (totalTime - minMaxMeanTotal) + " ms.");
				// Generate a thumbnail for this image if none is cached
				if ((_ThumbnailGUID != null) && (_ThumbnailGUID.length() > 0))
				{
					if (_ThumbnailGUID.contains(_ImageGuid))
					{
						//if cache thumbnail does not exist then generate new thumbnail
						Dimension _ThumbnailSize = PerformanceManager.getSharedInstance().getAcquisitionThumbnailResolution();
						String thumbPath = PanelDataCacheManager2.getSharedInstance().getThumbnailImage(_ThumbnailGUID, false);
						if ((thumbPath == null) || (thumbPath.length() <= 0))
						{
							String _ParentDir = new File(_FilePath).getParent();
							String _ThumbDir = _ParentDir + java.io.File.separator + "thumbs";
							if (_MultiThreaded)
							{
								if ((_ThumbnailWidth > 0) && (_ThumbnailHeight > 0))
								{
									ThumbnailUtils.generateThumbnailMT(_ThumbnailWidth, _ThumbnailHeight, _Image, _ThumbDir, FileUtility.getFilenameNoSuffix(_ImageStackImage.getFilename()), _ThumbnailGUID, _Overwrite);
								}
								else
								{
									ThumbnailUtils.generateThumbnailMT(_ThumbnailSize.width, _ThumbnailSize.height, _Image, _ThumbDir, FileUtility.getFilenameNoSuffix(_ImageStackImage
											.getFilename()), _ThumbnailGUID, _Overwrite);
								}
							}
							else
							{
								if ((_ThumbnailWidth > 0) && (_ThumbnailHeight > 0))
								{
									ThumbnailUtils.generateThumbnail(_ThumbnailWidth, _ThumbnailHeight, _Image, _ThumbDir, FileUtility.getFilenameNoSuffix(_ImageStackImage.getFilename()), _ThumbnailGUID,
											_Overwrite);
								}
								else
								{
									ThumbnailUtils.generateThumbnail(_ThumbnailSize.width, _ThumbnailSize.height, _Image, _ThumbDir, FileUtility.getFilenameNoSuffix(_ImageStackImage.getFilename()),
											_ThumbnailGUID, _Overwrite);
								}
							}
						}
					}
					else
					{
						Debug.debug("Thumbguid was null ... that is odd");
					}

				}
			}
		}
		catch (Exception ex)
		{
			Debug.warn("Exception creating a 5DImage from the .tif from ImageStack", ex);
		}
		return _Image;
	}
	
	public static void RebuildImageExplorer(ImageStack _ImageStack, IBaseCompositeRenderer _ImageExplorer, String wellId, int fieldId, int zPos,
			int timePos)
	{
		// The main frame only tags the warning; a null stack leaves the explorer unchanged.
		BoxerAppWindow _MainFrame = BoxerAppWindow.getSharedInstance();

		if (_ImageStack != null)
		{
			_ImageExplorer.getDataReviewModel().setDRIWFZTIndices(_ImageStack, wellId, fieldId, zPos, timePos);
		}
		else
		{
			Debug.warn(_MainFrame, "handle() - Attempted to open image with a null image stack");
		}

	}

	/**
	 * This method executes the last request to open the image explorer
	 */
	public static void OpenImageInExplorer()
	{

		// Replays the last deferred request with _Force false. Because loading is set, the callee
		// skips its caching branch and applies the indices even if the explorer is still hidden.
		// The cache is cleared afterwards whether or not anything was replayed.
		if (m_ExplorerData != null)
		{
			// Set the loading flag to true
			m_ExplorerData.loading = true;
			// Open the cached request; the loading flag keeps it from being cached again
			OpenImageInExplorer(false, m_ExplorerData.imageStack, m_ExplorerData.imageExplorer, m_ExplorerData.explorerKey, m_ExplorerData.wellId, m_ExplorerData.fieldIndex, m_ExplorerData.zIndex,
					m_ExplorerData.tIndex);
		}
		// Clear the cached request
		m_ExplorerData = null;

	}

	public static _ExplorerData getExplorerData()
	{
		return m_ExplorerData;
	}

	public static void setExplorerData(_ExplorerData _ExplorerData)
	{
		m_ExplorerData = _ExplorerData;
	}

	/**
	 * Unless forced, a hidden explorer only records the request, overwriting any earlier one, for
	 * OpenImageInExplorer() to apply later. _ImageExplorer must be a JComponent for the isShowing
	 * check.
	 */
	public static void OpenImageInExplorer(boolean _Force, ImageStack _ImageStack, IBaseCompositeRenderer _ImageExplorer, String _ExplorerKey, String wellId, int fieldIndex, int zIndex, int tIndex)
	{
		// If we are not forcing the opening of the image and the image explorer is not showing
		if (!_Force && !(((JComponent) _ImageExplorer).isShowing()))
		{
			// If we have yet to initialise the member
			if (m_ExplorerData == null)
			{
				m_ExplorerData = new _ExplorerData();
			}
			// If the data is not being used to load the explorer right now
			if (!m_ExplorerData.loading)
			{
				// Cache off the attributes
				m_ExplorerData.imageStack = _ImageStack;
				m_ExplorerData.imageExplorer = _ImageExplorer;
				m_ExplorerData.explorerKey = _ExplorerKey;
				m_ExplorerData.wellId = wellId;
				m_ExplorerData.fieldIndex = fieldIndex;
				m_ExplorerData.tIndex = tIndex;
				m_ExplorerData.zIndex = zIndex;
				return;
			}
		}
		if (_ImageStack != null)
		{
			_ImageExplorer.getDataReviewModel().setDRIWFZTIndices(_ImageStack, wellId, fieldIndex, zIndex, tIndex);
		}
		else
		{
			Debug.warn("OpenImageInExplorer2() - Attempted to open image with a null image stack");
		}

	}

	/**
	 * Save the current well, field, z and time position and image stack.
	 * 
	 * @param _ImageExplorer
	 * @param wellId
	 * @param fieldIndex
	 * @param zPos
	 * @param timePos
	 * @param imageStack
	 */
	public static void saveExplorerData(DataReviewCompositeRenderer _ImageExplorer, String wellId, int fieldIndex, int zPos, int timePos, ImageStack imageStack)
	{
		// If we have yet to initialise the member
		if (m_ExplorerData == null)
		{
			// Records a request like the deferred branch of OpenImageInExplorer but leaves
			// explorerKey as it was; ignored while a replay is loading.
			m_ExplorerData = new _ExplorerData();
		}
		// If the data is not being used to load the explorer right now
		if (!m_ExplorerData.loading)
		{
			// Cache off the attributes
			m_ExplorerData.imageStack = imageStack;
			m_ExplorerData.imageExplorer = _ImageExplorer;
			m_ExplorerData.wellId = wellId;
			m_ExplorerData.fieldIndex = fieldIndex;
			m_ExplorerData.tIndex = timePos;
			m_ExplorerData.zIndex = zPos;
			return;
		}
	}

	public static boolean isActionable(ISingleRendererContainer source, List<? extends ISingleRendererContainer> all)
	{
		// The assert runs only with assertions enabled; otherwise a null source fails on the next
		// line. Every container in all must already have a data review model, or the loops throw.
		assert (source != null);

		// for init case when the source has no data review model yet
		if (source.getFocusedImagePanel().getDataReviewModel() == null)
		{
			return true;
		}

		// Any container flagged no-actions blocks every source.
		for (ISingleRendererContainer r : all)
		{
			if (r.getFocusedImagePanel().getDataReviewModel().isNoActions())
			{
				return false;
			}
		}

		if (source.getFocusedImagePanel().getDataReviewModel().isFocusWindow())
		{
			return true;
		}
		if (!source.getFocusedImagePanel().getDataReviewModel().isSlaved())      // fall out case only source is not actionable
		{
			return false;
		}
		// A slaved source that is not the focus window follows the first focus window in the list:
		// actionable only if that window is slaved too, and not at all when no focus window
		// exists.
		boolean isFocusedActionable = false;
		for (ISingleRendererContainer r : all)
		{
			if (r.getFocusedImagePanel().getDataReviewModel().isFocusWindow())
			{
				isFocusedActionable = r.getFocusedImagePanel().getDataReviewModel().isSlaved();
				break;
			}
		}

		return isFocusedActionable;
	}

	/*************************************************************************************************************************
	 * 
	 * Inner class for managing the caching off of image explorer data. This is of use when the image explorer is not
	 * showing yet.
	 */
	private static class _ExplorerData
	{
		/**
		 * loading is set only while OpenImageInExplorer() replays this request; the whole object
		 * is then discarded.
		 */
		public boolean loading = false;
		public ImageStack imageStack;
		public IBaseCompositeRenderer imageExplorer;
		public String explorerKey;
		public String wellId;
		public int fieldIndex;
		public int zIndex;
		public int tIndex;
	}

}
