/*
 * Holds one viewer's stack, well, indexes and flags, and reports changes through a
 * PropertyChangeSupport under the names the interface lists. The single setters pass old and new
 * values to firePropertyChange, which skips equal pairs. The two bulk setters write several fields
 * quietly and then always fire the place change, so listeners re-read the whole selection. The
 * counting methods walk the stack's image set afresh on each call.
 */
package com.api.applications.boxer.ui.datareview.models;

import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The selection of one data-review viewer. A new model shows no stack: well "A01", and field,
 * z-section, time point and channel -1. Single values are told only when they change, so
 * viewers that pass a value on to each other come to rest.
 */
public class DataReviewViewerModel implements IDataReviewViewerModel
{
    private static final String IMAGE_STACK_CHANGE = "DataReview.image_stack_change";
    private static final String WELL_ID_CHANGE = "DataReview.wellid_change";
    private static final String WELL_INFO_CHANGE = "DataReview.well_info_change";
    private static final String FIELD_CHANGE = "DataReview.f_change";
    private static final String Z_CHANGE = "DataReview.z_change";
    private static final String TIME_CHANGE = "DataReview.t_change";
    private static final String CHANNEL_CHANGE = "DataReview.wv_change";
    private static final String PLACE_CHANGE = "DataReview.iwfctz_change";
    private static final String FOCUS_WINDOW_CHANGE = "DataReview.focus_window_change";

    /**
     * Listeners get this model as the event source.
     */
    private final PropertyChangeSupport m_Support = new PropertyChangeSupport(this);
    private ImageStack m_ImageStack;
    private String m_WellId = "A01";
    private int m_FieldIndex = -1;
    private int m_ZIndex = -1;
    private int m_TimeIndex = -1;
    private int m_ChannelIndex = -1;
    private String m_ChannelName;
    private boolean m_Slaved;
    private boolean m_FocusWindow;
    private boolean m_NoActions;

    /**
     * Creates a model that shows no stack.
     */
    public DataReviewViewerModel()
    {
    }

    @Override
    public ImageStack getDRImageStack()
    {
        return m_ImageStack;
    }

    @Override
    public void setDRImageStack(ImageStack imageStack)
    {
        // The stack is compared by identity, so an equal but different stack still counts as a
        // change.
        ImageStack old = m_ImageStack;
        m_ImageStack = imageStack;
        if (old != imageStack)
        {
            m_Support.firePropertyChange(IMAGE_STACK_CHANGE, old, imageStack);
            // Because the old value is null, this event is never suppressed, so listeners always
            // hear of the new stack's well.
            m_Support.firePropertyChange(WELL_INFO_CHANGE, null, m_WellId);
        }
    }

    @Override
    public String getDRWellId()
    {
        return m_WellId;
    }

    @Override
    public void setDRWellId(String wellId)
    {
        String old = m_WellId;
        m_WellId = wellId;
        // Objects.equals compares null wells without throwing; an unchanged well fires nothing.
        if (!Objects.equals(old, wellId))
        {
            m_Support.firePropertyChange(WELL_ID_CHANGE, old, wellId);
            m_Support.firePropertyChange(WELL_INFO_CHANGE, null, wellId);
        }
    }

    @Override
    public int getDRFieldIndex()
    {
        return m_FieldIndex;
    }

    @Override
    public void setDRFieldIndex(int fieldIndex)
    {
        int old = m_FieldIndex;
        m_FieldIndex = fieldIndex;
        // The int overload of firePropertyChange fires only when old and new differ, so setting
        // the same field twice tells listeners once.
        m_Support.firePropertyChange(FIELD_CHANGE, old, fieldIndex);
    }

    @Override
    public int getDRZIndex()
    {
        return m_ZIndex;
    }

    @Override
    public void setDRZIndex(int zIndex)
    {
        int old = m_ZIndex;
        m_ZIndex = zIndex;
        m_Support.firePropertyChange(Z_CHANGE, old, zIndex);
    }

    @Override
    public int getDRTimeIndex()
    {
        return m_TimeIndex;
    }

    @Override
    public void setDRTimeIndex(int timeIndex)
    {
        int old = m_TimeIndex;
        m_TimeIndex = timeIndex;
        m_Support.firePropertyChange(TIME_CHANGE, old, timeIndex);
    }

    @Override
    public int getDRChannelIndex()
    {
        return m_ChannelIndex;
    }

    @Override
    public void setDRChannelIndex(int channelIndex, String channelName)
    {
        int old = m_ChannelIndex;
        m_ChannelIndex = channelIndex;
        // The name is stored even when the index is unchanged, but no event reports a change of
        // name alone.
        m_ChannelName = channelName;
        m_Support.firePropertyChange(CHANNEL_CHANGE, old, channelIndex);
    }

