package com.api.applications.boxer.data.volumeviewer;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.applications.boxer.ui.datareview.models.DataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.utils.SaveAviMovieUtility;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.image.FiveDImage;
import com.api.iwl.util.PerfUtil;
import com.api.scripting.IJyImageStack;
import com.api.scripting.IJyImageStackImage;
import com.api.scripting.impl_p.JyImageStack;
import com.api.tools.displayscaling.DisplayScalingModel;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Data model for volume viewer.
 */
public class VolumeViewerDataModel implements PropertyChangeListener
{
   /** The property change support. */
   private final PropertyChangeSupport pcs = new PropertyChangeSupportEDT(this);
   
   /**
    * Placeholder until setJyImageStack derives an ROI from the first image.
    */
   private Rectangle m_ROI = new Rectangle(0, 0, 64, 64);

   /** The JyImageStack object for the current stack. */
   private IJyImageStack m_IJyImageStack;
   /** The DataReviewViewerModel object */
   private IDataReviewViewerModel m_DRModel = new DataReviewViewerModel();
   /** Map of 3D data for each channel. */
   private _VolumeViewerChannelData m_ChannelDataMap = new _VolumeViewerChannelData();
   /** Array of projected data (rotation frames). */
   private _VolumeViewerProjectedData[] m_Frames = new _VolumeViewerProjectedData[VolumeViewerResources.NFRAMES];
   /** Array of buffered images (rotation frames). */
   private BufferedImage[] m_BufferedFrames = new BufferedImage[VolumeViewerResources.NFRAMES];
   /** The navigation image. */
   private BufferedImage m_NavigationImage = null;
   /** Channels that are rendered (skipped unless in this list). Optimization. */
   private List<Integer> m_ChannelIndices = new ArrayList<Integer>();
   /** The min/max values for each projected data. */
   private Map<Integer, Point2D> m_ProjectedDataMinMaxMap = new HashMap<Integer, Point2D>();
   /** The scaling model. */
   private DisplayScalingModel m_ScalingModel = new DisplayScalingModel("VolumeViewer");
   /** The assigned color for each channel. */
   private Map<Integer, Color> m_AssignedColors = new HashMap<Integer, Color>();
   /** The state of the data model. */
   private volatile VolumeViewerResources.State m_State = VolumeViewerResources.State.INIT_NO_IMAGE_STACK;
   /** The current frame that is displayed on the screen. */
   private int m_CurrentFrame = 0;
   /** The projector thread. There will never be more than 1 instance of this at a time. */
   private _VolumeViewerThread_FrameCreator m_FrameCreator;
   
   /** The current projection type. */
   private VolumeViewerResources.DisplayMode m_DisplayMode = VolumeViewerResources.DisplayMode.RENDER;
   /** The warnings generated when the image stack data was loaded. */
   private List<String> m_Warnings = new ArrayList<String>();
   /** The lower bound for the z-clip. */
   private int m_ZClipMin;
   /** The upper bound for the z-clip. */
   private int m_ZClipMax;
   /** The lower bound for the z-clip range. */
   private int m_ZClipRangeMin = 0;
   /** The upper bound for the z-clip range. */
   private int m_ZClipRangeMax;
   
   /**
    * Construct an instance of the volume viewer data model.
    */
   public VolumeViewerDataModel()
   {
      // The model reloads on well, field, time and wavelength changes from its own
      // DataReviewViewerModel.
      m_DRModel.addPropertyChangeListener(this);
   }

   /**
    * Event handler for property changes.
    * 
    * @param evt The property change event.
    */
   @Override
   public void propertyChange(PropertyChangeEvent evt)
   {
      String key = evt.getPropertyName();

      if (key.equals("DataReview.wv_change"))
      {
         // reload the data (complete reload since channel(s) have changed)
         loadData(VolumeViewerResources.ResetReason.DATA_CHANGE, null);
      }
      else if (
         key.equals("DataReview.wellid_change") ||
         key.equals("DataReview.f_change") ||
         key.equals("DataReview.t_change"))
      {
         // loadData returns early while the state is LOADING_IMAGE_STACK_START. The volumes are
         // cleared here first, so they are dropped even when that check skips the reset.
         m_ChannelDataMap.clear();
         loadData(VolumeViewerResources.ResetReason.DATA_CHANGE, null);
      }
   }
   
   /**
    * Send a property change event. Uses a swing helper class to allow running the handlers on the EDT.
    * 
    * @param key                 The key for the change (i.e. VV.roi).
    * @param oldValue            The old value.
    * @param newValue            The new value.
    */
   public void notifyPropertyChange(String key, Object oldValue, Object newValue)
   {
      pcs.firePropertyChange(key, oldValue, newValue);
   }
   
