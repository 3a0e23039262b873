package com.api.tools.displayscaling;

import com.api.framework.util.Debug;
import com.api.image.FiveDImage;
import com.api.image.ImageEvent;
import com.api.image.ImageListener;
import com.api.image.processing.dataprocessors.ICustomImageAutoScaler;
import com.api.iwl.panel.BaseImageDisplayPanel;
import com.api.iwl.util.PerfUtil;
import com.api.tools.color.ColorMapManager;
import com.api.tools.color.ColorMapModel;
import com.api.ui.components.ImageCanvas;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.Vector;

/**
 * The generic DisplayScalingModel builds on the ColorMapModel from the color tool package and adds min/max clip, min/max UI clip and gamma settings
 * for the current channel within the model. At the model level a model instance represents the state for a single ImageCanvas instance. But different
 * model clients can use this model in different ways. The panel-level of the display scaling tool uses two model instances per panel. One to hold
 * the current state and another to hold the saved custom state prior to the last apply operation. The current image canvas can be set on the model to
 * alert the DisplayScalingModel instance of any updates to the image such as a z slice change or frame change during animation. The ImageCanvas's
 * palette used to display the image should match the canvas's colormap model state when applied. This model adds an extra level of display scaling min/max
 * tracking then it is stored in the ImageCanvas. You can reinit a model from a canvas based on it's current state, but this state might not match exactly
 * due to any changes or actions applied within the UI but not applied to the canvas.
 * <p>
 * This model defaults to always having 15 valid channels and currentChannel index values. You should call reinit to initialize the state of the model from
 * the canvas's 5D image properties. The 5D image internal state is what drives the UI.
 */
public class DisplayScalingModel implements DisplayScalingListener, Cloneable {

    public static final int CONTROL_MIN = 0;
    public static final int CONTROL_MID = 1;
    public static final int CONTROL_MAX = 2;

    /**
     * Property name to indicate the model has changed
     */
    public static final String MODEL_CHANGED_PROPERTY = "DisplayScalingModel.model_changed";
    /**
     * Property name to indicate a colormap state change has occurred
     */
    public static final String COLOR_MAP_UPDATE = "DisplayScalingModel.color_map_update";

    /**
     * The scaling algorithm used for converting image pixels
     */
    public enum ScalingAlgorithm {
        ALGORITHM_GAMMA,
        ALGORITHM_HYPERBOLIC
    }

    /**
     * The UI Min value
     */
    protected float[] m_UiMin;

    /**
     * The UI Max value
     */
    protected float[] m_UiMax;

    /**
     * THe minimum display value for current channel
     */
    protected float[] m_DisplayMin;

    /**
     * Tthe Maximum display value for current channel
     */
    protected float[] m_DisplayMax;

    /**
     * Flag used to copy model state to avoid multiple refreshes
     */
    protected boolean m_IsCopying;


    /**
     * The display gamma value for current channel
     */
    protected float[] m_DisplayGamma;

    /**
     * The current channel index
     */
    protected int m_CurrentChannel = -1;

    /**
     * The listener for the ImageCanvas edit events
     */
    protected ActionListener m_CanvasActionListener;

    /**
     * Collection of DisplayScalingListener objects interested in being notified of changes to the tool state
     */
    protected Vector<DisplayScalingListener> m_Listeners;

    /**
     * Taken from the canvas's quantitative data image; null whenever there is no canvas.
     */
    protected FiveDImage m_5DImage;

    /**
     * The one listener this model registered on the 5D image, kept so it can be removed.
     */
    protected ImageListener m_ImageListener;

    /**
     * The ImageCanvas instance associated with this specific tool save state
     */
    protected ImageCanvas m_ImageCanvas;

    /**
     * Only read by getCurrentImageCanvas, which falls back to m_ImageCanvas when this is null.
     */
    protected ImageCanvas m_CurrentImageCanvas;

    /**
     * Flag to indicate we should auto range the limits on channels as part of setting current min and max values
     */
    protected boolean m_IsAutoScaling;

    /**
     * Optional name for this state model instance
     */
    protected String m_Name = "";

    /**
     * The color map model which controls the applied palette state for this specific model
     */
    protected ColorMapModel m_ColorMapModel = ColorMapManager.getDefaultColorMap();
    /**
     * The scaling algorithm used to convert raw image values to byte values applied to the image
     */
    protected ScalingAlgorithm m_ScalingAlgorithm;
    /**
     * Helper for handling changes in the model
     */
    protected final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * OFF at rest. Set to UPDATED and NEED_UPDATE only inside setAutoScaling.
     */
    private UpdateStatus m_UpdateStatus = UpdateStatus.OFF;

    /**
     * Toggles for the state of UpdateStatus for Display Scaling model
     */
    public enum UpdateStatus {
        OFF,
        NEED_UPDATE,
        UPDATED
    }
    
    /**
     * Constructor
     *
     * @param name An optional name for the tool state instance
     */
    public DisplayScalingModel(String name) {
        setName(name);
        _init();
    }

    /**
     * Return a name describing the instance
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * Clone the model
     *
     * @return a clone of the DisplayScalingModel with an appended '1' name
     */
    @Override
    public Object clone() {
        // The clone's name is this name plus "1", for example "Saved" becomes "Saved1".
        DisplayScalingModel clone = new DisplayScalingModel(getName() + "1");
        clone.setImageCanvas(m_ImageCanvas);
        // The canvas is set before copying because copyFrom reads and writes the canvas
        // photometric interpretation. The copy is not automatic, so the clone still gets a single
        // refresh from the final event.
        clone.copyFrom(this, false);
        // setColorMapModel stores this clone only when the null state or name differs from the
        // colormap copyFrom already cloned. With the same name, the clone keeps the copy made by
        // copyFrom.
        clone.setColorMapModel(m_ColorMapModel != null ? m_ColorMapModel.clone() : null);
        return clone;
    }

