package com.api.applications.boxer.ui.datareview.models;

import com.api.applications.boxer.data.imagestack.ImageStack;

import java.beans.PropertyChangeListener;

/**
 * The selection of a data-review viewer: an image stack and the well, field, z-section, time
 * point and channel shown of it, and how the viewer takes part in synced review. Changes are told
 * to property change listeners under the names "DataReview.image_stack_change",
 * "DataReview.wellid_change", "DataReview.well_info_change", "DataReview.f_change",
 * "DataReview.z_change", "DataReview.t_change", "DataReview.wv_change",
 * "DataReview.iwfctz_change" and "DataReview.focus_window_change".
 */
public interface IDataReviewViewerModel extends IDataReviewOverviewModel
{
    /**
     * @return the image stack shown, or null
     */
    ImageStack getDRImageStack();

    /**
     * Sets the stack; tells "DataReview.image_stack_change" and "DataReview.well_info_change"
     * when it changes.
     */
    void setDRImageStack(ImageStack imageStack);

    /**
     * @return the well shown, e.g. "A01"
     */
    String getDRWellId();

    /**
     * Sets the well; tells "DataReview.wellid_change" and "DataReview.well_info_change" when it
     * changes.
     */
    void setDRWellId(String wellId);

    /**
     * Sets the field; tells "DataReview.f_change" when it changes.
     */
    void setDRFieldIndex(int fieldIndex);

    /**
     * Sets the z-section; tells "DataReview.z_change" when it changes.
     */
    void setDRZIndex(int zIndex);

    /**
     * Sets the time point; tells "DataReview.t_change" when it changes.
     */
    void setDRTimeIndex(int timeIndex);

    /**
     * Sets the channel and its name; tells "DataReview.wv_change" when the channel changes.
     *
     * @param channelIndex the channel, from 0
     * @param channelName  the channel's name as shown, e.g. its filter pair
     */
    void setDRChannelIndex(int channelIndex, String channelName);

    /**
     * @return the name of the channel shown, or null when none was named
     */
    String getDRChannel();

    /**
     * Sets stack, well, field, z-section and time point at once; tells
     * "DataReview.well_info_change" when stack or well changed, then always
     * "DataReview.iwfctz_change".
     */
    void setDRIWFZTIndices(ImageStack imageStack, String wellId, int fieldIndex, int zIndex, int timeIndex);

    /**
     * Sets field, time point, channel and z-section at once; tells "DataReview.wv_change" when the
     * channel changed, then always "DataReview.iwfctz_change".
     */
    void setDRFTCZIndices(int fieldIndex, int timeIndex, int channelIndex, int zIndex);

    /**
     * @return the z-sections the stack holds of the channel shown, 0 without a stack
     */
    int getDRNumberOfZSections();

    /**
     * @return the time points of the stack (the highest time index + 1), 0 without a stack
     */
    int getDRNumberOfTimePoints();

    /**
     * @return the time points the stack holds images of, 0 without a stack
     */
    int getDRNumberOfActiveTimePoints();

    /**
     * @return true when the viewer follows the focus window
     */
    boolean isSlaved();

    /**
     * @param slaved true when the viewer follows the focus window
     */
    void setSlaved(boolean slaved);

    /**
     * @return true when the viewer is the focus window of its renderer
     */
    boolean isFocusWindow();

    /**
     * Sets whether the viewer is the focus window; tells "DataReview.focus_window_change" when it
     * changes.
     */
    void setFocusWindow(boolean focusWindow);

    /**
     * @return true when the viewer blocks the actions of all viewers
     */
    boolean isNoActions();

    /**
     * @param listener told of the model's changes
     */
    void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * @param listener no longer told of the model's changes
     */
    void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * Lets go of the stack and of all listeners; the model tells nobody afterwards.
     */
    void release();

    /**
     * @return the channels of the stack's protocol, 0 without a stack
     */
    int getDRNumberOfChannels();

    /**
     * @return the most z-sections the stack holds of any channel, 0 without a stack
     */
    int getDRMaxNumberOfZSections();
}
