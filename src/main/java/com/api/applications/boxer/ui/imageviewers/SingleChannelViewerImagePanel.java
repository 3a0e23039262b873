/*
 * Shows one channel of the data review image stack and reloads it whenever the data review model
 * reports a change of time, z, field, well or image selection. refresh works out a padded size
 * from the protocol camera's adjusted columns and rows divided by binning, stores it, then calls
 * _loadImage. _loadImage turns the model's field, z, time, channel and well into image GUIDs, gets
 * the file name from the shared panel data cache, and reads a padded 5D image into the canvas. If
 * no GUID or file is found, the user is notified and image and overlay drawing are switched off.
 * Cell counting and focus finder ROI overlays can be added as overlay renderers, and InstanceCount
 * goes up once per construction and down in release.
 */
package com.api.applications.boxer.ui.imageviewers;

import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.protocoldesign.Camera;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.models.StatusBarModel;
import com.api.applications.boxer.ui.datareview.renderers.DataReviewRendererUtils;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.utils.PanelDataCacheManager2;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.WellInfo;
import com.api.image.FiveDImage;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.tools.cellcounting.CellCountingModel;
import com.api.tools.cellcounting.CellCountingOverlayRenderer;
import com.api.tools.displayscaling.DisplayScalingModel;
import com.api.ui.renderers.FocusFinderROIOverlayRenderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.image.RasterFormatException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Viewer image panel that shows a single channel of the data review image stack
 * and reloads it when the data review model's selection changes.
 */
public class SingleChannelViewerImagePanel extends ViewerImagePanel implements PropertyChangeListener {
    /**
     * Static, so shared by all panels: raised once for each panel built and lowered in release.
     */
    public static int InstanceCount = 0;
    /**
     * Set only by the five-argument constructor; null for panels built any other way.
     */
    private CellCountingModel m_CellCountingModel;
    /**
     * Null unless the five-argument constructor ran, which makes displayCellCountingOverlay do
     * nothing on other panels.
     */
    private CellCountingOverlayRenderer m_CellCountingOverlayRenderer;
    /**
     * Created on the first displayFocusFinderROIOverlay call and reused after that.
     */
    private FocusFinderROIOverlayRenderer m_FocusFinderROIOverlayRenderer = null;
    
    /**
     * Target size handed to readPadded5DImage; -1 means no camera was found. refresh overwrites
     * both values before each load.
     */
    private int m_PaddedWidth = -1;
    private int m_PaddedHeight = -1;

	/**
	 * Creates the panel, scales the image to fit and registers as listener on the model.
	 * @param appWindow - the owning {@link com.api.applications.boxer.ui.frames.BoxerAppWindow}
	 */
    public SingleChannelViewerImagePanel(BoxerAppWindow appWindow, IDataReviewViewerModel model, DisplayScalingModel displayScalingModel, StatusBarModel statusBarModel) 
    																throws IllegalArgumentException,
    																	   RasterFormatException,
    																	   FailedToAllocateMemoryException {
    	super(appWindow, model, displayScalingModel, statusBarModel);
        this.setScaleToFit(true); // changes to the default settings
        // A null model is accepted; no listener is registered then, so model events never refresh
        // this panel.
        if (model != null) {
        	model.addPropertyChangeListener(this); // reload when the model's selection changes
        }
        // Only this constructor increments, and the other constructors delegate to it, so every
        // panel is counted exactly once.
        InstanceCount++;
    }
    
    public SingleChannelViewerImagePanel(BoxerAppWindow appWindow, IDataReviewViewerModel model) 
    																throws IllegalArgumentException,
    																	   RasterFormatException,
    																	   FailedToAllocateMemoryException {
    	this(appWindow, model, null, null); // no display scaling model and no status bar model
    }
    
