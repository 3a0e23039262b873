/*
 * Shared limits, defaults and enum choices for the boxer application. Interface fields are
 * implicitly public static final, so none of them holds changeable state.
 */
package com.api.applications.boxer.config;

import java.awt.Color;

public interface BoxerConfigConstants {
    int MAX_NUMBER_OF_CHANNELS = 15;
    /**
     * Integer.MAX_VALUE leaves the number of time points unbounded within the range of int.
     */
    int MAX_NUMBER_OF_TIME_POINTS = Integer.MAX_VALUE;
    int MAX_VALUE_OF_CELL_COUNTING_AREA = 1000000;
    int MAX_VALUE_OF_CELL_COUNTING_ACQUIRED = 9999999;
    int MAX_NUMBER_OF_DECONVOLUTION_CYCLES = 20;
    String AUTOMATION_SERVER_SOCKET_HOST_NAME = "localhost";
    int AUTOMATION_SERVER_SOCKET_PORT = 9999;
    int SOFT_AUTO_FOCUS_DEFAULT_RANGE = 50;
    int MAX_ALLOWED_IMAGE_WIDTH = 2560;
    int MAX_ALLOWED_IMAGE_HEIGHT = 2160;
    /**
     * Unlike the int and String constants, this Color is not a compile-time constant. It is
     * created once when the interface is initialized and is shared by every reader.
     */
    Color CHANGED_COLOR = new Color(255, 255, 225);
    enum SaveToNetworkDisplayBehavior {
        DEFAULT, LOAD_IMAGE_STACK, LOAD_IMAGE_STACK_IF_NOT_ROBOTICS
    }
    enum SaveToNetworkDeletePolicy { 
        DELETE_ON_COPY, DELETE_ON_PLATE_COMPLETION 
    }
    enum DoorState { 
        DOOR_OPEN_UNLOCKED, DOOR_CLOSED_UNLOCKED, DOOR_CLOSED_LOCKED 
    }
    String AUTO_SCALE_MAXMAX_STRATEGY = "maxofmax";
    String AUTO_SCALE_AVGMAX_STRATEGY = "avgofmax";

    int DEFAULT_OPEN_APERTURE_CONFOCAL_ROWS = 50;
    double LASER_BEAM_DIAMETER_6XXX = 5.0; // laser beam diameter
}
