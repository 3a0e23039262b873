/*
 * Starts a software autofocus at the stage's present place, from the button or from any caller of
 * exec. exec checks for a channel, a lens, an online scanner and a current protocol, and works out
 * the Z range, exposure and binning on the event thread. It then marks the main window busy and
 * hands the instrument call to a SwingWorker. done reports the result on the event thread and
 * always frees the window again.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.MainFrameEvent;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Cursors;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.exception.CameraOutsideScanableAreaException;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.managers.ScanManager;

import javax.swing.JButton;
import javax.swing.SwingWorker;

/**
 * Runs the software autofocus where the camera is: the instrument images the current channel
 * through a Z range around the current Z and moves to the sharpest image.
 */
@SuppressWarnings("serial")
public class SoftwareAutoFocusButton extends JButton
{
    /** The smallest search range, in micrometres; larger for lenses of a deep focus. */
    private static final double MIN_RANGE_UM = 300;

    public SoftwareAutoFocusButton()
    {
        super("Software AF");
        setToolTipText("Find the best focus of the current channel near the current Z position with software autofocus.");
        addActionListener(e -> exec());
    }

    /**
     * Runs the software autofocus off the event thread, with the scanner controls disabled
     * meanwhile; without a current channel or an instrument it only says why not.
     */
    public static void exec()
    {
        Wavelength wavelength = NonProtocolModel.getInstance().getCurrentWavelength();
        ScanManager manager = ScanManager.getSharedInstance();
        ICLen lens = manager.getCurrentLens();
        if (wavelength == null || lens == null || !manager.isOnLine() || ProtocolConfig.getCurrentProtocol() == null)
        {
            EventNotifier.notifyMainFrameRequest(MainFrameEvent.EX_STATUS_MESSAGE_REQUEST, "Software Autofocus", "Needs the scanner, an objective and a current channel.");
            return;
        }
        final ChannelSetupInfo channel = new ChannelSetupInfo(wavelength.getEmFilterName(), wavelength.getExFilterName(), wavelength.getExposure_sec());
        // Eight depths of field, never under 300 µm: a lens with a 20 µm depth of field gets 300,
        // one with 50 µm gets 400.
        final double range_um = Math.max(MIN_RANGE_UM, 8 * lens.getDepthOfField_um());
        // The channel's exposure, raised to the configured autofocus minimum: with a minimum of
        // 0.05 s, a 0.01 s channel is focused at 0.05 s.
        final double exposure_sec = Math.max(BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo().getMinAutoFocusExposureTime_secs(),
            wavelength.getExposure_sec());
        // The current protocol camera's binning value is passed for both binning arguments.
        final int binning = ProtocolConfig.getCurrentProtocol().getCamera().getBinningValue();
        final BoxerAppWindow mainFrame = BoxerAppWindow.getSharedInstance();
        // The window is set busy before the worker starts; done undoes this whatever the outcome.
        mainFrame.setScannerBusy();
        mainFrame.setCurrentCursor(Cursors.WAIT_CURSOR);
        mainFrame.displayStatus("Software autofocus...");
        new SwingWorker<Void, Void>()
        {
            @Override
            protected Void doInBackground() throws Exception
            {
                Thread.currentThread().setName("SoftwareAutoFocusBThread");
                manager.justPsImageAF(channel, range_um, exposure_sec, binning, binning);
                return null;
            }

            @Override
            protected void done()
            {
                // get rethrows a failure of doInBackground wrapped, with the instrument's
                // exception as its cause.
                try
                {
                    get();
                    // The Z position is read after the focus finished and shown to one decimal, so
                    // 1234.56 appears as 1234.6.
                    mainFrame.displayStatus("Software autofocus", String.format("focus at Z %.1f \u00b5m", NonProtocolModel.getInstance().getZPosition_cc()));
                }
                catch (Exception e)
                {
                    // A camera outside the scanable area ends the run without a warning, status
                    // message or recovery.
                    if (!(e.getCause() instanceof CameraOutsideScanableAreaException))
                    {
                        Debug.warn("Software autofocus failed", e);
                        // Shows the cause's message, or the exception itself when it has no cause.
                        mainFrame.displayStatus("Software autofocus failed", String.valueOf(e.getCause() != null ? e.getCause().getMessage() : e));
                        manager.recoverFromException(e);
                    }
                }
                // Reached on success and after every failure, so the cursor and scanner controls
                // are always given back.
                mainFrame.resetCurrentCursor(true);
                mainFrame.setScannerAvailable();
            }
        }.execute();
    }
}
