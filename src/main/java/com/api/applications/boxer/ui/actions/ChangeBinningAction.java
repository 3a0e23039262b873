/*
 * Sends camera settings to the instrument as text commands through the shared ScanManager and then
 * refreshes its state. Binning here and the region of interest in ChangeCameraRoiAction both go
 * through _sendCameraCommand, so the offline check and error handling live in one place.
 */
package com.api.applications.boxer.ui.actions;

import com.api.framework.util.Debug;
import com.api.icsconnector.managers.ScanManager;

/**
 * Puts a binning on the instrument's camera, as the protocol's images are taken with it.
 */
public class ChangeBinningAction
{
    private ChangeBinningAction()
    {
    }

    /**
     * Sets the camera's binning; offline, nothing changes.
     */
    public static void exec(int binning)
    {
        // The command is the word BINNING and the number; for example, binning 2 sends "BINNING
        // 2".
        _sendCameraCommand("BINNING " + binning);
    }

    /**
     * Sends a camera setting to the instrument and reads its state back; offline, nothing is sent.
     */
    static void _sendCameraCommand(String command)
    {
        ScanManager manager = ScanManager.getSharedInstance();
        if (!manager.isOnLine())
        {
            return;
        }
        try
        {
            manager.getICCommands().command(command);
            manager.refresh();
        }
        catch (Exception e)
        {
            Debug.warn("Unable to set the camera: " + command, e);
            // A failed command is logged and passed to the manager's recovery, and the caller is
            // never told.
            manager.recoverFromException(e);
        }
    }
}
