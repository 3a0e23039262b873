/*
 * Turns client-coordinate moves into instrument commands sent through ScanManager's ICCommands,
 * and pairs a focus move with a snapshot. Each Z move adds the current lens's Z shift, sends the
 * command, then refreshes ScanManager. Any failure is logged and reported as false rather than
 * thrown, so callers must test the result.
 */
package com.api.icsconnector;

import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.framework.util.Debug;
import com.api.icsconnector.communications.ICCommands;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.exception.CameraOutsideScanableAreaException;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICSlide;
import com.api.icsconnector.managers.ScanManager;

import java.io.IOException;

/**
 * Moves the stage in client coordinates and takes the images that go with a move.
 */
public class ICSController
{
    /**
     * Created eagerly when the class loads; every caller shares this one controller.
     */
    private static ICSController s_Instance = new ICSController();

    public static ICSController getSharedInstance()
    {
        return s_Instance;
    }

    /**
     * Moves the camera to the Z position, in client coordinates.
     * @return false when the instrument refused the move.
     */
    public boolean moveToZ(double z_cc)
    {
        ScanManager scanManager = ScanManager.getSharedInstance();
        ICLen lens = scanManager.getCurrentLens();
        try
        {
            // Adds the lens Z shift to go from client to instrument coordinates: z_cc 100 with a
            // shift of 5 sends MOVEZ 105.0, and with no lens the position is sent unchanged.
            scanManager.getICCommands().command("MOVEZ " + (z_cc + ((lens != null) ? lens.getZShift() : 0)));
            // The refresh follows the move, so ScanManager's state reflects the new position.
            scanManager.refresh();
            return true;
        }
        catch (IOException | NullPointerException e)
        {
            Debug.warn(this, "Unable to move to z " + z_cc, e);
            return false;
        }
    }

    /**
     * Moves the camera over the stage position, in micrometres.
     * @return false when the instrument refused the move.
     */
    public boolean moveToXY(double x_um, double y_um)
    {
        try
        {
            // X and Y are sent as given, with no lens shift.
            ScanManager.getSharedInstance().getICCommands().command("MOVEXY " + x_um + " " + y_um);
            ScanManager.getSharedInstance().refresh();
            return true;
        }
        catch (IOException | NullPointerException e)
        {
            Debug.warn(this, "Unable to move to " + x_um + ", " + y_um, e);
            return false;
        }
    }

    /**
     * Moves the camera to the Z position, clipped to the slide's range, and takes an image of the
     * channel there with its filters and exposure.
     * @return false when the move or the image failed.
     */
    public boolean moveToZTakeSnapshot(double z_cc, ICSlide slide, ChannelSetupInfo info, CameraRoiSettings roi, int binning)
    {
        // The channel's Z offset is added before clipping to the slide's range for the current
        // lens: z 10 with offset 2 and a maximum of 11 gives 11. The result stays in client
        // coordinates, because moveToZ adds the lens shift itself.
        double clipped = ICCommands.clipZCoord_cc(z_cc + info.getZOffset(), slide, ScanManager.getSharedInstance().getCurrentLens());
        if (!moveToZ(clipped))
        {
            return false;
        }
        try
        {
            // The one binning value serves both X and Y, and the snapshot only runs after the move
            // succeeded.
            ScanManager.getSharedInstance().justPsSnapShot(info, roi, binning, binning);
            return true;
        }
        catch (IOException | CameraOutsideScanableAreaException e)
        {
            Debug.warn(this, "Unable to take a snapshot at z " + clipped, e);
            return false;
        }
    }
}
