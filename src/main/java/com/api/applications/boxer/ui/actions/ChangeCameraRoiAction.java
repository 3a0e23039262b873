package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.framework.util.Debug;
import com.api.icsconnector.managers.ScanManager;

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
        ScanManager manager = ScanManager.getSharedInstance();
        if (!manager.isOnLine())
        {
            return;
        }
        try
        {
            manager.getICCommands().command("ROI " + roi.getRows() + " " + roi.getColumns());
            manager.refresh();
        }
        catch (Exception e)
        {
            Debug.warn("Unable to set the camera region " + roi.getRows() + " x " + roi.getColumns(), e);
            manager.recoverFromException(e);
        }
    }
}