   /**
    * Reset the volume viewer and do proper cleanup.
    * 
    * @param reason The reason the data model is being reset (indicates what and how the resets are done).
    * @param args   Optional arguments.
    */
   @SuppressWarnings("unchecked")
   public void reset(VolumeViewerResources.ResetReason reason, Object ... args)
   {
      // Runs before any cache is touched, so a frame creation in progress is stopped first.
      _stopFrameCreation();
      
      if (reason == VolumeViewerResources.ResetReason.IMAGE_STACK_CHANGE)
      {
         m_AssignedColors.clear();
         m_ChannelDataMap.clear(); // since image stack changed, all data is dirty and must be regenerated
         
         // remove all channels but the first one (TODO: pass in preferred channels)
         m_ChannelIndices.clear();
         // After a new stack, only channel 0 is selected.
         m_ChannelIndices.add(0);
         
         // when the image stack changes, we reset the scaling min/max for ALL channels
         Point2D.Double zero = new Point2D.Double(0, 0);
         // Channels 0 to 14 get a zero display range, and a zero range makes the navigation image
         // use auto contrast. Channels from 15 up keep their previous range.
         for (int i = 0; i < 15; i++)
         {
            setScalingMinMax(i, zero);
         }
         
         Arrays.fill(m_Frames, null);

         // reset the projected min/max values
         m_ProjectedDataMinMaxMap.clear();
         
      }
      else if (reason == VolumeViewerResources.ResetReason.DATA_CHANGE)
      {
         m_ChannelDataMap.clear(); // since data changed, all data is dirty and must be regenerated
         Arrays.fill(m_Frames, null);
         
         // when the data changes, the scaling model min/max do not change. the displayed image is different though (looks the same on screen but underlying pixel values are different)
         m_ProjectedDataMinMaxMap.clear();
      }
      else if (reason == VolumeViewerResources.ResetReason.ROI_CHANGE || reason == VolumeViewerResources.ResetReason.ZCLIP_CHANGE)
      {
         Arrays.fill(m_Frames, null);

         // when the roi or zclip changes, the min/max values (but not the scaling model) will also change
         m_ProjectedDataMinMaxMap.clear();

         // for now we just always recreate all frames. we may want to optimize to invalidate only the buffered images that don't match the new roi
      }
      else if (reason == VolumeViewerResources.ResetReason.CHANNEL_DATA_CHANGED)
      {
         assert(args.length > 0);

         // args[0] must be a List<Integer> for the channel reasons. loadData and updateFrames pass
         // their list as the single vararg, so a null list arrives as args[0] == null. Only the
         // branches that never read args tolerate that. The assert is active only when assertions
         // are enabled.
         List<Integer> channelList = (List<Integer>)args[0];
         for (Integer channelIndex : channelList)
         {
            for (_VolumeViewerProjectedData tempData : m_Frames)
            {
               if (tempData != null)
               {
                  // The frames are kept, and only this channel's projected plane is dropped, so
                  // the frames still hold the other channels' planes.
                  tempData.remove(channelIndex); // don't need to delete the frames, just the channel data
               }
            }

            m_ProjectedDataMinMaxMap.remove(channelIndex); // projected min/max for the channel no longer valid, so remove it from the map
         }
      }
      else if (reason == VolumeViewerResources.ResetReason.CHANNEL_ADDED)
      {
         assert(args.length > 0);
         
         List<Integer> channelList = (List<Integer>)args[0];
         
         // Only the first index of the list is added, with no duplicate check. toggleChannelIndex
         // chooses this reason only when the index is not already selected.
         m_ChannelIndices.add(channelList.get(0));
      }
      else if (reason == VolumeViewerResources.ResetReason.CHANNEL_REMOVED)
      {
         assert(args.length > 0);
         
         List<Integer> channelList = (List<Integer>)args[0];
         
         Integer removeChannelIndex = channelList.get(0);
         
         // removeChannelIndex is an Integer, so this calls List.remove(Object) and removes the
         // channel by value. With an int it would remove by position instead.
         m_ChannelIndices.remove(removeChannelIndex);
         m_ChannelDataMap.remove(removeChannelIndex); // removing the channel means loading it again if the user re-adds the channel later
         for (_VolumeViewerProjectedData tempData : m_Frames)
         {
            if (tempData != null)
            {
               tempData.remove(removeChannelIndex); // don't need to delete the frames, just the channel data
            }
         }
         m_ProjectedDataMinMaxMap.remove(removeChannelIndex); // projected min/max for the channel no longer valid, so remove it from the map
      }
      
      // The navigation image is built from the whole channel volumes, not from the ROI, so only an
      // ROI change keeps it. The buffered frames are dropped for every reason.
      if (reason.equals(VolumeViewerResources.ResetReason.ROI_CHANGE) == false)
      {
         m_NavigationImage = null;
      }
      Arrays.fill(m_BufferedFrames, null);
   }

   /**
    * Attempts to toggle the channel index depending on whether or not it's selected currently.
    * 
    * @param channelIndex  The channel index.
    */
   public void toggleChannelIndex(Integer channelIndex)
   {
      // first store off whether the index is selected before we make any modifications
      String changeKey = null;
      VolumeViewerResources.ResetReason resetReason = null;
      // Decided before loadData, because the reset inside it changes m_ChannelIndices.
      if (m_ChannelIndices.contains(channelIndex))
      {
         resetReason = VolumeViewerResources.ResetReason.CHANNEL_REMOVED;
         changeKey = "VV.channel_removed";
      }
      else
      {
         resetReason = VolumeViewerResources.ResetReason.CHANNEL_ADDED;
         changeKey = "VV.channel_added";
      }
      
      // create the list for the reset function call
      List<Integer> channelIndices = new ArrayList<Integer>();
      channelIndices.add(channelIndex);
      
      // call reset reload the data for the channel
      loadData(resetReason, channelIndices);
      
      // and finally send an event to update the ui, etc.      
      notifyPropertyChange(changeKey, null, channelIndex);
   }

   /**
    * Set the assigned color for the channel.
    * 
    * @param channelIndex The channel index.
    * @param color        The color.
    */
   public void setAssignedColor(Integer channelIndex, Color color)
   {
      m_AssignedColors.put(channelIndex, color);
      notifyPropertyChange("VV.assigned_color", -1, channelIndex);
   }