    /**
     * Creates the panel and additionally sets up a disabled cell counting overlay.
     * @param appWindow - the owning {@link com.api.applications.boxer.ui.frames.BoxerAppWindow}
     * @param cellCountingModel - the cell counting model for the overlay; a new one is created if null
     */
    public SingleChannelViewerImagePanel(BoxerAppWindow appWindow, IDataReviewViewerModel model, DisplayScalingModel displayScalingModel, StatusBarModel statusBarModel, CellCountingModel cellCountingModel) 
    																throws IllegalArgumentException,
    																	   RasterFormatException,
    																	   FailedToAllocateMemoryException {
    	
    	// Delegates first, so the base panel already exists and is counted before the overlay is
    	// attached.
    	this(appWindow, model, displayScalingModel, statusBarModel);

    	if (cellCountingModel == null) {
    		this.m_CellCountingModel = new CellCountingModel();
    	} else {
    		this.m_CellCountingModel = cellCountingModel; // else use given model
    	}
    	
        // The overlay starts hidden with a yellow border; displayCellCountingOverlay turns it on
        // and can change the color.
        this.m_CellCountingOverlayRenderer = new CellCountingOverlayRenderer(this.m_CellCountingModel);
        this.m_CellCountingOverlayRenderer.setBorderColor(Color.yellow);
        this.m_CellCountingOverlayRenderer.setEnabled(false);
        this.addOverlayRenderer(this.m_CellCountingOverlayRenderer);
    }
    
    /**
     * Only stores the values; they take effect at the next _loadImage, and refresh replaces them
     * with the camera-derived size.
     */
    public void setPaddedSize(int paddedWidth, int paddedHeight) {
    	this.m_PaddedWidth = paddedWidth;
    	this.m_PaddedHeight = paddedHeight;
    }
    
    /**
     * Reloads the image when the selected time, z, field, well or image changes.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Process notifications from the image model.
        if (evt.getPropertyName().equals("DataReview.t_change") ||
        	evt.getPropertyName().equals("DataReview.z_change") || 
            evt.getPropertyName().equals("DataReview.f_change") ||
        	evt.getPropertyName().equals("DataReview.wellid_change") ||
        	evt.getPropertyName().equals("DataReview.iwfctz_change")) 
        {
        	// Other property names are ignored; each matching event re-reads the image from file
        	// through refresh.
        	refresh();
        }
    }
    
   
    /**
	 * Shows or hides the cell counting overlay.
	 * @param visible
	 */
    public void displayCellCountingOverlay(boolean visible) {
    	// Passing null keeps the current border color.
    	displayCellCountingOverlay(visible, null);
    }
    
    /**
	 * Shows or hides the cell counting overlay, optionally with a new border color.
	 * @param visible
	 */
    public void displayCellCountingOverlay(boolean visible, Color c) {
    	// Does nothing when the panel was built without a cell counting overlay.
    	if (this.m_CellCountingOverlayRenderer != null) {
    		this.m_CellCountingOverlayRenderer.setEnabled(visible);
    		if (c != null) {
    			this.m_CellCountingOverlayRenderer.setBorderColor(c);
    		}
    		// Calls the inherited refresh(boolean) overload rather than this class's no-argument
    		// refresh.
    		this.refresh(false);
    	}
	}
    
    /**
     * On the first call, the renderer is built with a red 1-pixel dashed stroke (the single dash
     * length of 8 is used for both dashes and gaps), bound to the image canvas and added as an
     * overlay; later calls only update the ROI settings and visibility.
     */
    public void displayFocusFinderROIOverlay(boolean visible, CameraRoiSettings camRoiSettings) {
    	if (m_FocusFinderROIOverlayRenderer == null) {
    		float[] dashArray = new float[1];
			dashArray[0] = 8f;
    		this.m_FocusFinderROIOverlayRenderer = new FocusFinderROIOverlayRenderer(Color.red, 
    				new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dashArray, 0.0f));
    		this.m_FocusFinderROIOverlayRenderer.setImageCanvas(this.getImageCanvas());
    		this.addOverlayRenderer(this.m_FocusFinderROIOverlayRenderer);
    	}
    	
