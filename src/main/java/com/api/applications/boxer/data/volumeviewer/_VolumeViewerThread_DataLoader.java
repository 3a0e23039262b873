package com.api.applications.boxer.data.volumeviewer;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.PlateMap;
import com.api.applications.boxer.data.protocoldesign.ZDimensionParameters;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.framework.util.Debug;
import com.api.scripting.IJyImageStackImage;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * _VolumeViewerThread_DataLoader
 * This class lets us load image data in a background thread
 * 
 */
@SuppressWarnings("RedundantThrows")
class _VolumeViewerThread_DataLoader extends SwingWorker<Void,Void> {

///////////////////////////////////////////////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Constructs the thread in which a model's data is loaded  
     * @param m_Model the model in which image data is loaded
     * @param createFrames if true, frames are created when the thread is terminated   
     */
    public _VolumeViewerThread_DataLoader(VolumeViewerDataModel m_Model, boolean createFrames) { 
        this.m_Model = m_Model;
        this.m_CreateFrames = createFrames;
        // Filled on the background thread and read in done(), which SwingWorker runs on the event
        // dispatch thread after doInBackground returns.
        m_UpdatedChannels = new ArrayList<>();
    }    

///////////////////////////////////////////////////////////////////////////////////////////////////
// Overrides of SwingWorker
///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected Void doInBackground() throws Exception {
        // Exceptions are logged and kept for done(), which reports the failure and creates no
        // frames. Channels added to the model before a failure stay there.
        try {
            // Iterate through all channels in the image stack to load data. Notify changes in status
            // as images are retrieved
            m_Model.setState(VolumeViewerResources.State.LOADING_DATA);
            // With no image stack nothing is loaded, yet done() still marks loading as finished.
            if(m_Model.getJyImageStack() != null) {
                // Collect below the indices of the channels which have had data loaded.
                for(Integer channel : m_Model.getChannelIndices()) {
                    // Channels that already hold data are skipped, so rerunning the loader fetches
                    // only new channels, and only those are passed to updateFrames.
                    if(m_Model.isChannelDataLoaded(channel)) {
                        // Data has already been loaded for this channel, so skip
                        continue;
                    }
                    String status = "Loading images for channel " + channel;
                    m_Model.notifyPropertyChange(VolumeViewerResources.STATUS_MSG_PROPERTY, 
                            status, null);
                    m_UpdatedChannels.add(channel);

                    IDataReviewViewerModel drModel = m_Model.getDRModel();
                    // This selects the channel and the field index, but not the Z section
                    List<IJyImageStackImage> jyImages = m_Model.getJyImageStack().queryImages(
                            channel, drModel.getDRFieldIndex(), drModel.getDRTimeIndex(),
                            null, drModel.getDRWellId());
                    // Copy data
                    short[][][] channel_data = new short[jyImages.size()][][];
                    // Slot i holds the i-th image in the order queryImages returned them, and no
                    // sorting by Z is done here.
                    int index = 0;
                    for(IJyImageStackImage jyImage : jyImages) {
                        status = "   Loading " + jyImage.getFilename();
                        m_Model.notifyPropertyChange(VolumeViewerResources.STATUS_MSG_PROPERTY,
                                status, null);
                        short[][] plane = jyImage.getRawDataShort();   
                        channel_data[index++] = plane;
                    }
                    m_Model.addChannelData(channel, channel_data);

                    // Set the Z clip range from the start index and the number of Z sections
                    ZDimensionParameters zdim = _getZDimensionParameters(drModel);
                    // Example: start index 2 with 10 Z sections gives a clip range of 2 to 12.
                    // With no Z parameters the start falls back to 0.
                    int startIndex = (zdim != null) ? zdim.getStart_index() : 0;
                    int endIndex = startIndex + drModel.getDRMaxNumberOfZSections();
                    // This runs once per loaded channel, using the same viewer model each time, so
                    // every pass sets the same full range and makes the clip equal to it.
                    m_Model.setZClipRange(startIndex,endIndex);
                    m_Model.setZClip(startIndex,endIndex,false);
                }
            }

        } catch(Exception e) {
            m_Error = true;
            Debug.warn("Data load failed",e);
        }
        return null;        
    }
    
    // This is called on the event dispatch thread once the image loading has
    // completed
    @Override
    public void done() {
        // Indicate that the loading thread has terminated
        m_Model.setState(VolumeViewerResources.State.LOADING_DATA_DONE);
        m_Model.notifyPropertyChange(
                VolumeViewerResources.STATUS_MSG_PROPERTY,
                m_Error ? "Image data load failed" : "Done loading image data",null);
        
        // The state stays at LOADING_DATA_DONE here, and updateFrames receives only the channels
        // loaded in this run.
        if(m_CreateFrames && !m_Error) {
            // This will cause the frames that display the channels to be created if necessary
            m_Model.updateFrames(VolumeViewerResources.ResetReason.CHANNEL_DATA_CHANGED,
                    m_UpdatedChannels);  
        } else {
            m_Model.setState(VolumeViewerResources.State.IDLE);
        }            
    }    
    
///////////////////////////////////////////////////////////////////////////////////////////////////
// Private methods
///////////////////////////////////////////////////////////////////////////////////////////////////
    
    private ZDimensionParameters _getZDimensionParameters(IDataReviewViewerModel model) {
        // Returns null if any link from the model to the Z parameters is missing.
        if(model != null) {
            ImageStack imageStack = model.getDRImageStack();
            if(imageStack != null) {
                AcquisitionProtocol protocol = imageStack.getProtocol();
                if(protocol != null) {
                    PlateMap plateMap = protocol.getPlateMap();
                    if(plateMap != null) {
                        return plateMap.getZdimensionsParameters();
                    }
                }
            }
        }
        return null;
    }         

///////////////////////////////////////////////////////////////////////////////////////////////////
// Private data
///////////////////////////////////////////////////////////////////////////////////////////////////

    // The model passed to the thread's constructor
    private final VolumeViewerDataModel m_Model;
    
    // If true, frames representing channels are created when data loading is complete
    private boolean m_CreateFrames;
    
    // Channels which had data loaded into the volume viewer data model
    private List<Integer> m_UpdatedChannels;

    // True when loading failed, so that done() reports it instead of creating frames
    private boolean m_Error;
    
} // END class _VolumeViewerThread_DataLoader