   /**
    * Get the assigned color for the channel.
    * 
    * @param channelIndex The channel index.
    * @return The color.
    */
   public Color getAssignedColor(Integer channelIndex)
   {
      // An explicitly assigned colour takes precedence over the protocol's emission filter.
      // Assigned colours are cleared only by an image stack change.
      if (m_AssignedColors.containsKey(channelIndex))
      {
         return m_AssignedColors.get(channelIndex);
      }

      if (m_DRModel != null && m_DRModel.getDRImageStack() != null && m_DRModel.getDRImageStack().getProtocol() != null)
      {
         // if the channel doesn't exist, do not return any colors (return white to indicate this error)
         List<Wavelength> wavelengthList = m_DRModel.getDRImageStack().getProtocol().getWavelengths();
         if (wavelengthList != null && channelIndex >= 0)
         {
            // if there is a wavelength, use the emission filter to determine the channel color (if no wavelength, just use white)
            if (wavelengthList.size() > channelIndex && wavelengthList.get(channelIndex) != null)
            {
               // Only a positive emission filter gives a colour; otherwise the method falls
               // through to white.
               int emissionFilter = m_DRModel.getDRImageStack().findEmissionFilterByWavelengthIndex(channelIndex);
               if (emissionFilter > 0)
               {
                  return FiveDImage.wavelength2RGB(emissionFilter);
               }
            }
         }
      }

      return Color.white;
   }
   
   /**
    * Determines if the channel index is included in the currently selected indices.
    * 
    * @param channelIndex The channel index.
    * @return true if the channel index is selected.
    */
   public boolean isSelectedChannelIndex(Integer channelIndex)
   {
      return (m_ChannelIndices.contains(channelIndex));
   }
   
   public void setChannelIndices(List<Integer> channelIndices)
   {
      m_ChannelIndices.clear();
      // Copies the entries, so the caller's list is not kept.
      m_ChannelIndices.addAll(channelIndices);
   }
   
   public List<Integer> getChannelIndices()
   {
      // Returns the live list, not a copy; reset and both render methods read this same list.
      return m_ChannelIndices;
   }

   /**
    * Get the current frame (the frame index shown on screen, i.e. 0 to 17). To get the corresponding buffered image, just perform a mod on the frame count
    * (frameCount % 18).
    * 
    * @return The frame index (0 to 17).
    */
   public int getCurrentFrame()
   {
      return m_CurrentFrame;
   }
   
   /**
    * Set the current frame.
    * 
    * @param frameIndex The frame index (0 to 17).
    */
   public void setCurrentFrame(int frameIndex)
   {
      m_CurrentFrame = frameIndex;
   }
   
   /**
    * Get the current state of the volume viewer.
    * 
    * @return The state.
    */
   public VolumeViewerResources.State getState()
   {
      return m_State;
   }

   /**
    * Set the current state of the volume viewer.
    * 
    * @param state              The state.
    */
   public void setState(VolumeViewerResources.State state)
   {
      VolumeViewerResources.State oldState = m_State;
      m_State = state;
      // No event is sent when the state is set to its current value.
      pcs.firePropertyChange("VV.state", oldState, m_State);
   }
   
   /**
    * Determines if the channel data for the index is already loaded.
    * 
    * @param channelIndex The channel index.
    * @return true if the channel data is loaded.
    */
   public boolean isChannelDataLoaded(int channelIndex)
   {
      return m_ChannelDataMap.containsKey(channelIndex);
   }
   
   /**
    * Get data for the specified channel.
    * 
    * @param channelIndex The channel index.
    * @return The data.
    */
   public short[][][] getChannelData(int channelIndex)
   {
      return m_ChannelDataMap.get(channelIndex);
   }

   /**
    * Add data for the channel.
    * 
    * @param channelIndex The channel index.
    * @param data         The data.
    */
   public void addChannelData(int channelIndex, short[][][] data)
   {
      m_ChannelDataMap.put(channelIndex, data);
   }
   
   /**
    * Get the minimum and maximum global values for each projection data.
    * 
    * @return The min/max values for each projection data.
    */
   public Map<Integer, Point2D> getProjectedDataMinMaxMap()
   {
      return m_ProjectedDataMinMaxMap;
   }

   /**
    * Get the min/max for the specified channel.
    * 
    * @param channelIndex The channel index.
    * @return The min/max.
    */
   public Point2D getProjectedDataMinMax(int channelIndex)
   {
      return m_ProjectedDataMinMaxMap.get(channelIndex);
   }
   
   /**
    * Set the min/max for the specified channel.
    * 
    * @param channelIndex The channel index.
    * @param minMax       The min/max values
    */
   public void setProjectedDataMinMax(int channelIndex, Point2D minMax)
   {
      m_ProjectedDataMinMaxMap.put(channelIndex, minMax);
      // The old-value slot carries the channel and the new value is null, so this event is never
      // suppressed as equal.
      pcs.firePropertyChange("VV.min_max", channelIndex, null);
   }

   /**
    * Get the current scaling min/max for a specific channel (the actual min/max, values map to 0 and 255).
    * 
    * @param channelIndex The channel index.
    * @return The scaling min/max.
    */
   public Point2D getScalingMinMax(int channelIndex)
   {
      return new Point2D.Double(m_ScalingModel.getDisplayMin(channelIndex), m_ScalingModel.getDisplayMax(channelIndex));
   }

   /**
    * Set the current scaling min/max (the actual min/max, values map to 0 and 255).
    * 
    * @param minMax       The new scaling min/max.
    * @param channelIndex The channel the min/max is for.
    */
   public void setScalingMinMax(int channelIndex, Point2D minMax)
   {
      m_ScalingModel.setDisplayMinMax(channelIndex, (float)minMax.getX(), (float)minMax.getY());
   }

