/*
 * Shows a title, a status line and Calibrate and Cancel buttons for one lens and light source;
 * reset chooses them, and open enables Calibrate only while the scanner is online. Calibrate runs
 * the instrument commands on a SwingWorker thread, and done reports the stored result or the
 * failure on the event thread. Cancel has no listener here; its owner closes the window with it,
 * and hiding the panel puts the protocol's lens and the current channel's filters back on the
 * instrument.
 */
package com.api.applications.boxer.ui.frames.panels;

import com.api.applications.boxer.data.GalvoCoords;
import com.api.applications.boxer.data.GalvoKey;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.MainFrameEvent;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.icsconnector.communications.ICCommands;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.HierarchyEvent;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * Runs one aperture calibration on the instrument: it puts the lens and the excitation filter of
 * the chosen colour in the light path, holds the galvo fixed, has the instrument centre the
 * illumination line on the confocal aperture and store the result, then tells the calibration
 * table (main-frame request 8).
 */
@SuppressWarnings("serial")
public class RefreshApertureCalibrationInternalFramePanel extends JPanel implements IRefreshApertureCalibrationUI
{
    private BoxerAppWindow m_MainFrame;
    private String m_MagString;
    private String m_Color;
    private int m_LensId;
    private int m_WvIndex;

    private JLabel m_TitleLabel = new JLabel();
    private JLabel m_ProcessInfoLabel = new JLabel(" ");
    private JButton m_CalibrateButton = new JButton("Calibrate");
    private JButton m_CancelButton = new JButton("Cancel");

