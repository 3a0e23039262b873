/*
 * Shared access point to the plate viewer's preview channel; it goes through the main window and
 * does nothing while the window is not ready.
 */
package com.api.applications.boxer.managers;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.icsconnector.data.ChannelSetupInfo;

/**
 * The plate viewer's state that outlives a snapshot: the preview channel, the channel the
 * acquisition view's last image was taken with, which the focus finder saves and restores.
 */
public class PlateViewerManager
{
    private static PlateViewerManager s_Instance = new PlateViewerManager();

    public static PlateViewerManager getSharedInstance()
    {
        return s_Instance;
    }

    /**
     * @return the channel of the last snapshot, or null.
     */
    public ChannelSetupInfo getPreviewChannel()
    {
        // Gives null before the window is ready, without touching the plate viewer.
        return BoxerAppWindow.isReady() ? BoxerAppWindow.getPlateViewerUI().getCurrentPreviewChannel() : null;
    }

    /**
     * Shows the channel as the preview channel.
     */
    public void setPreviewChannel(ChannelSetupInfo channel)
    {
        // A channel set before the window is ready is dropped, not kept for later.
        if (BoxerAppWindow.isReady())
        {
            BoxerAppWindow.getPlateViewerUI().setCurrentPreviewChannel(channel);
        }
    }
}