   /**
    * Get the current scaling UI min/max (the face value settings for min/max displayed in the scaling UI).
    * 
    * @param channelIndex The channel index.
    * @return The granular scaling min/max.
    */
   public Point2D getScalingUiMinMax(int channelIndex)
   {
      return new Point2D.Double(m_ScalingModel.getUiMin(channelIndex), m_ScalingModel.getUiMax(channelIndex));
   }

   /**
    * Set the scaling UI min/max (the face value setting for min/max displayed in the scaling UI).
    * 
    * @param channelIndex The channel index
    * @param minMax       The new scaling min/max (the face value setting).
    */
   public void setScalingUiMinMax(int channelIndex, Point2D minMax)
   {
      m_ScalingModel.setUIMinMax(channelIndex, (float)minMax.getX(), (float)minMax.getY());
   }

   /**
    * Read an image stack from the file system.
    * 
    * @param file                  The file.
    * @param convertPacBioStack    true to convert PacBio image stacks (which will be a single folder that is the stack).
    * @param reasonDataFromHistory true to attempt to reason data based on recent history.
    */
   public void loadImageStack(File file, boolean convertPacBioStack, boolean reasonDataFromHistory)
   {
      // Reset runs before the reader starts in the background. It clears all volumes, selects only
      // channel 0 and zeroes the display ranges.
      reset(VolumeViewerResources.ResetReason.IMAGE_STACK_CHANGE);

      // fire off the image stack reader thread
      _VolumeViewerThread_ImageStackReader thread = new _VolumeViewerThread_ImageStackReader(this, file, convertPacBioStack, reasonDataFromHistory);
      thread.execute();
   }
   
   /**
    * Set the image stack based on the current well, field and time index of the given model.
    * 
    * @param drModel The data review model.
    */
   public void setImageStack(IDataReviewViewerModel drModel)
   {
      try
      {
         ImageStack drImageStack = drModel.getDRImageStack();
         VolumeViewerUtils.validateImageStack(drImageStack);

         // From here until LOADING_IMAGE_STACK_END, loadData returns at once, so any reload
         // requested by the steps below is dropped. The explicit loadData at the end does the
         // load. On the warning path the state goes to FAILED and then IDLE, never END.
         setState(VolumeViewerResources.State.LOADING_IMAGE_STACK_START);
         
         List<String> warnings = VolumeViewerUtils.validateImageStack(drImageStack);
         setWarnings(warnings);
         
         if (warnings.size() > 0)
         {
            setState(VolumeViewerResources.State.LOADING_IMAGE_STACK_FAILED);
            notifyPropertyChange("VV.status", "Image stack load failed: " + drImageStack.getFile().getName(), null);
            setState(VolumeViewerResources.State.IDLE);
         }
         else
         {
            setJyImageStack(new JyImageStack(drImageStack));
            getDRModel().setDRIWFZTIndices(drImageStack, drModel.getDRWellId(), drModel.getDRFieldIndex(), 0, drModel.getDRTimeIndex());
            // select the first channel
            String wp = drImageStack.getProtocol().getWavelengths().get(0).wavelengthPairAsStrings();
            getDRModel().setDRChannelIndex(0, wp);
            setState(VolumeViewerResources.State.LOADING_IMAGE_STACK_END);

            // And now we finally have something to load data from!
            loadData(VolumeViewerResources.ResetReason.DATA_CHANGE, null);
         }
      }
      catch (Exception e)
      {
         Debug.warn("Image stack read failed", e);
         if (getState() == VolumeViewerResources.State.LOADING_IMAGE_STACK_START)
         {
            setState(VolumeViewerResources.State.LOADING_IMAGE_STACK_FAILED);
            setState(VolumeViewerResources.State.IDLE);
         }
      }
   }
   
   /**
    * Load the image data based on state of the current image stack.
    * 
    * @param reason         The reason.
    * @param channelIndices The channel indices.
    */
   public void loadData(VolumeViewerResources.ResetReason reason, List<Integer> channelIndices)
   {
      if (getState() == VolumeViewerResources.State.LOADING_IMAGE_STACK_START)
      {
         return; // the image stack is still being loaded
      }

      reset(reason, channelIndices);

      _VolumeViewerThread_DataLoader thread = new _VolumeViewerThread_DataLoader(this, true);
      thread.execute();
   }
   
   /**
    * Updates the 2D frames (projected data and rotated images). Currently, we need to call this explicitly when any
    * of the properties (roi, channel, display mode, zclip, etc) change.
    * 
    * @param reason         The reason.
    * @param channelIndices The channel indices.
    */
   public void updateFrames(VolumeViewerResources.ResetReason reason, List<Integer> channelIndices)
   {
      _stopFrameCreation();
      
      reset(reason, channelIndices);
      
      m_FrameCreator = new _VolumeViewerThread_FrameCreator(this);
      ConcurrencyManager.s_ThreadPool.execute(m_FrameCreator);
   }
   
   /**
    * Stop the frame creation thread if it's running (this is called to preempt any lingering creation threads).
    */
   private void _stopFrameCreation()
   {
      // don't allow more than 1 active thread to run at the same time
      while (m_State == VolumeViewerResources.State.CREATING_FRAMES && m_FrameCreator != null)
      {
         m_FrameCreator.stop();
         try
         {
            while (m_State != VolumeViewerResources.State.IDLE)
            {
               Thread.sleep(50);
            }
         }
         catch (InterruptedException ie)
         {
         }
      }
   }