    /**
     * @param mag     the lens as the table shows it
     * @param color   the light source: a laser, or "RGB"
     * @param lensId  the lens id
     * @param wvIndex the excitation filter wheel index of the light source
     */
    public RefreshApertureCalibrationInternalFramePanel(BoxerAppWindow mainFrame, String mag, String color, int lensId, int wvIndex)
    {
        super(new BorderLayout());
        m_MainFrame = mainFrame;
        setBorder(GuiUtil.etchedBorder);
        m_TitleLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        m_ProcessInfoLabel.setName("processInfo");
        m_ProcessInfoLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // The fixed preferred size with HTML text gives room for a status message over several
        // lines.
        m_ProcessInfoLabel.setPreferredSize(new Dimension(460, 60));
        m_CalibrateButton.addActionListener(e -> _calibrate());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(m_CalibrateButton);
        buttons.add(m_CancelButton);
        add(m_TitleLabel, BorderLayout.NORTH);
        add(m_ProcessInfoLabel, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        // Construction and later reuse go through reset, so the fields, title and blank status are
        // set the same way.
        reset(mag, color, lensId, wvIndex);
        addHierarchyListener(e ->
        {
            // Only a change of showing state that leaves the panel hidden restores the instrument;
            // becoming visible does nothing.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && !isShowing())
            {
                _restoreInstrument();
            }
        });
    }

    /**
     * The window closed: the instrument goes back to the protocol's lens and the current
     * channel's filters, which the view shows.
     */
    private void _restoreInstrument()
    {
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        // The lens is restored only when the scanner is online and a current protocol with lens
        // info exists; otherwise this step is skipped.
        if (m_MainFrame.getScanManager().isOnLine() && protocol != null && protocol.getObjectiveLensInfo() != null)
        {
            m_MainFrame.getScanManager().setLens(protocol.getObjectiveLensInfo().getId(), true);
        }
        // The filters are restored regardless of the lens check, from the view's current
        // wavelength, excitation name before emission name.
        Wavelength channel = NonProtocolModel.getInstance().getCurrentWavelength();
        if (channel != null)
        {
            ICScanner.getSharedInstance().setFilters(channel.getExFilterName(), channel.getEmFilterName());
        }
    }

    /**
     * Sets the lens and light source of the next calibration.
     */
    public void reset(String mag, String color, int lensId, int wvIndex)
    {
        m_MagString = mag;
        m_Color = color;
        m_LensId = lensId;
        m_WvIndex = wvIndex;
        m_TitleLabel.setText("<html>Calibrate the confocal aperture of the " + mag + " objective lens with the " + color
            + " light source.</html>");
        // A reset clears the previous calibration's result from the status line.
        setProcessInfoMessage(" ");
    }

    /**
     * @return the button that ends the calibrations; its owner closes the window with it.
     */
    public JButton getCancelButton()
    {
        return m_CancelButton;
    }

    @Override
    public void open()
    {
        boolean online = m_MainFrame.getScanManager().isOnLine();
        // Calibrate is enabled exactly when the scanner reports online, and the status line tells
        // which case applies.
        m_CalibrateButton.setEnabled(online);
        if (online)
        {
            setProcessInfoMessage("Press Calibrate to start.");
        }
        else
        {
            setProcessInfoErrorMessage("The scanner is offline.");
        }
    }

    @Override
    public void setProcessInfoMessage(String msg)
    {
        m_ProcessInfoLabel.setForeground(Color.black);
        m_ProcessInfoLabel.setText("<html>" + msg + "</html>");
    }

    @Override
    public void setProcessInfoErrorMessage(String msg)
    {
        m_ProcessInfoLabel.setForeground(Color.red);
        m_ProcessInfoLabel.setText("<html>" + msg + "</html>");
    }

    private void _calibrate()
    {
        final ScanManager scanManager = m_MainFrame.getScanManager();
        // Copied into finals so a reset while the worker runs does not change the lens or wheel
        // index of the calibration in progress.
        final int lensId = m_LensId;
        final int wvIndex = m_WvIndex;
        // The button stays disabled until done, which re-enables it and clears the wait cursor on
        // success or failure, so only one calibration runs at a time.
        m_CalibrateButton.setEnabled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        setProcessInfoMessage("Calibrating the " + m_MagString + "/" + m_Color + " aperture...");
        new SwingWorker<GalvoCoords, Void>()
        {
            @Override
            protected GalvoCoords doInBackground() throws Exception
            {
                ICCommands commands = scanManager.getICCommands();
                // A null command channel counts as offline and fails the worker; get in done
                // rethrows that IOException wrapped.
                if (commands == null)
                {
                    throw new IOException("The scanner is offline.");
                }
                scanManager.setLens(lensId, true);
                ICLen lens = scanManager.getCurrentLens();
                // The lens actually mounted is checked after the request, so a lens the instrument
                // did not mount fails before any filter moves.
                if (lens == null || lens.getId() != lensId)
                {
                    throw new IOException("The lens " + lensId + " is not on the instrument.");
                }
                // A negative wheel index means the light source has no excitation filter slot;
                // this is checked after the lens change, so the lens may already have moved.
                if (wvIndex < 0)
                {
                    throw new IOException("The light source " + m_Color + " is not on the instrument.");
                }
                // The excitation filter is the one in the wheel slot at wvIndex, and the emission
                // filter comes from GalvoKey for the same index.
                String exFilter = ICScanner.getSharedInstance().getFilterSet().getExFilterWheel().getFilterAt(wvIndex).getFilterName();
                commands.setFilters(exFilter, GalvoKey.getEmFilter(wvIndex, null));
                commands.psUseGalvo(false);
                GalvoCoords coords = commands.galvoRefreshAgsCoords();
                // The scan manager's galvo map is reloaded after the refresh so it holds the new
                // entry before the table is told.
                scanManager.refreshGalvoCoordMap();
                return coords;
            }

            @Override
            protected void done()
            {
                setCursor(null);
                m_CalibrateButton.setEnabled(true);
                try
                {
                    // the calibration table's date format
                    String date = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss").format(new Date(1000 * (long) get().time));
                    setProcessInfoMessage("The " + m_MagString + "/" + m_Color + " aperture calibration of " + date + " is stored.");
                    // The table is told only after a successful result; a failure skips this.
                    EventNotifier.notifyMainFrameRequest(MainFrameEvent.APERTURE_CALIBRATIONS_UPDATE, null, null);
                }
                catch (Exception e)
                {
                    // get wraps worker exceptions in an ExecutionException, so the cause carries
                    // the message of the IOException thrown above; an exception with no cause is
                    // shown itself.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    Debug.warn(RefreshApertureCalibrationInternalFramePanel.this, "Aperture calibration failed", cause);
                    setProcessInfoErrorMessage("Calibration failed: " + cause.getMessage());
                }
            }
        }.execute();
    }
}
