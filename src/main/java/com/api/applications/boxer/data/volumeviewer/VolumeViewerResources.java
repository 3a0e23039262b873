/*
 * Collects the shared vocabulary of the volume viewer: enums for the 3D mode of a stack, the
 * reasons for resetting displays, the display and selection modes and the viewer states, plus
 * property names for change notifications, an icon and rotation constants. None of it holds
 * mutable state. The data loader sends status text under STATUS_MSG_PROPERTY and moves the model's
 * State forward, and VolumeViewerUtils.get3DMode produces a ThreeDMode from a stack's channels.
 */
package com.api.applications.boxer.data.volumeviewer;

import com.api.framework.util.SimpleImageIcon;

import javax.swing.ImageIcon;

/**
 * VolumeViewerResources
 * This class contains constants used by the Volume Viewer classes.
 * 
 */
public class VolumeViewerResources {

///////////////////////////////////////////////////////////////////////////////////////////////////
// Enumerated properties of volume viewer
///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Enum class for possible types of 3D imaging in the image stack
     */
    public enum ThreeDMode {
        /**
         * NONE is where get3DMode starts, and validateImageStack rejects any stack whose channels
         * leave the mode at NONE.
         */
        NONE,
        THREE_D,
        THREE_D_DECON,
        /**
         * THREE_D_MIXED is produced once both a plain 3D channel and a deconvolved 3D channel have
         * been seen, and findFirstValidChannel then accepts either kind.
         */
        THREE_D_MIXED
    }

// END class ThreeDMode ///////////////////////////////////////////////////////////////////////////

    /**
     * Enum class for a reason to reset displays
     */
    public enum ResetReason {
        IMAGE_STACK_CHANGE,
        DATA_CHANGE,
        /**
         * The data loader passes CHANNEL_DATA_CHANGED to updateFrames, together with the list of
         * channels it has just loaded.
         */
        CHANNEL_DATA_CHANGED,
        CHANNEL_ADDED,
        CHANNEL_REMOVED,
        ROI_CHANGE,
        BLENDING_CHANGE,
        ZCLIP_CHANGE
    }

// END class ResetReason //////////////////////////////////////////////////////////////////////////

    /**
     * Enum class for modes of volume viewer display
     */
    public enum DisplayMode {
        RENDER,
        NAVIGATE

    }

// END class DisplayMode //////////////////////////////////////////////////////////////////////////

    /**
     * Enum for the states of the volume viewer
     */
    public enum State {
        INIT_NO_IMAGE_STACK,
        IDLE,
        LOADING_IMAGE_STACK_START,
        LOADING_IMAGE_STACK_END,
        LOADING_IMAGE_STACK_FAILED,
        /**
         * The loader sets LOADING_DATA at the start of its background work and LOADING_DATA_DONE
         * in done(). It then sets IDLE unless frames were requested and loading succeeded, in
         * which case updateFrames is called instead.
         */
        LOADING_DATA,
        LOADING_DATA_DONE,
        CREATING_FRAMES
    }

// END enum class State ///////////////////////////////////////////////////////////////////////////

    /**
     * Enum for the MouseListener's selection mode
     */
    public enum SelectionMode {
        NORMAL,
        CLIP
    }

///////////////////////////////////////////////////////////////////////////////////////////////////
// Property strings
///////////////////////////////////////////////////////////////////////////////////////////////////

    public static final String STATUS_MSG_PROPERTY = "VV.status";
    public static final String DISPLAY_FRAME_PROPERTY = "VV.display_frame";
    public static final String DATA_MIN_MAX_PROPERTY = "VV.min_max";
    public static final String CHANNEL_ENABLED_PROPERTY = "VV.channel_enabled";
    public static final String CHANNEL_DATA_ADDED_PROPERTY = "VV.channel_added";
    public static final String CHANNEL_DATA_REMOVED_PROPERTY = "VV.channel_removed";
    public static final String IMAGE_DRAWN_PROPERTY = "VV.image_drawn";
    public static final String ROI_PROPERTY = "VV.roi";
    public static final String ZCLIP_PROPERTY = "VV.z_clip";
    public static final String ZCLIP_RANGE_PROPERTY = "VV.z_clip_range";
    public static final String STATE_PROPERTY = "VV.state";
    public static final String ZOOM_IN_PROPERTY = "VV.zoom_in";
    public static final String ZOOM_OUT_PROPERTY = "VV.zoom_out";
    public static final String ZOOM_HOME_PROPERTY = "VV.zoom_home";
    public static final String CLIP_START_PROPERTY = "VV.clip_start";
    public static final String CLIP_END_PROPERTY = "VV.clip_end";
    public static final String FILL_PROPERTY = "VV.fill";
    public static final String ASSIGNED_COLOR_PROPERTY = "VV.assigned_color";
    public static final String ANIMATE_SAVE_MOVIE_PROPERTY = "VV.save_movie";
    public static final String ANIMATE_START_PROPERTY = "VV.start_animate";
    public static final String ANIMATE_STOP_PROPERTY = "VV.stop_animate";
    public static final String ANIMATE_STEP_FORWARD_PROPERTY = "VV.movie_step_foreward";
    public static final String ANIMATE_STEP_BACKWARD_PROPERTY = "VV.movie_step_backward";
    public static final String MODE_PROPERTY = "VV.mode";
    public static final String OPEN_MOVIE_DIALOG_PROPERTY = "VV.open_movie_dialog";
    public static final String SAVE_IMAGE_PROPERTY = "VV.save_as_jpeg";

///////////////////////////////////////////////////////////////////////////////////////////////////
// General constants
///////////////////////////////////////////////////////////////////////////////////////////////////

    public static final ImageIcon s_FillIcon = SimpleImageIcon.loadImageIcon("/images/move_fields20.png");
    public static final int NFRAMES = 18;
    /**
     * ROT_INC_RADS below is a literal and is not computed from this value, so changing the step in
     * degrees also requires changing that literal by hand.
     */
    public static final double ROT_INC_DEGS = 10.0;
    // ROT_INC_DEGS in radians
    public static final double ROT_INC_RADS = 0.17453292519943295;

} // END class VolumeViewerResources