   /**
    * @return the jyImageStack
    */
   public IJyImageStack getJyImageStack()
   {
      return m_IJyImageStack;
   }

   /**
    * @param stack the jyImageStack to set
    */
   public void setJyImageStack(IJyImageStack stack)
   {
      m_IJyImageStack = stack;
      
      // set the default ROI bounds based on the size of the original image stack
      if (m_IJyImageStack != null && m_IJyImageStack.getImages() != null && m_IJyImageStack.getImages().size() > 0)
      {
         IJyImageStackImage ijyImageStackImage = getJyImageStack().getImages().get(0);
         int width = ijyImageStackImage.getColumns();
         int height = ijyImageStackImage.getRows();
         // The default ROI is the centred quarter of the first image: 512 columns by 256 rows
         // gives Rectangle(192, 96, 128, 64).
         m_ROI = new Rectangle(3 * width / 8, 3 * height / 8, width / 4, height / 4);
      }
   }

   /**
    * Get the displayMode.
    * 
    * @return The displayMode.
    */
   public VolumeViewerResources.DisplayMode getDisplayMode()
   {
      return m_DisplayMode;
   }

   /**
    * Set the displayMode.
    * 
    * @param displayMode The display mode.
    */
   public void setDisplayMode(VolumeViewerResources.DisplayMode displayMode)
   {
      m_DisplayMode = displayMode;
      notifyPropertyChange("VV.mode", null, m_DisplayMode);
   }

   /**
    * Get a copy of the ROI.
    * 
    * @return The ROI.
    */
   public Rectangle getROI()
   {
      return (Rectangle)m_ROI.clone();
   }
   
   /**
    * Set the ROI.
    * 
    * @param roi The region of interest.
    * @return true if the ROI was updated.
    */
   public boolean setROI(Rectangle roi)
   {
      if (getJyImageStack() == null)
      {
         return false;
      }

      boolean updated = false;
      
      if (roi.equals(m_ROI) == false) // only update if the roi has changed
      {
         // The stored ROI is clipped to the full size, while the equality test above uses the
         // caller's unclipped rectangle.
         m_ROI = roi.intersection(getFullSize());
         notifyPropertyChange("VV.roi", null, m_ROI);
         updateFrames(VolumeViewerResources.ResetReason.ROI_CHANGE, m_ChannelIndices);
         updated = true;
      }

      return updated;
   }
   
   /**
    * Get the lower bound for the z-clip.
    * 
    * @return The value.
    */
   public int getZClipMin()
   {
      return m_ZClipMin;
   }
   
   /**
    * Get the upper bound for the z-clip.
    * 
    * @return The value.
    */
   public int getZClipMax()
   {
      return m_ZClipMax;
   }

   /**
    * Get the lower bound for the z-clip range.
    * 
    * @return The value.
    */
   public int getZClipRangeMin()
   {
      return m_ZClipRangeMin;
   }
   
   /**
    * Get the upper bound for the z-clip range.
    * 
    * @return The value.
    */
   public int getZClipRangeMax()
   {
      return m_ZClipRangeMax;
   }
   
   /**
    * Set the z-clip range.
    * 
    * @param min The lower bound.
    * @param max The upper bound.
    */
   public void setZClipRange(int min, int max)
   {
      m_ZClipRangeMin = min;
      m_ZClipRangeMax = max;

      // As with VV.z_clip, an equal min and max suppresses this event.
      notifyPropertyChange("VV.z_clip_range", m_ZClipRangeMin, m_ZClipRangeMax);
   }
   
   /**
    * Set the min/max for the z-clip. 
    * 
    * @param min          The lower bound.
    * @param max          The upper bound.
    * @param updateFrames true to recreate the frames.
    */
   public void setZClip(int min, int max, boolean updateFrames)
   {
      m_ZClipMin = min;
      m_ZClipMax = max;

      // The event carries min and max in the old and new slots, so a min equal to max sends no
      // VV.z_clip event.
      notifyPropertyChange("VV.z_clip", m_ZClipMin, m_ZClipMax);
            
      if (updateFrames)
      {
         // re-compute the projected data
         updateFrames(VolumeViewerResources.ResetReason.ZCLIP_CHANGE, m_ChannelIndices);
      }
   }

   public Rectangle getFullSize()
   {
      assert(getJyImageStack() != null);

      IJyImageStackImage ijyImageStackImage = getJyImageStack().getImages().get(0);
      int width = ijyImageStackImage.getColumns();
      int height = ijyImageStackImage.getRows();

      // x runs along the columns, as in the ROI, the frames and the navigation image
      return new Rectangle(0, 0, width, height);
   }
   
   /**
    * Set the ROI center x.
    * 
    * @param cx The center x value.
    */
   public void setROICenterX(int cx)
   {
      if (getJyImageStack() == null)
      {
         return;
      }

      // m_ROI is changed in place before being replaced. getROI hands out clones, so callers never
      // see the half-updated rectangle. Example: cx 100 with width 64 gives x 68.
      m_ROI.x = cx - m_ROI.width / 2;
      // Clipping can shrink the ROI, and later centre and size changes start from the shrunk size.
      m_ROI = m_ROI.intersection(getFullSize());
      notifyPropertyChange("VV.roi", null, m_ROI);

      updateFrames(VolumeViewerResources.ResetReason.ROI_CHANGE, m_ChannelIndices);
   }
   