    	// Settings are updated on every call, including calls that hide the overlay.
    	this.m_FocusFinderROIOverlayRenderer.setCameraRoiSettings(camRoiSettings);
    	this.m_FocusFinderROIOverlayRenderer.setEnabled(visible);
    }
    
    
   @Override
   public void release() {
   	 // Removes this panel as listener and then releases the data review model, before the zoom
   	 // listener is detached and the base panel is released.
   	 if(getDataReviewModel() != null){
   		 getDataReviewModel().removePropertyChangeListener(this);
   		 getDataReviewModel().release();
   	 }
   	 if (this.getZoomModel()!= null) {
   		 this.getImageCanvas().removeActionListener(this.getZoomModel());
   	 }
   	
   	super.release();
   	// Each call decrements, so the count stays correct only if release runs once per panel.
   	InstanceCount--;
   }
   
   /**
    * Example: 2048 adjusted columns and 2048 rows at binning 2 give 1024 x 1024, and integer
    * division turns 2047 / 2 into 1023. Both values stay -1 if the model, stack, protocol or
    * camera is missing.
    */
   public void refresh() {
    	// pad the image to the binned camera size
    	int paddedWidth = -1, paddedHeight = -1;
    	Camera camera;
    	if (this.m_Model!= null && this.m_Model.getDRImageStack() != null && this.m_Model.getDRImageStack().getProtocol() != null) {
    		camera = this.m_Model.getDRImageStack().getProtocol().getCamera();
    		if (camera != null) {
    			paddedWidth = camera.getAdjustedCols()/camera.getBinning();
    			paddedHeight = camera.getAdjustedRows()/camera.getBinning();
    		}
    	}
    	
    	// Stored before loading because _loadImage reads the fields, not these locals.
    	this.setPaddedSize(paddedWidth, paddedHeight);
    	this._loadImage();
    	
    }
   
   /**
	 * Loads the image selected by the data review model into the panel.
	 */
	protected void _loadImage() {
		IDataReviewViewerModel dataReviewModel = this.getDataReviewModel();
		
		// With no model or stack, it returns without notifying anyone, and the canvas keeps what
		// it last drew.
		if (dataReviewModel == null || dataReviewModel.getDRImageStack() == null) {
			return;
		}
		
		ImageStack imageStack = 	dataReviewModel.getDRImageStack();
		
		int fieldIndex = 	dataReviewModel.getDRFieldIndex();
		// Negative z, time and channel indices are clamped to 0; the field index is used as given.
		int drZIndex = 		dataReviewModel.getDRZIndex(); if (drZIndex < 0) drZIndex = 0;
		int drTimeIndex = 	dataReviewModel.getDRTimeIndex();     if (drTimeIndex < 0) drTimeIndex = 0;
		int channelIndex = 	dataReviewModel.getDRChannelIndex(); if (channelIndex < 0) channelIndex = 0;
		// The stack is searched by well label, so the model's well id is converted first.
		String wellLabel = 	WellInfo.wellIdToWellLabel(dataReviewModel.getDRWellId());
		
		ImageStack.ChannelConsistency consistency = imageStack.hasConsistentChannels();
		
		// When channels have inconsistent or mixed z layouts, a channel with a single z step is
		// looked up at z 0, so a selected z of 5 becomes 0 there. channelIndex indexes the
		// protocol's wavelength list and must be below its size.
		if (consistency == ImageStack.ChannelConsistency.INCONSISTENT || consistency == ImageStack.ChannelConsistency.MIXED_CONSISTENT) {
			 int midiZ = imageStack.findLargestMidZOfAllWavelengths();
			 Wavelength wav = (Wavelength)imageStack.getProtocol().getWavelengths().get(channelIndex);				
			 int width = drZIndex - midiZ;
			 // a channel with a single z step only has z index 0
			 if (wav.getNumZ_steps(true)== 1) {
				 drZIndex = 0;                     
       }
		}
		// Both lookups take the same indices. The exact-plane GUID decides whether anything is
		// loaded, and the mid-z GUID is only passed on to readPadded5DImage.
		String imageGUID = imageStack.findGuidByFTZC (channelIndex, fieldIndex, drTimeIndex, drZIndex, wellLabel);
		String imageGUIDMidZ = imageStack.findGuidByFTMidZC (channelIndex, fieldIndex, drTimeIndex, drZIndex, wellLabel);
		// A shared instance that maps image GUIDs to file names.
		PanelDataCacheManager2 cacheMgr = PanelDataCacheManager2.getSharedInstance();
		
		// Can be null; it is used only to set the cached image's focus position below.
		Image imageTmp = imageStack.findImageByGuid(imageGUID);
		
		String imageFileName = null;
			// A null or empty GUID is reported as invalid data, and a null or empty file name as a
			// missing file.
			if(imageGUID != null && imageGUID.length() > 0){
				imageFileName = cacheMgr.getImage(imageGUID);
				if(imageFileName != null && imageFileName.length() > 0){
					
					Debug.debug ("Loading _read5DImage() from _handleDoubleClick2() :: file = " + imageFileName + "\n");
					// Padding uses the size from the last refresh, or -1 when no camera was known.
					FiveDImage img5D = DataReviewRendererUtils.readPadded5DImage(this.getDataReviewModel().getDRImageStack(), imageFileName, imageGUID, imageGUIDMidZ, m_PaddedWidth, m_PaddedHeight);
					try {
						try {
							// The loaded plane is tagged with the selected time and z indices.
							img5D.setDummyTimePointIndex(drTimeIndex);
							img5D.setDummyZSectionIndex(drZIndex);
							int tempScale = _getScale(img5D);
							// A scale of 0 falls back to 10.
							if (tempScale == 0)
								tempScale = 10;
							
							this.set5DImageCopySrcImage(img5D, this.getImageCenterPoint(), tempScale);
					        getImageCanvas().setDrawingImage(true);
					        getImageCanvas().setDrawingOverlays(true);	

					        // set field and well index on the cached image
							this.getCachedScannerImage().setFieldIndex(dataReviewModel.getDRFieldIndex());
							this.getCachedScannerImage().setWellID(dataReviewModel.getDRWellId());
							if (imageTmp != null)this.getCachedScannerImage().setStagePositionZ_cc((float)imageTmp.getFocusPosition_cc_um());
							
							// Runs only after the image and cached image fields are set; an
							// exception earlier in the block skips this close.
							img5D.close();
						} catch (Exception e) {
							// Any exception while installing the image is printed and swallowed,
							// so no user notification follows.
							e.printStackTrace();
						}
					} finally {
						
					}									
							
				}else{
					// The message names the channel when the model has one.
					if(this.getDataReviewModel() != null && this.getDataReviewModel().getDRChannel() != null){
						EventNotifier.notifyMainFrameRequest(2, "The single channel image for " + this.getDataReviewModel().getDRChannel() + " was not loaded because the file could not be found", true);
					}else{
						EventNotifier.notifyMainFrameRequest(2, "The single channel image was not loaded because the file could not be found", true);
					}
					
					// Drawing is turned off so the previous image and overlays are no longer
					// shown.
					getImageCanvas().setDrawingImage(false);
					getImageCanvas().setDrawingOverlays(false);
					setImageReady(true);
					setImageReady(false);
				}
			}else{
				if(this.getDataReviewModel() != null && this.getDataReviewModel().getDRChannel() != null){
					EventNotifier.notifyMainFrameRequest(2, "The single channel image for " + this.getDataReviewModel().getDRChannel() + " was not loaded because the data are invalid", true);
				}else{
					EventNotifier.notifyMainFrameRequest(2, "The single channel image was not loaded because the data are invalid", true);
				}
				
				getImageCanvas().setDrawingImage(false);
				getImageCanvas().setDrawingOverlays(false);
				setImageReady(true);
				setImageReady(false);
			}
	}

	/**
	 * The first image after the zoom flag is cleared gets a fit-to-window scale; every later call
	 * returns getScale(), so the user's zoom carries over across time, z and well changes.
	 */
	protected int _getScale(FiveDImage image){
        boolean fitImage;
		if(!isZoomSet()){
			fitImage = true;
		}else{
			fitImage = false;
		}
		if(!fitImage) return getScale();
		else{
			// first image: zoom to fit, later images keep the current zoom
			int scaleFactor = determineZoomToFitScale(image);
			// Setting the flag here is what limits the fit branch to one run per zoom reset.
			setZoomSet(true);
			return scaleFactor;
		}

	}		

}