    @Override
    public String getDRChannel()
    {
        return m_ChannelName;
    }

    @Override
    public void setDRIWFZTIndices(ImageStack imageStack, String wellId, int fieldIndex, int zIndex, int timeIndex)
    {
        // Computed before the fields are overwritten, since the old stack and well are gone
        // afterwards.
        boolean wellInfoChanged = (imageStack != m_ImageStack) || !Objects.equals(wellId, m_WellId);
        m_ImageStack = imageStack;
        m_WellId = wellId;
        m_FieldIndex = fieldIndex;
        m_ZIndex = zIndex;
        m_TimeIndex = timeIndex;
        if (wellInfoChanged)
        {
            m_Support.firePropertyChange(WELL_INFO_CHANGE, null, wellId);
        }
        // Fires every time, with this model as the new value, even when nothing changed.
        m_Support.firePropertyChange(PLACE_CHANGE, null, this);
    }

    @Override
    public void setDRFTCZIndices(int fieldIndex, int timeIndex, int channelIndex, int zIndex)
    {
        // Only the channel gets its own event; field, time and z changes are reported only through
        // the place change that follows.
        int oldChannel = m_ChannelIndex;
        m_FieldIndex = fieldIndex;
        m_TimeIndex = timeIndex;
        m_ChannelIndex = channelIndex;
        m_ZIndex = zIndex;
        m_Support.firePropertyChange(CHANNEL_CHANGE, oldChannel, channelIndex);
        m_Support.firePropertyChange(PLACE_CHANGE, null, this);
    }

    @Override
    public int getDRNumberOfZSections()
    {
        // A channel of -1 counts channel 0; with images of channel 0 at z 0, 1 and 2 the result is
        // 3.
        int channel = Math.max(0, m_ChannelIndex);
        Set<Integer> zSections = new HashSet<Integer>();
        for (Image image : _images())
        {
            if (image.getWaveIndex() == channel)
            {
                zSections.add(image.getZIndex());
            }
        }
        return zSections.size();
    }

    @Override
    public int getDRNumberOfTimePoints()
    {
        int last = -1;
        for (Image image : _images())
        {
            last = Math.max(last, image.getTimeIndex());
        }
        // Gaps count: images only at time indexes 0 and 4 give 5 here but 2 from
        // getDRNumberOfActiveTimePoints.
        return last + 1;
    }

    @Override
    public int getDRNumberOfActiveTimePoints()
    {
        Set<Integer> timePoints = new HashSet<Integer>();
        for (Image image : _images())
        {
            timePoints.add(image.getTimeIndex());
        }
        return timePoints.size();
    }

    private Collection<Image> _images()
    {
        // An empty list stands in when there is no stack, so every count gives 0.
        return (m_ImageStack != null) ? m_ImageStack.getImagesElement().getImageSet() : Collections.<Image> emptyList();
    }

    @Override
    public boolean isSlaved()
    {
        return m_Slaved;
    }

    @Override
    public void setSlaved(boolean slaved)
    {
        // Stored only; no event reports this change.
        m_Slaved = slaved;
    }

    @Override
    public boolean isFocusWindow()
    {
        return m_FocusWindow;
    }

    @Override
    public void setFocusWindow(boolean focusWindow)
    {
        boolean old = m_FocusWindow;
        m_FocusWindow = focusWindow;
        m_Support.firePropertyChange(FOCUS_WINDOW_CHANGE, old, focusWindow);
    }

    @Override
    public boolean isNoActions()
    {
        return m_NoActions;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        m_Support.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        m_Support.removePropertyChangeListener(listener);
    }

    @Override
    public void release()
    {
        // Removes each registered listener, so nothing is told after release; the stack reference
        // is dropped too, while the other fields keep their values.
        for (PropertyChangeListener listener : m_Support.getPropertyChangeListeners())
        {
            m_Support.removePropertyChangeListener(listener);
        }
        m_ImageStack = null;
    }

    @Override
    public int getDRNumberOfChannels()
    {
        // Counts the protocol's wavelengths, not the channels found among the images.
        return (m_ImageStack != null) ? m_ImageStack.getProtocol().getWavelengths().size() : 0;
    }

    @Override
    public int getDRMaxNumberOfZSections()
    {
        Map<Integer, Set<Integer>> zSections = new HashMap<Integer, Set<Integer>>();
        int most = 0;
        for (Image image : _images())
        {
            Set<Integer> channel = zSections.computeIfAbsent(image.getWaveIndex(), key -> new HashSet<Integer>());
            channel.add(image.getZIndex());
            // most is updated after every add, so it ends as the largest channel's count: channel
            // 0 at z 0 and 1 with channel 1 at z 0, 1 and 2 gives 3.
            most = Math.max(most, channel.size());
        }
        return most;
    }
}