   /**
    * Set the ROI center y.
    * 
    * @param cy The center y value.
    */
   public void setROICenterY(int cy)
   {
      if (getJyImageStack() == null)
      {
         return;
      }

      m_ROI.y = cy - m_ROI.height / 2;
      m_ROI = m_ROI.intersection(getFullSize());
      notifyPropertyChange("VV.roi", null, m_ROI);

      updateFrames(VolumeViewerResources.ResetReason.ROI_CHANGE, m_ChannelIndices);
   }

   /**
    * Set the ROI width leaving the center untouched.
    * 
    * @param cw The width.
    */
   public void setROIWidth(int cw)
   {
      if (getJyImageStack() == null)
      {
         return;
      }

      int dw = cw - m_ROI.width;
      
      m_ROI.width = cw;
      // Resizes about the centre: width 64 to 80 moves x left by 8. Integer division truncates, so
      // an odd change of 5 moves x by 2 and the centre shifts by half a pixel.
      m_ROI.x -= dw / 2;
      m_ROI = m_ROI.intersection(getFullSize());
      notifyPropertyChange("VV.roi", null, m_ROI);
 
      updateFrames(VolumeViewerResources.ResetReason.ROI_CHANGE, m_ChannelIndices);
   }
   
   /**
    * Set the ROI height leaving the center untouched.
    * 
    * @param ch The height.
    */
   public void setROIHeight(int ch)
   {
      if (getJyImageStack() == null)
      {
         return;
      }

      int dh = ch - m_ROI.height;

      m_ROI.height = ch;
      // Same as for width, applied to y and height.
      m_ROI.y -= dh / 2;
      m_ROI = m_ROI.intersection(getFullSize());
      notifyPropertyChange("VV.roi", null, m_ROI);
   
      updateFrames(VolumeViewerResources.ResetReason.ROI_CHANGE, m_ChannelIndices);
   }

   /**
    * Get the image of the first image in the stack.
    * 
    * @return The image.
    */
   public FiveDImage getROIImage()
   {
      return m_IJyImageStack.getImages().get(0).asScannerImage();
   }
   
   /**
    * Gets the DataReviewViewerModel object.
    * 
    * @return the DR model
    */
   public IDataReviewViewerModel getDRModel()
   {
      return m_DRModel;
   }

   /**
    * Get the projected frames.
    * 
    * @return The projected frames.
    */
   protected _VolumeViewerProjectedData[] getFrames()
   {
      return m_Frames;
   }
   
   /**
    * Get the buffered images.
    * 
    * @return The buffered images.
    */
   protected BufferedImage[] getBufferedFrames()
   {
      return m_BufferedFrames;
   }
   
   /**
    * Gets the buffered image of the current z-stack for the specified frame.
    * 
    * @param frame The frame.
    * @return The buffered image.
    */
   public BufferedImage getBufferedImage(int frame)
   {
      // wrap here so the caller can use the total frame count
      int buffered_frame = frame % VolumeViewerResources.NFRAMES;
      
      PerfUtil.PerfMark perfMark = PerfUtil.getMark(this);
      if (m_BufferedFrames[buffered_frame] != null)
      {
         return m_BufferedFrames[buffered_frame];
      }
      else
      {
         Debug.debug("      Calculating buffered frame " + buffered_frame);
      }

      _VolumeViewerProjectedData canvas = m_Frames[buffered_frame % VolumeViewerResources.NFRAMES];
      BufferedImage image = null;
      // An image is built only once every selected channel has projected data in this frame.
      // Otherwise null is stored below, which counts as a cache miss, so the next call tries
      // again.
      if (canvas != null && canvas.size() == m_ChannelIndices.size())
      {
         short[][] pixels = canvas.values().iterator().next(); // the first channel determines the dimensions
         int height = pixels.length;
         int width = pixels[0].length;
         int[][] sred = new int[height][width];
         int[][] sgreen = new int[height][width];
         int[][] sblue = new int[height][width];
         int[] redLUT = new int[256];
         int[] greenLUT = new int[256];
         int[] blueLUT = new int[256];
         short[] row;
         int[] scolor;
         for (Map.Entry<Integer, short[][]> entry : canvas.entrySet())
         {
            int channel = entry.getKey();
            pixels = entry.getValue();
            if (pixels != null && pixels[0] != null)
            {
               if (image == null)
               {
                  // The array's row count becomes the image width, and setDataElements below is
                  // called with (y, x), so the image is the pixel array transposed. A 100-row by
                  // 60-column channel gives an image 100 wide and 60 tall. getFullSize uses the
                  // same swap.
                  image = new BufferedImage(height, width, BufferedImage.TYPE_INT_RGB);
               }
               
               Point2D mm = getScalingMinMax(channel);
               double factor = 1.0 / (mm.getY() - mm.getX());
               float[] scaled = getAssignedColor(channel).getRGBColorComponents(null);
               for (int i = 0; i < 256; i++)
               {
                  // The lookup holds intensity times the channel colour component. A colour of
                  // (1.0, 0.5, 0) at intensity 200 gives (200, 100, 0).
                  redLUT[i] = (int)(scaled[0] * i);
                  greenLUT[i] = (int)(scaled[1] * i);
                  blueLUT[i] = (int)(scaled[2] * i);
               }

               int x, y;
               perfMark.mark("Start Buffered Frame Creation");
               double pmin = mm.getX();
               for (y = 0; y < height; y++)
               {
                  row = pixels[y];
                  scolor = sred[y];
                  int[] scolor_g = sgreen[y];
                  int[] scolor_b = sblue[y];
                  for (x = 0; x < width; x++)
                  {
                     assert(x < row.length);
                     // The unsigned 16-bit value is mapped linearly from the display min/max onto
                     // 0..255 and clamped. Example: min 1000, max 3000 and raw 2000 give 0.5, so
                     // 127. When min equals max the factor is infinite. Raw values above min then
                     // give 255 and values below give 0. A value equal to min gives NaN, which
                     // casts to 0. Unlike the navigation image, there is no auto contrast here.
                     int value = (int)(255 * Math.max(0, Math.min(1, ((0xffff & row[x]) - pmin) * factor)));
                     int c = redLUT[value];
                     int c_g = greenLUT[value];
                     int c_b = blueLUT[value];
                     // Channels blend additively. A sum can pass 255 and is clamped in the pass
                     // below: red 200 from one channel plus red 100 from another gives 255.
                     scolor[x] += c;
                     scolor_g[x] += c_g;
                     scolor_b[x] += c_b;
                  }
               }
               perfMark.mark("blended");
            }
         }
         
         // to be fast, i just set the raster pixels. this is NOT the same as resetting the entire image since this object is referenced all over the place
         WritableRaster wr = image.getRaster();
         int[] refDataElement = new int[1];
         int x, y;
         for (y = 0; y < height; y++)
         {
            scolor = sred[y];
            int[] scolor_g = sgreen[y];
            int[] scolor_b = sblue[y];
            for (x = 0; x < width; x++)
            {
               int r = scolor[x];
               int g = scolor_g[x];
               int b = scolor_b[x];
               if (r > 255) { r = 255; }
               if (g > 255) { g = 255; }
               if (b > 255) { b = 255; }
               // Packed as 0xRRGGBB for TYPE_INT_RGB; the clamp above keeps each component within
               // one byte.
               refDataElement[0] = ((r & 0x0ff) << 16) | ((g & 0x0ff) << 8) | (b & 0x0ff);
               wr.setDataElements(y, x, refDataElement);
            }
         }
         perfMark.mark("clip");
      }

      // Cached until the next reset, which clears all buffered frames.
      m_BufferedFrames[buffered_frame] = image;

      return image;
   }
   
