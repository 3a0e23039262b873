/*
 * Sends the camera's region of interest as one ROI command through ChangeBinningAction's shared
 * sender, so it gets the same offline check, refresh and error handling.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;

/**
 * Puts a region of the sensor on the instrument's camera, as the protocol's images are read.
 */
public class ChangeCameraRoiAction
{
    private ChangeCameraRoiAction()
    {
    }

    /**
     * Sets the rows and columns the camera reads; offline, nothing changes.
     */
    public static void exec(CameraRoiSettings roi)
    {
        ChangeBinningAction._sendCameraCommand("ROI " + roi.getRows() + " " + roi.getColumns());
    }
}