    /**
     * internal method to init internal attributes
     */
    protected void _init() {
        m_ScalingAlgorithm = ScalingAlgorithm.ALGORITHM_GAMMA;
        m_Listeners = new Vector<DisplayScalingListener>();
        m_IsAutoScaling = true;
        m_CurrentChannel = -1;
        m_UiMin = new float[15];
        m_UiMax = new float[15];
        m_DisplayMin = new float[15];
        m_DisplayMax = new float[15];
        m_DisplayGamma = new float[15];
        for (int i = 0; i < 15; i++) {
            m_DisplayGamma[i] = 1;
        }
        // we are a listener of ourself to catch and dispatch the actionPerformed to the rest of the listeners
        addDisplayScalingListener(this);
    }

    public UpdateStatus getUpdateStatus() {
        return m_UpdateStatus;
    }

    public void setUpdateStatus(UpdateStatus value) {
        this.m_UpdateStatus = value;
    }

    public void setCurrentImageCanvas(ImageCanvas value) {
        this.m_CurrentImageCanvas = value;
    }

    /**
     * Associate an ImageCanvas instance with this model
     *
     * @param imageCanvas The view we are dealing with
     */
    public void setImageCanvas(ImageCanvas imageCanvas) {
        // Setting the same canvas again does nothing, so the action listener is never registered
        // twice.
        if (m_ImageCanvas == imageCanvas) {
            return;
        }

        // The listener is detached from the outgoing canvas before the field changes, because only
        // the stored reference can remove it.
        if (m_ImageCanvas != null) {
            m_ImageCanvas.removeActionListener(getCanvasActionListener());
            setCanvasActionListener(null);
        }
        m_ImageCanvas = imageCanvas;
        // The image and selected channel are cleared so nothing from the previous canvas remains
        // if the new one has no usable image.
        _removeImageListener();
        set5DImage(null);
        setCurrentChannel(-1);

        if (m_ImageCanvas != null) {
            m_ImageCanvas.addActionListener(setCanvasActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    // Canvas events are dropped while the canvas is not listening. Of the action
                    // IDs, only 3 and 4 re-read the image and scaling values.
                    if (!m_ImageCanvas.isListening()) {
                        return;
                    }
                    switch (ae.getID()) {
                        case 3:
                        case 4:
                            _updateImageFromCanvas();
                            break;
                    }
                }
            }));
        }
        // This also runs for a null canvas, which clears the image and still fires
        // EVENT_NEW_IMAGE.
        _updateImageFromCanvas();
    }

    /**
     * Internal method to pick up the canvas's 5D image instance and its per-channel display scaling values
     */
    protected void _updateImageFromCanvas() {

        // The old image listener is removed first so that re-reading the canvas does not leave a
        // stale listener on an image that is being replaced.
        _removeImageListener();

        ImageCanvas canvas = getImageCanvas();

        if (canvas != null) {
            set5DImage(getImageCanvas().getQuantitativeDataImage());
            // An image with no enabled channel (first enabled index below 0) is kept. No channel
            // is selected and no scaling values are read for it.
            if ((get5DImage() != null) && (get5DImage().getFirstEnabledChannel() >= 0)) {
                _addImageListener();
                setCurrentChannel(get5DImage().getFirstEnabledChannel());
                // A custom scaler on the canvas takes precedence over the canvas's own per-channel
                // values. Channels at index 15 or above are ignored by the range check in
                // setDisplayMinMaxGamma.
                ICustomImageAutoScaler autoScaler = getImageCanvas().getCustomImageScaler();
                if (autoScaler != null) {
                    for (int i = 0; i < get5DImage().getNumChannels(); i++) {
                        // Events are suppressed per channel; the single EVENT_NEW_IMAGE below
                        // tells listeners about the whole set.
                        setDisplayMinMaxGamma(i, autoScaler.getScalingMin(get5DImage(), i), autoScaler.getScalingMax(get5DImage(), i),
                                autoScaler.getScalingGamma(get5DImage(), i), false);
                    }
                }
                else {
                    for (int i = 0; i < get5DImage().getNumChannels(); i++) {
                        setDisplayMinMaxGamma(i, canvas.getDisplayMin(i), canvas.getDisplayMax(i), canvas.getDisplayGamma(i), false);
                    }
                }
            }
        }
        else {
            set5DImage(null);
        }
        _generateEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_NEW_IMAGE);
    }

    /**
     * internal method to add the images listener for watching changes to the image's z or t index values
     */
    protected void _addImageListener() {
        if (get5DImage() != null) {
            // The listener is stored so that _removeImageListener can detach exactly this instance
            // later. Only image event IDs 3 and 4 are forwarded, as EVENT_IMAGE_Z_OR_T_CHANGED.
            get5DImage().addImageListener(setImageListener(new ImageListener() {
                @Override
                public void imageChanged(ImageEvent ie) {
                    switch (ie.getID()) {
                        case ImageEvent.Z_SECTION_CHANGED:
                        case ImageEvent.TIME_POINT_CHANGED:
                            _generateEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_IMAGE_Z_OR_T_CHANGED);
                            break;
                    }
                }
            }));
        }
    }

    /**
     * internal method to remove the images listener for watching changes to the image's z or t index values
     */
    protected void _removeImageListener() {
        if (get5DImage() != null) {
            if (getImageListener() != null) {
                get5DImage().removeImageListener(getImageListener());
                setImageListener(null);
            }
        }
    }

    /**
     * Get the view associated with this model
     *
     * @return The instance associated with this model
     */
    public ImageCanvas getImageCanvas() {
        return m_ImageCanvas;
    }

    /**
     * Get the current canvas view associated with this model - this could differ from the default canvas, we use this to update the current view channel
     *
     * @return The instance of the current view based on the current image set
     */
    public ImageCanvas getCurrentImageCanvas() {

        // A separately set current canvas wins over the associated canvas.
        if (this.m_CurrentImageCanvas != null) {
            return this.m_CurrentImageCanvas;
        }

        return m_ImageCanvas;
    }

    /**
     * Retrieve the 5D image instance associated with this model
     *
     * @return The ImageCanvas's 5D image instance
     */
    public FiveDImage get5DImage() {
        return m_5DImage;
    }

    /**
     * Set the selected channel and fire off a corresponding selected channel event
     *
     * @param selectedChannel The new selected channel
     */
    public void setSelectedChannel(int selectedChannel) {
        // The event fires only on an actual change of channel.
        if (getCurrentChannel() != selectedChannel) {
            setCurrentChannel(selectedChannel);
            _generateEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_NEW_SELECTED_CHANNEL);

        }
    }

    /**
     * Set the selected channel with optional notification that the selected channel has changed
     *
     * @param selectedChannel The new selected channel
     * @param notify          If true send out a EVENT_NEW_SELECTED_CHANNEL event
     */
    public void setSelectedChannel(int selectedChannel, boolean notify) {
        if (getCurrentChannel() != selectedChannel) {
            setCurrentChannel(selectedChannel);
            if (notify) {
                _generateEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_NEW_SELECTED_CHANNEL);
            }
        }
    }

    /**
     * @return The current channel index
     */
    public int getSelectedChannel() {
        return getCurrentChannel();
    }

    /**
     * Set the scaling algorithm and notify any listeners of the change
     *
     * @param scalingAlgorithm the new scaling algorithm
     */
    public void setScalingAlgorithm(ScalingAlgorithm scalingAlgorithm) {
        m_ScalingAlgorithm = scalingAlgorithm;
        // This pushes the selected channel to the canvas directly. The event below makes the
        // self-listener push it again.
        _updateScalingMinMaxGamma();
        _generateEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_SCALING_ALGORITHM_CHANGE);
    }

    /**
     * internal helper method to update the min, max and gamma values in the canvas
     */
    protected void _updateScalingMinMaxGamma() {
        ImageCanvas canvas = getImageCanvas();
        if (canvas != null) {
            int selectedChannel = getSelectedChannel();
            if (selectedChannel > -1) {
                canvas.setDisplayMinMaxGamma(selectedChannel, getDisplayMin(selectedChannel), getDisplayMax(selectedChannel), getDisplayGamma(selectedChannel));
            }
        }
    }

    /**
     * Set the scaling algorithm and the gamma of the selected channel and notify any listeners of the change
     *
     * @param scalingAlgorithm the new scaling algorithm
     * @param gamma            the new display gamma for the selected channel
     */
    public void setScalingAlgorithm(ScalingAlgorithm scalingAlgorithm, float gamma) {
        m_ScalingAlgorithm = scalingAlgorithm;
        // This can fire EVENT_SCALING_MIN_MAX_GAMMA_CHANGE on its own, if the gamma differs,
        // before the combined event below.
        setDisplayGamma(getSelectedChannel(), gamma);
        _generateEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_SCALING_MIN_MAX_GAMMA_AND_ALGORITHM_CHANGE);
    }

    /**
     * @return The scalingAlgorithm for this display scaling model
     */
    public ScalingAlgorithm getScalingAlgorithm() {
        return m_ScalingAlgorithm;
    }

    /**
     * Set the auto scaling flag and fire a DisplayScalingEvent indicating that auto scaling changed
     *
     * @param autoScaling true auto scaling on and false auto scaling off
     */
    public void setAutoScaling(boolean autoScaling) {
        setAutoScaling(autoScaling, true);
    }

    /**
     * Set the auto scaling flag and conditionally fire a DisplayScalingEvent indicating that auto scaling changed
     *
     * @param autoScaling true auto scaling on and false auto scaling off
     * @param notify      flag to indicate if we should send the EVENT_AUTO_SCALING_CHANGE event
     */
    public void setAutoScaling(boolean autoScaling, boolean notify) {
        PerfUtil.PerfMark perf = PerfUtil.getMark(this);
        boolean oldAutoScaling = m_IsAutoScaling;
        m_IsAutoScaling = autoScaling;

        // The flag is stored before this check, so an unchanged value returns without events and
        // without touching the update status or drawing flag.
        if (m_IsAutoScaling == oldAutoScaling) {
            return;
        }
        if (m_IsAutoScaling && (getImageCanvas() != null)) {
            // Rescale for all channels
            int prevChannel = getSelectedChannel();
            PerfUtil.PerfMark channelMark = PerfUtil.getMark(this);
            ICustomImageAutoScaler customScaling = getImageCanvas().getCustomImageScaler();

            // Start updating
            setUpdateStatus(UpdateStatus.UPDATED);
            // Drawing is switched off for the whole rescale of all 15 channels and back on below.
            // The update status is UPDATED during the loop, NEED_UPDATE while the auto scaling
            // event is delivered, and OFF after it.
            BaseImageDisplayPanel.setIsDrawing(false);

            if (customScaling != null) {
                for (int i = 0; i < 15; i++) {
                    // The channel is selected before its values are set because the self-listener
                    // pushes only the selected channel to the canvas. This makes each channel
                    // reach the canvas in turn. Each change of selection also fires
                    // EVENT_NEW_SELECTED_CHANNEL.
                    setSelectedChannel(i);
                    setDisplayMinMax(i, customScaling.getScalingMin(get5DImage(), i), customScaling.getScalingMax(get5DImage(), i), notify);
                    channelMark.mark("Custom scaled channel + " + i);
                }
            }
            else {
                for (int i = 0; i < 15; i++) {
                    setSelectedChannel(i);
                    setDisplayMinMax(i, getImageCanvas().getDisplayMin(i), getImageCanvas().getDisplayMax(i), notify);
                    channelMark.mark("Scaled channel + " + i);
                }
            }
            // Restores the selection the caller had. If prevChannel was -1, the last loop channel
            // stays selected, because setSelectedChannel ignores no values.
            setSelectedChannel(prevChannel);
        }

        // This path is reached whether auto scaling was turned on or off, and with or without a
        // canvas. Drawing is turned back on in every case.
        perf.mark("set Selected Channel");
        // Done updating
        setUpdateStatus(UpdateStatus.NEED_UPDATE);
        BaseImageDisplayPanel.setIsDrawing(true);

        // Fire event
        if (notify) {
            _generateEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_AUTO_SCALING_CHANGE);
        }

        // Done updating
        setUpdateStatus(UpdateStatus.OFF);

        perf.mark("done");
    }

    /**
     * Is the model autoscaling?
     *
     * @return True auto scaling is on and false auto scaling is off
     */
    public boolean isAutoScaling() {
        return m_IsAutoScaling;
    }

    /**
     * Set the maximum display value for the specified channel
     *
     * @param max the maximum display value
     */
    public void setDisplayMax(int channel, float max) {
        setDisplayMax(channel, max, true);
    }

    /**
     * Set the maximum display value for the specified channel
     *
     * @param max the maximum display value
     * @param notify Flag true - send events to listeners - false we are copying is false no events
     */
    public void setDisplayMax(int channel, float max, boolean notify) {
        // Unlike setDisplayMinMax, there is no range or change check. An index outside 0..14
        // throws, and the event fires even when the value is unchanged.
        m_DisplayMax[channel] = max;
        if (notify) {
            _generateEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_SCALING_MIN_MAX_GAMMA_CHANGE);
        }
    }

    /**
     * Get the current channel UI maximum range value
     *
     * @return the UI maximum value for the specified channel
     */
    public float getUiMax() {
        return getUiMax(getSelectedChannel());
    }

    public float getUiMax(int channel) {
        float val = 0;
        // Out-of-range channels, including -1 when nothing is selected, read as 0 rather than
        // throwing.
        if ((channel >= 0) && (channel < 15)) {
            val = m_UiMax[channel];
        }
        return val;
    }

    /**
     * Get the maximum display value of the specified channel
     *
     * @return the maximum display value
     */
    public float getDisplayMax(int channel) {
        float val = 0;
        if ((channel >= 0) && (channel < 15)) {
            val = m_DisplayMax[channel];
        }
        return val;
    }

    /**
     * Set the minimum display value for the specified channel
     *
     * @param min the minimum display value
     */
    public void setDisplayMin(int channel, float min) {
        setDisplayMin(channel, min, true);
    }

    /**
     * Set the minimum display value for the specified channel
     * @param channel the channel to set limits on
     * @param min the minimum display value
     */
    public void setDisplayMin(int channel, float min, boolean notify) {
        // Same as setDisplayMax: no range check and no change check before notifying.
        m_DisplayMin[channel] = min;
        if (notify) {
            _generateEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_SCALING_MIN_MAX_GAMMA_CHANGE);
        }
    }

    /**
     * Get the current channel UI minimum range value
     *
     * @return the UI minimum value for the specified channel
     */
    public float getUiMin() {
        return getUiMin(getSelectedChannel());
    }

    /**
     * Get the specified channel UI minimum range value
     *
     * @return the UI minimum value for the specified channel
     */
    public float getUiMin(int channel) {
        float val = 0;
        if ((channel >= 0) && (channel < 15)) {
            val = m_UiMin[channel];
        }
        return val;
    }

    /**
     * Get the minimum display value of the specified channel
     *
     * @return the minimum display value
     */
    public float getDisplayMin(int channel) {
        float val = 0;
        if ((channel >= 0) && (channel < 15)) {
            val = m_DisplayMin[channel];
        }
        return val;
    }

    /**
     * Set the UI minimum and maximum range to the specified values and generate a DisplayScalingEvent indicating that it has changed
     *
     * @param min the new UI minimum
     * @param max the new UI maximum
     */
    public void setUIMinMax(float min, float max) {
        setUIMinMax(getSelectedChannel(), min, max);
    }

    /**
     * Set the UI minimum and maximum range for the specified channel to the specified values and generate a DisplayScalingEvent indicating
     * that it has changed
     *
     * @param channel the channel to set the min/max UI values for
     * @param min     the new UI minimum
     * @param max     the new UI maximum
     */
    public void setUIMinMax(int channel, float min, float max) {
        if ((channel >= 0) && (channel < 15)) {
            m_UiMin[channel] = min;
            m_UiMax[channel] = max;
            // The event fires whenever the channel is in range, even if min and max are unchanged.
            // Out-of-range channels are ignored silently.
            _generateEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_UI_MIN_MAX_CHANGE);
        }
    }

    /**
     * Set the minimum and maximum display values for the specified channel with generating a DisplayScalingEvent indicating that it has changed
     *
     * @param min the new minimum display value
     * @param max the new maximum display value
     */
    public void setDisplayMinMax(int channel, float min, float max) {
        setDisplayMinMax(channel, min, max, true);
    }

    /**
     * Set the minimum and maximum display values for the specified channel with conditionally
     * generating a DisplayScalingEvent indicating that it has changed
     *
     * @param channel the channel to set the min, max display values for
     * @param min     the new minimum display value
     * @param max     the new maximum display value
     * @param notify  Send the EVENT_SCALING_MIN_MAX_GAMMA_CHANGE event or not
     */
    public void setDisplayMinMax(int channel, float min, float max, boolean notify) {
        if ((channel >= 0) && (channel < 15)) {
            // Nothing happens unless a value differs. Float != treats NaN as always different, so
            // NaN inputs always write and notify.
            if ((getDisplayMin()[channel] != min) || (getDisplayMax()[channel] != max)) {
                getDisplayMin()[channel] = min;
                getDisplayMax()[channel] = max;
                if (notify) {
                    _generateEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_SCALING_MIN_MAX_GAMMA_CHANGE);
                }
            }
        }
    }

    /**
     * Set the minimum and maximum display values for the specified channel with generating a EVENT_SCALING_MIN_MAX_GAMMA_CHANGE event
     * indicating that it has changed
     * @param channel The channel to set the min, max, gamma values on
     * @param min     the new minimum display value
     * @param max     the new maximum display value
     * @param gamma   the new display gamma
     */
    public void setDisplayMinMaxGamma(int channel, float min, float max, float gamma) {
        setDisplayMinMaxGamma(channel, min, max, gamma, true);
    }

    /**
     * Set the minimum and maximum display values for the specified channel with conditionally
     * generating a EVENT_SCALING_MIN_MAX_GAMMA_CHANGE event to indicate that it has changed
     *
     * @param min    the new minimum display value
     * @param max    the new maximum display value
     * @param gamma  the new display gamma
     * @param notify Flag to conditionally send out a EVENT_SCALING_MIN_MAX_GAMMA_CHANGE event or not
     */
    public void setDisplayMinMaxGamma(int channel, float min, float max, float gamma, boolean notify) {
        if ((channel >= 0) && (channel < 15)) {
            if ((getDisplayMin()[channel] != min) || (getDisplayMax()[channel] != max) || (getDisplayGamma()[channel] != gamma)) {
                getDisplayMin()[channel] = min;
                getDisplayMax()[channel] = max;
                getDisplayGamma()[channel] = gamma;
                if (notify) {
                    _generateEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_SCALING_MIN_MAX_GAMMA_CHANGE);
                }
            }
        }
    }

    /**
     * Get the current display gamma associated with the specified channel
     *
     * @return the current display gamma
     */
    public float getDisplayGamma(int channel) {
        // Out-of-range channels read as a gamma of 1, the same neutral value _init stores.
        float gamma = 1;
        if ((channel >= 0) && (channel < 15)) {
            gamma = m_DisplayGamma[channel];
        }
        return gamma;
    }

    /**
     * Set the display gamma associated with the specified channel
     *
     * @param channel the channel to set gamma for
     * @param gamma   the new display gamma
     */
    public void setDisplayGamma(int channel, float gamma) {
        setDisplayGamma(channel, gamma, true);
    }

    /**
     * Set the display gamma for the specified channel and conditionally generating a DisplayScalingEvent to indicate that it has changed
     *
     * @param channel the channel to set the gamma on
     * @param gamma   the new display gamma
     * @param notify  Flag to send out the event or not
     */
    public void setDisplayGamma(int channel, float gamma, boolean notify) {
        // The event fires only when the gamma actually changes; an out-of-range channel is
        // ignored.
        if ((channel >= 0) && (channel < 15) && (m_DisplayGamma[channel] != gamma)) {
            m_DisplayGamma[channel] = gamma;
            if (notify) {
                _generateEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_SCALING_MIN_MAX_GAMMA_CHANGE);
            }
        }
    }

    /**
     * Register the specified DisplayScalingListener instance for DisplayScalingEvents from the model
     *
     * @param listener The listener we are interested in being notified of changes in the model
     */
    public synchronized void addDisplayScalingListener(DisplayScalingListener listener) {
        // Listeners are called in the order they were added. The model adds itself in _init, so it
        // handles each event first and updates its canvas before any other listener sees it,
        // unless the vector is replaced through setListeners.
        getListeners().addElement(listener);
    }

    /**
     * Remove the specified DisplayScalingListener instance from the model notification set of listeners
     *
     * @param listener The listener we are no longer interested in being notified of changes in the model
     */
    public synchronized void removeDisplayScalingListener(DisplayScalingListener listener) {
        getListeners().removeElement(listener);
    }

    /**
     * Generate a DisplayScalingEvent to all the model listeners
     *
     * @param eventType The event type you wish to deliver
     */
    protected void _generateEvent(DisplayScalingEvent.DisplayScalingEventType eventType) {
        // Generate an event to let listeners know the model changed
        DisplayScalingEvent ctxModelEvent = new DisplayScalingEvent(this, eventType);
        // Lock this inner part as a critical section
        Vector listenerList = null;
        // The listener vector is copied under the lock and delivery happens outside it. A listener
        // can then add or remove listeners during delivery, and those changes take effect from the
        // next event.
        synchronized (this) {
            listenerList = (Vector) getListeners().clone();
        }
        for (int i = 0, size = listenerList.size(); i < size; i++) {
            PerfUtil.PerfMark deliveryMark = PerfUtil.getMark(listenerList.elementAt(i));
            ((DisplayScalingListener) listenerList.elementAt(i)).handleDisplayScalingEvent(ctxModelEvent);
            deliveryMark.mark("Delivered");
        }

        // Refresh here unless a copy is in progress, which refreshes on its own
        if (m_IsCopying == false) {
            // Every event ends in a MODEL_CHANGED property change, except while copyFrom is
            // running.
            refresh();
        }
    }

    /**
     * This will refresh the DSM Model
     * Calling this method will fire a change event
     */
    public void refresh() {
        // The old value is null, so PropertyChangeSupport always delivers this, even though the
        // new value is the same model instance each time.
        pcs.firePropertyChange(MODEL_CHANGED_PROPERTY, null, this);
    }

    /**
     * Is the model actionable - this default implementation indicates the model carries actionable state and return true always
     *
     * @return always true - this indicates that the model is actionable
     */
    public boolean isActionable() {
        return true;
    }

    /**
     * Reinit the Model state from the current state of the ImageCanvas
     */
    public void reinit() {

        // Set the state to the auto scaled default
        setScalingAlgorithm(ScalingAlgorithm.ALGORITHM_GAMMA);
        // This rescales all channels only if auto scaling was off. The loop then resets every
        // channel to min 0, max 0, gamma 1, firing an event for each change. Finally the canvas
        // values are read back in. A 5D image must already be associated, because it is
        // dereferenced before the re-read.
        setAutoScaling(true);
        for (int i = 0; i < 15; ++i) {
            setDisplayMinMaxGamma(i, 0, 0, 1, true);
        }

        // Re-drive the set image logic
        setCurrentChannel(get5DImage().getFirstEnabledChannel());
        // This replaces the zeroed values with the canvas or custom scaler values and fires
        // EVENT_NEW_IMAGE.
        _updateImageFromCanvas();
    }

    /**
     * @return The minimum values per channel for this DSM
     */
    protected float[] getDisplayMin() {
        return m_DisplayMin;
    }

    /**
     * Sets the min values for this DSM
     *
     * @param displayMins The new set of minimum values for the DSM
     */
    protected void setDisplayMin(float[] displayMins) {
        // The array is taken as is, not copied. Later per-channel writes index up to 14, so it
        // needs at least 15 entries.
        this.m_DisplayMin = displayMins;
    }

    /**
     * @return The maximum values for this DSM model
     */
    protected float[] getDisplayMax() {
        return m_DisplayMax;
    }

    /**
     * Sets the maximum values for this DSM
     *
     * @param displayMaxs The set of maximum values to assign to the DSM
     */
    protected void setDisplayMax(float[] displayMaxs) {
        this.m_DisplayMax = displayMaxs;
    }

    /**
     * @return The set of gamma values for this DSM
     */
    protected float[] getDisplayGamma() {
        return m_DisplayGamma;
    }

    /**
     * Sets the gamma values for this DSM
     *
     * @param displayGammas The set of gamma values to assign to the DSM model
     */
    protected void setDisplayGamma(float[] displayGammas) {
        this.m_DisplayGamma = displayGammas;
    }

    /**
     * @return The set of listeners on this DSM model
     */
    protected Vector<DisplayScalingListener> getListeners() {
        return m_Listeners;
    }

    /**
     * Sets the listeners on this DSM model
     *
     * @param listeners The set of listeners to add to this DSM model
     */
    protected void setListeners(Vector<DisplayScalingListener> listeners) {
        this.m_Listeners = listeners;
    }

    /**
     * @return The canvas action listener for this DSM model
     */
    protected ActionListener getCanvasActionListener() {
        return m_CanvasActionListener;
    }

    /**
     * Set the ActionListener which listens for the ImageCanvas's edit events
     *
     * @param canvasActionListener The action listener instance we wan tto associated with this model
     * @return The ACtionListener instance associated with the model
     */
    protected ActionListener setCanvasActionListener(ActionListener canvasActionListener) {
        this.m_CanvasActionListener = canvasActionListener;
        return m_CanvasActionListener;
    }

    /**
     * @return The currently selected channel
     */
    protected int getCurrentChannel() {
        return m_CurrentChannel;
    }

    /**
     * Sets the current (selected) model channel
     *
     * @param currentChannel The channel you wish to pick
     */
    protected void setCurrentChannel(int currentChannel) {
        this.m_CurrentChannel = currentChannel;
    }

    /**
     * @return The current image listener for the DSM
     */
    protected ImageListener getImageListener() {
        return m_ImageListener;
    }

    /**
     * Sets the image listener for the DSM
     *
     * @param imageListener The image listener you wish to associate with this DSM
     * @return The image listener associated with this DSM
     */
    protected ImageListener setImageListener(ImageListener imageListener) {
        this.m_ImageListener = imageListener;
        return m_ImageListener;
    }

    /**
     * @return The name associated with this DSM model
     */
    protected String getName() {
        return m_Name;
    }

    /**
     * Sets the name on this DSM model
     *
     * @param name The name you wish to associate with this DSM model
     */
    protected void setName(String name) {
        this.m_Name = name;
    }

    /**
     * Sets the 5D image on this DSM model
     *
     * @param imaged The 5D image you want associated with this DSM
     */
    protected void set5DImage(FiveDImage imaged) {
        this.m_5DImage = imaged;
    }

    public ColorMapModel getColorMapModel() {
        return m_ColorMapModel;
    }

    /**
     * Set or replace the current color map model in the context with a new one.
     * A clone of the model should be passed to avoid any interference.
     * The View's model will be updated and if applied, the image's colormap updated
     *
     * @param colorMapModel the new ColorMapModel instance
     */
    public void setColorMapModel(ColorMapModel colorMapModel) {
        setColorMapModel(colorMapModel, false);
    }

    /**
     * Set or replace the current colormap model in the context with a new one.
     * A clone of the model should be passed to avoid any interference.
     * The View's model will be updated and if applied, the image's colormap updated
     *
     * @param colorMapModel the new ColorMapModel instance
     * @param force         - if we want to force an event to be generated, skipping the name check, in case where you are
     *                      tracking different state for the same name
     */
    public void setColorMapModel(ColorMapModel colorMapModel, boolean force) {

        if ((colorMapModel == null) && (m_ColorMapModel == null)) {
            return;
        }
        // A replacement is stored and announced only when null-ness changes, force is set, or the
        // names differ. A different model with the same name is discarded unless force is true.
        if (((colorMapModel == null) && (m_ColorMapModel != null) || ((colorMapModel != null) && (m_ColorMapModel == null))) || force ||
                !(colorMapModel.getName().equals(m_ColorMapModel.getName()))) {
            m_ColorMapModel = colorMapModel;
            _generateEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_COLORMAP_CHANGE);

        }
    }

    /**
     * Indicate if the two display scaling models are equivalent in property values.
     *
     * @param obj - the object to compare for equality with this object
     * @return true if both models have equal property values - false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        // Equality covers colormap, current channel, algorithm and the five per-channel arrays. It
        // does not cover name, canvas, image, auto scaling flag or listeners.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DisplayScalingModel other = (DisplayScalingModel) obj;
        if (m_ColorMapModel == null) {
            if (other.m_ColorMapModel != null) {
                return false;
            }
        }
        else if (!m_ColorMapModel.equals(other.m_ColorMapModel)) {
            return false;
        }
        if (m_CurrentChannel != other.m_CurrentChannel) {
            return false;
        }
        if (!Arrays.equals(m_DisplayGamma, other.m_DisplayGamma)) {
            return false;
        }
        if (!Arrays.equals(m_UiMax, other.m_UiMax)) {
            return false;
        }
        if (!Arrays.equals(m_UiMin, other.m_UiMin)) {
            return false;
        }
        if (!Arrays.equals(m_DisplayMax, other.m_DisplayMax)) {
            return false;
        }
        if (!Arrays.equals(m_DisplayMin, other.m_DisplayMin)) {
            return false;
        }
        if (m_ScalingAlgorithm != other.m_ScalingAlgorithm) {
            return false;
        }
        return true;
    }

    /**
     * Copy the state from the passed in model into this model
     *
     * @param other        the DisplayScalingModel to copy from
     * @param notAutomatic if true, refresh the property change listeners once after the copy
     */
    public void copyFrom(DisplayScalingModel other, boolean notAutomatic) {
        // A copy from an equal model is a no-op: no events, no refresh and no canvas update.
        if (this.equals(other)) {
            return;
        }
        // m_IsCopying stops _generateEvent from calling refresh() after each event fired during
        // the copy. Without it, property change listeners would see one MODEL_CHANGED per setter,
        // with the model half copied. It is cleared before the optional single refresh below.
        m_IsCopying = true;
        // Auto scaling goes off first, so the copied min/max values stay as copied. Turning it off
        // never rescales channels, but it still fires EVENT_AUTO_SCALING_CHANGE if the flag
        // changes.
        this.setAutoScaling(false);
        this.setScalingAlgorithm(other.m_ScalingAlgorithm);
        this.setDisplayMin((other.getDisplayMin() != null) ? other.getDisplayMin().clone() : null);
        this.setDisplayMax((other.getDisplayMax() != null) ? other.getDisplayMax().clone() : null);
        this.setDisplayGamma((other.getDisplayGamma() != null) ? other.getDisplayGamma().clone() : null);
        this.m_UiMin = (other.m_UiMin != null) ? other.m_UiMin.clone() : null;
        this.m_UiMax = (other.m_UiMax != null) ? other.m_UiMax.clone() : null;
        // The current channel is set directly first, so the setSelectedChannel call below finds
        // the channel unchanged. No EVENT_NEW_SELECTED_CHANNEL fires during a copy.
        this.setCurrentChannel(other.getCurrentChannel());
        this.setSelectedChannel(other.getSelectedChannel());
        // Assigned directly rather than through setColorMapModel, so no EVENT_COLORMAP_CHANGE
        // fires and the palette interpretation is not forced. The palette is pushed by the
        // EVENT_MODEL_CHANGED handling below, but only if the canvas already uses a palette.
        this.m_ColorMapModel = (other.getColorMapModel() != null) ? other.getColorMapModel().clone() : null;
        // Both models must have a canvas here; the photometric interpretation is copied from
        // canvas to canvas.
        getImageCanvas().setPhotometricInterpretation(other.getImageCanvas().getPhotometricInterpretation());
        // This one event makes the self-listener push the selected channel's min, max and gamma,
        // and the colormap, to this model's canvas.
        _generateEvent(DisplayScalingEvent.DisplayScalingEventType.EVENT_MODEL_CHANGED);
        m_IsCopying = false;
        if (notAutomatic) {
            refresh();
        }
    }

    /**
     * Adds a property change listener for this DSM model
     *
     * @param listener The property change listener you want to add to this DSM model
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    /**
     * Removes a property change listener from this DSM model
     *
     * @param listener The property change listener you want to remove from this DSM model
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    @Override
    public void handleDisplayScalingEvent(DisplayScalingEvent event) {
        DisplayScalingEvent.DisplayScalingEventType type = event.getEventType();

        ImageCanvas canvas = getImageCanvas();

        switch (type) {
            case EVENT_MODEL_CHANGED:
                if (canvas != null) {
                    // Only the selected channel is pushed to the canvas; other channels keep
                    // whatever the canvas already has.
                    final int channelIndex = getSelectedChannel();

                    canvas.setDisplayMinMaxGamma(channelIndex, getDisplayMin(channelIndex), getDisplayMax(channelIndex),
                            getDisplayGamma(channelIndex));
                    if (canvas.getPhotometricInterpretation() == ImageCanvas.ImageCanvasPhotometricInterp.PHOTOINTERPRETATION_PALETTE) {
                        _updateColorMap(false);
                    }
                }
                break;

            case EVENT_SCALING_MIN_MAX_GAMMA_AND_ALGORITHM_CHANGE:
            case EVENT_SCALING_MIN_MAX_GAMMA_CHANGE:
            case EVENT_SCALING_ALGORITHM_CHANGE:
                if (canvas != null) {
                    _updateScalingMinMaxGamma();
                }
                break;

            case EVENT_NEW_IMAGE:
                // Property listeners get COLOR_MAP_UPDATE before the colormap is applied to the
                // canvas.
                pcs.firePropertyChange(COLOR_MAP_UPDATE, null, this);
                _updateColorMap(false);
                if (getImageListener() == null) {
                    _addImageListener();
                }
                break;

            case EVENT_COLORMAP_CHANGE:
                // The canvas is also forced into palette interpretation here; the fall-through
                // into default has no effect.
                _updateColorMap(true);
            default:
                break;
        }

    }

    /**
     * @param applyPalette Flag to switch the canvas to the palette photometric interpretation or not
     */
    protected void _updateColorMap(boolean applyPalette) {

        // setImageReady(false) and setImageReady(true) bracket the channel mask, colormap and
        // interpretation changes, so the canvas is never ready with only some of them applied.
        ImageCanvas imageCanvas = getImageCanvas();
        if (imageCanvas == null) {
            return;
        }
        // Shut off image updates on the context canvas
        imageCanvas.setImageReady(false);
        FiveDImage image = imageCanvas.get5DImage();
        if (image != null) {
            int displayChannel = getSelectedChannel();
            // Only the selected channel is enabled in the canvas image. With no selection (-1),
            // the image's enabled channels are left as they were.
            boolean[] mask = new boolean[15];
            if (displayChannel >= 0) {
                mask[displayChannel] = true;
                image.setChannelsEnabled(mask);
            }
            if (getColorMapModel() != null) {
                imageCanvas.setColormap(getColorMapModel().getColorMap());
            }
            if (applyPalette) {
                imageCanvas.setPhotometricInterpretation(ImageCanvas.ImageCanvasPhotometricInterp.PHOTOINTERPRETATION_PALETTE);
            }
        }
        // Update of the image is good to go
        imageCanvas.setImageReady(true);
    }

    /**
     * Autoscale the given channel with an optional notification
     *
     * @param channel The channel to autoscale
     * @param notify  Notification of the autoscaling event
     */
    public void autoScale(int channel, boolean notify) {

        FiveDImage image = get5DImage();
        if (image != null) {
            // With a custom scaler, auto scaling is switched on first. If it was off, this
            // rescales all channels before this channel's min, max and gamma are set.
            if (getImageCanvas().getCustomImageScaler() != null) {
                setAutoScaling(true);
                setDisplayMinMaxGamma(channel, getImageCanvas().getCustomImageScaler().getScalingMin(image, channel),
                        getImageCanvas().getCustomImageScaler().getScalingMax(image, channel),
                        getImageCanvas().getCustomImageScaler().getScalingGamma(image, channel), notify);
            }
            else {
                // Without a custom scaler, the file's channel range is used and gamma is left
                // unchanged.
                setDisplayMinMax(channel, image.getFileChannelMinValue(channel), image.getFileChannelMaxValue(channel), notify);
            }
        }
    }
    
    /**
     * Print the state of the DSM for debugging purposes
     */
    public void print(){
        Debug.info("DSM: name = "+getName());
        Debug.info("DSM: isAutoScale = "+isAutoScaling());
        Debug.info("DSM: cur channel = "+getCurrentChannel());
        Debug.info("DSM: mins = "+Arrays.toString(getDisplayMin()));
        Debug.info("DSM: maxs = "+Arrays.toString(getDisplayMax()));
    }
}