   /**
    * Render the navigation image (composite).
    * 
    * @return The navigation image.
    */
   public BufferedImage getNavigationImage()
   {
      BufferedImage image = null;
      PerfUtil.PerfMark perfMark = PerfUtil.getMark(this);
      
      if (m_NavigationImage != null)
      {
         return m_NavigationImage;
      }
      else
      {
         Debug.debug("      Calculating navigation frame ");
      }

      // With no channel loaded, image stays null and null is stored, so the next call tries again.
      if (m_ChannelDataMap != null && m_ChannelDataMap.values() != null && m_ChannelDataMap.values().iterator() != null && m_ChannelDataMap.values().iterator().hasNext())
      {
         short[][][] channelData = m_ChannelDataMap.values().iterator().next();
         // Depth and plane size come from whichever channel the map yields first, and are applied
         // to every selected channel.
         int zsize = channelData.length;
         short[][] imageData = channelData[0];
         // the navigation image is downsampled by a factor of 4
         int height = imageData.length / 4;
         int width = imageData[0].length / 4;
         int[][] sred = new int[height][width];
         int[][] sgreen = new int[height][width];
         int[][] sblue = new int[height][width];
         int[] redLUT = new int[256];
         int[] greenLUT = new int[256];
         int[] blueLUT = new int[256];
         short clippedValue;
         int max;
         List<Integer> channelList = m_ChannelIndices;
         short[][] alpha = new short[height][width];
         short[][] copy;
         short[][][] pcopy;
         short[] row;        // NOTE: never use a float based comparison for shorts or the min/max calc will be off!
         short[] alpha_row;  // NOTE: never use a float based comparison for shorts or the min/max calc will be off!
         int[] scolor;
         int[] scolor_g;
         int[] scolor_b;
         image = new BufferedImage(height, width, BufferedImage.TYPE_INT_RGB);
         for (Integer channelIndex : channelList)
         {
            pcopy = m_ChannelDataMap.get(channelIndex);
            
            if (pcopy != null)
            {
               alpha = new short[height][width];
               // maximum intensity projection over z
               for (int z = 0; z < zsize; z++)
               {
                  copy = pcopy[z];
                  for (int y = 0; y < height; y++)
                  {
                     // Nearest sampling: output (x, y) reads source (4x, 4y), with no averaging.
                     // For example, x 3 reads column 12. Rows and columns past the last multiple
                     // of 4 are never read.
                     row = copy[y * 4];
                     alpha_row = alpha[y];
                     for (int x = 0; x < width; x++)
                     {
                        // Masking with 0xffff compares the shorts as unsigned, so 40000, stored as
                        // a negative short, still beats 100.
                        if ((0xffff & row[x * 4]) > (0xffff & alpha_row[x]))
                        {
                           alpha_row[x] = row[x * 4];
                        }
                     }
                  }
               }
   
               // the shorts are treated as unsigned values
               max = 0;
               int min = Integer.MAX_VALUE; // TODO: set max to the scaling min/max
               int value;
               for (int y = 0; y < height; y++)
               {
                  for (int x = 0; x < width; x++)
                  {
                     value = 0xffff & alpha[y][x]; // make unsigned
                     if (value > max)
                     {
                        max = value;
                     }
   
                     if (value < min)
                     {
                        min = value;
                     }
                  }
               }
   
               // get the scaled mode max and min
               Point2D mm = getScalingMinMax(channelIndex);
               
               // if scaling min/max range is zero, we do auto contrast
               Double range = mm.getY() - mm.getX();
               // With a zero display range, this channel's projected max minus min becomes the
               // range, but the offset pmin stays the display min. Example: display (0, 0) and
               // projected 200..4200 give a factor of 1/4000, so a projected 2200 maps to 140.
               if (range < 1.0E-8)
               {
                  range = (double)(max - min);
               }
               
               double factor = 1 / range;
               float[] scaled = getAssignedColor(channelIndex).getRGBColorComponents(null);
               for (int i = 0; i < 256; i++)
               {
                  redLUT[i] = (int)(scaled[0] * i);
                  greenLUT[i] = (int)(scaled[1] * i);
                  blueLUT[i] = (int)(scaled[2] * i);
               }
               
               int x, y;
               perfMark.mark("Start Navigation Frame Creation");
               double pmin = mm.getX();
               for (y = 0; y < height; y++)
               {
                  row = alpha[y];
                  scolor = sred[y];
                  scolor_g = sgreen[y];
                  scolor_b = sblue[y];
                  for (x = 0; x < width; x++)
                  {
                     clippedValue = row[x];
                     
                     value = (int)(255 * Math.max(0, Math.min(1, ((0xffff & clippedValue) - pmin) * factor)));
                     int c = redLUT[value];
                     int c_g = greenLUT[value];
                     int c_b = blueLUT[value];
                     scolor[x] += c;
                     scolor_g[x] += c_g;
                     scolor_b[x] += c_b;
                  }
               }
               perfMark.mark("blended");
            }
         }
         
         // to be fast, i just set the raster pixels. this is NOT the same as resetting the entire image since this object is referenced all over the place
         WritableRaster wr = image.getRaster();
         int[] refDataElement = new int[1];
         int x, y;
         for (y = 0; y < height; y++)
         {
            scolor = sred[y];
            scolor_g = sgreen[y];
            scolor_b = sblue[y];
            for (x = 0; x < width; x++)
            {
               int r = scolor[x];
               int g = scolor_g[x];
               int b = scolor_b[x];
               if (r > 255) { r = 255; }
               if (g > 255) { g = 255; }
               if (b > 255) { b = 255; }
               refDataElement[0] = ((r & 0x0ff) << 16) | ((g & 0x0ff) << 8) | (b & 0x0ff);
               wr.setDataElements(y, x, refDataElement);
            }
         }
         perfMark.mark("clip");
      }
   
      // Cached until reset clears it; reset keeps it only on ROI_CHANGE.
      m_NavigationImage = image;

      return image;
   }
   
