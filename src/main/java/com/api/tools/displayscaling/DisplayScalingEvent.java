/*
 * Carries one change notice from a DisplayScalingModel to its listeners: the model, passed as the
 * EventObject source, and one DisplayScalingEventType saying what changed. A listener reads both
 * which model changed and what changed from this one object.
 */
package com.api.tools.displayscaling;

import java.util.EventObject;

/**
 * A change of a DisplayScalingModel's state, sent to its DisplayScalingListeners.
 */
public class DisplayScalingEvent extends EventObject
{
    /**
     * A fixed serialization version, because EventObject is Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * What changed in the model.
     */
    public enum DisplayScalingEventType
    {
        /** The model's canvas shows a new image (or none). */
        EVENT_NEW_IMAGE,
        /** The image moved to another z-section or time point. */
        EVENT_IMAGE_Z_OR_T_CHANGED,
        /** Another channel was selected. */
        EVENT_NEW_SELECTED_CHANNEL,
        /** The scaling algorithm changed. */
        EVENT_SCALING_ALGORITHM_CHANGE,
        /** A channel's display minimum, maximum or gamma changed. */
        EVENT_SCALING_MIN_MAX_GAMMA_CHANGE,
        /** The scaling algorithm and the selected channel's gamma changed together. */
        EVENT_SCALING_MIN_MAX_GAMMA_AND_ALGORITHM_CHANGE,
        /** Auto scaling was switched on or off. */
        EVENT_AUTO_SCALING_CHANGE,
        /** A channel's UI range changed. */
        EVENT_UI_MIN_MAX_CHANGE,
        /** The colour map changed. */
        EVENT_COLORMAP_CHANGE,
        /** The whole state was copied from another model. */
        EVENT_MODEL_CHANGED,
        /** The colour mode (blended, RGB, lookup) changed. */
        EVENT_MODE_CHANGED
    }

    /**
     * Final and set once, so an event never changes its type after it is sent; the constructor
     * does not check it for null.
     */
    private final DisplayScalingEventType m_EventType;

    /**
     * @param source    the model that changed
     * @param eventType what changed
     */
    public DisplayScalingEvent(Object source, DisplayScalingEventType eventType)
    {
        super(source);
        m_EventType = eventType;
    }

    /**
     * @return what changed
     */
    public DisplayScalingEventType getEventType()
    {
        return m_EventType;
    }
}