   /**
    * Get the warnings recorded when the image stack was read.
    * 
    * @return The warnings.
    */
   public List<String> getWarnings()
   {
      return m_Warnings;
   }

   /**
    * Set the list of warnings.
    * 
    * @param warnings The warnings.
    */
   public void setWarnings(List<String> warnings)
   {
      m_Warnings = warnings;
   }
   
   /**
    * Compose the movie.
    * 
    * @param file The movie file.
    * @param fps  The frame rate.
    * @throws IOException when the movie cannot be written.
    */
   public void makeMovie(File file, double fps) throws IOException
   {
      long time = System.currentTimeMillis();
      
      BufferedImage image = getBufferedImage(0);
      int width = image.getWidth();
      int height = image.getHeight();
      // Always 18, one per rotation frame. Width and height come from frame 0, which is transposed
      // like every buffered frame. A failure while writing is passed to the caller, once the file
      // is closed.
      int frameCount = getFrames().length;
      
      SaveAviMovieUtility mc = new SaveAviMovieUtility(file, width, height, fps, frameCount);
      try
      {
         for (int i = 0; i < frameCount; i++)
         {
            mc.addImage(getBufferedImage(i));
         }
      }
      finally
      {
         mc.finishAVI();
      }
      
      Debug.info("Movie: " + (System.currentTimeMillis() - time));
   }

   /**
    * Adds a property change listener.
    * 
    * @param listener The listener.
    */
   public void addPropertyChangeListener(PropertyChangeListener listener)
   {
      pcs.addPropertyChangeListener(listener);
   }

   /**
    * Removes a property change listener.
    * 
    * @param listener The listener.
    */
   public void removePropertyChangeListener(PropertyChangeListener listener)
   {
      pcs.removePropertyChangeListener(listener);
   }
   
   /**
    * Helper class that ensures the event gets fired on the EDT.
    */
   private class PropertyChangeSupportEDT extends PropertyChangeSupport
   {
      /**
       * Construct an instance of the helper class.
       * 
       * @param sourceBean The data model.
       */
      public PropertyChangeSupportEDT(Object sourceBean)
      {
         super(sourceBean);
      }
      
      /**
       * @see java.beans.PropertyChangeSupport#firePropertyChange(java.lang.String, java.lang.Object, java.lang.Object)
       */
      @Override
      public void firePropertyChange(String key, Object oldValue, Object newValue)
      {
         // force this to the EDT
         Runnable r = new RunnableWithArgs(key, oldValue, newValue){
            @Override
            public void run()
            {
               // The standard PropertyChangeSupport drops an event when the old and new values are
               // both non-null and equal. Callers that pass two data values rather than old and
               // new (z-clip min and max, the -1 colour marker) lose the event whenever those two
               // values are equal.
               PropertyChangeSupportEDT.super.firePropertyChange((String)getArgs()[0], getArgs()[1], getArgs()[2]);
            }
         };
         
         // On the EDT the listeners run at once, inside this call. From any other thread they run
         // later on the EDT, in the order the events were fired, after this method has returned.
         if (SwingUtilities.isEventDispatchThread())
         {
            r.run();
         }
         else
         {
            SwingUtilities.invokeLater(r);
         }
      }
   }
}
