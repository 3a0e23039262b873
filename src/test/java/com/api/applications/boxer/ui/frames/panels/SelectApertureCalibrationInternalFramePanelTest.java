/*
 * Tests the aperture calibration table of Blink and the calibration dialog opened from it. Unlike
 * the other tests it starts its own application in a temporary directory against a ScannerStandIn,
 * opens the table from the menu, and reads the panel's private maps of date labels, Calibrate
 * buttons and Delete buttons, all keyed by strings such as "12111.1". Calibrations are created
 * either through the panel or directly through the scan manager's commands followed by an update
 * event, and the table's labels and buttons are then checked. stop shuts the application and the
 * scanner down and clears the calibration dialog's static instance, so no dialog survives into the
 * next test.
 */
package com.api.applications.boxer.ui.frames.panels;

import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.waitFor;
import static com.api.applications.boxer.TestStarts.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.Blink;
import com.api.applications.boxer.TestStarts;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.MainFrameEvent;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.RefreshApertureCalibrationDialog;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.icsconnector.data.LensIdMap;
import com.api.icsconnector.managers.ScanManager;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.scanner.ScannerStandIn;

/**
 * The aperture calibration table of Blink and its calibration dialog, with the
 * stand-in, whose lasers are UV, Blue, Green and Red (index 0 to 3).
 */
class SelectApertureCalibrationInternalFramePanelTest
{
    @TempDir
    Path m_Dir;

    private ScannerStandIn m_StandIn;
    private SelectApertureCalibrationInternalFramePanel m_Panel;
    private Map<String, JLabel> m_Dates;
    private Map<String, JButton> m_Calibrate;
    private Map<String, JButton> m_Delete;

    @BeforeEach
    @SuppressWarnings("unchecked")
    void openTheTable() throws Exception
    {
        // The application is pointed at this scanner's port through the "scannerport=" argument.
        m_StandIn = new ScannerStandIn(0, 26500);
        BoxerAppWindow window = TestStarts.start(Blink::new, m_Dir, "scannerport=" + m_StandIn.getPort());
        TestStarts.clickMenu(window, "Aperture Calibration...");
        m_Panel = find(waitForDialog(SelectApertureCalibrationInternalFramePanel.FRAME_TITLE).getContentPane(),
            SelectApertureCalibrationInternalFramePanel.class, null);
        // The maps are the panel's own, so later reads see the labels and buttons as the panel
        // updates them.
        m_Dates = TestStarts.field(m_Panel, "m_DateLabelMap", HashMap.class);
        m_Calibrate = TestStarts.field(m_Panel, "m_CalibrateButtonMap", HashMap.class);
        m_Delete = TestStarts.field(m_Panel, "m_DeleteButtonMap", HashMap.class);
    }

    @AfterEach
    void stop() throws Exception
    {
        TestStarts.stop();
        m_StandIn.close();
        Field dialog = RefreshApertureCalibrationDialog.class.getDeclaredField("s_Instance");
        dialog.setAccessible(true);
        // s_Instance is static and would otherwise keep the dialog of an application that has
        // already stopped.
        dialog.set(null, null);
    }

    @Test
    void tableShowsTheInstrumentsCalibrationsDeletesOneAndTheFallBackGatesTheOthers() throws Exception
    {
        // the lens table's seven lenses on the instrument, UV and RGB each; only the 10X RGB (= Blue) calibration exists
        assertEquals(14, m_Dates.size());
        // The date reads as four digits, a three-letter month, two digits, then a time of hours,
        // minutes and seconds.
        assertTrue(m_Dates.get("12111.1").getText().matches("\\d{4}-\\w{3}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals("No Date", m_Dates.get("12120.0").getText());
        assertFalse(m_Delete.get("12111.1").isEnabled(), "the fall-back cannot be deleted");
        assertFalse(m_Delete.get("12120.0").isEnabled());
        assertTrue(m_Calibrate.get("12120.0").isEnabled());

        // The calibration is made directly through the scanner commands: galvo off, lens 12120,
        // the UV laser through DAPI, then galvoRefreshAgsCoords stores coordinates under
        // "12120.0".
        ScanManager.getSharedInstance().getICCommands().psUseGalvo(false);
        ScanManager.getSharedInstance().setLens(12120, true);
        ScanManager.getSharedInstance().getICCommands().setFilters("UV", "DAPI");
        ScanManager.getSharedInstance().getICCommands().galvoRefreshAgsCoords();
        // The panel learns of the new calibration only from this event, sent on the event thread;
        // after it the date is no longer "No Date" and Delete is enabled.
        onEdt(() -> EventNotifier.notifyMainFrameRequest(MainFrameEvent.APERTURE_CALIBRATIONS_UPDATE, null, null));
        assertNotEquals("No Date", m_Dates.get("12120.0").getText());
        assertTrue(m_Delete.get("12120.0").isEnabled());

        TestStarts.clickLater(m_Delete.get("12120.0"));
        onEdt(find(waitForDialog("Confirm Delete").getContentPane(), JButton.class, "Yes")::doClick);
        waitFor(() -> "No Date".equals(m_Dates.get("12120.0").getText()));
        // Deleting from the table also removes the coordinates from the scanner.
        assertFalse(ScanManager.getSharedInstance().getICCommands().galvoGetAgsCoords().containsKey("12120.0"));

        ScanManager.getSharedInstance().getICCommands().galvoRemoveAgsCoords("12111.1");
        // Reopening the panel rebuilds it without the fall-back calibration, which Calibrate then
        // requires before any other.
        onEdt(m_Panel::open);
        assertFalse(m_Calibrate.get("12120.0").isEnabled(), "nothing is calibrated before the fall-back");
        assertTrue(m_Calibrate.get("12111.1").isEnabled());
    }

    @Test
    void calibrateStoresANewDateAndCancelRestoresGalvoColourMapAndChannel() throws Exception
    {
        onEdt(() ->
        {
            // The protocol is given exactly two channels, DAPI on UV and FITC on Blue, so the
            // channel for the Blue laser is at index 1.
            ProtocolConfig.getCurrentProtocol().getWavelengths().clear();
            for (String[] filters : new String[][] { { "UV", "DAPI" }, { "Blue", "FITC" } })
            {
                Wavelength channel = new Wavelength(ProtocolConfig.getCurrentProtocol());
                channel.setName(filters[1]);
                channel.setExFilterName(filters[0]);
                channel.setEmFilterName(filters[1]);
                ProtocolConfig.getCurrentProtocol().getWavelengths().add(channel);
            }
        });
        ViewerImagePanel viewer = BoxerAppWindow.getProtocolByChannelRenderer().getViewerPanel();
        int[] red = new int[256];
        for (int i = 0; i < red.length; i++)
        {
            // An opaque colour map whose red component rises with the index, red[128] =
            // 0xFF800000, which makes the grey map used while calibrating easy to tell apart.
            red[i] = 0xFF000000 | (i << 16);
        }
        onEdt(() -> viewer.setColormap(red));

        onEdt(m_Calibrate.get("12140.1")::doClick);
        // The title names the lens and the laser group of the entry "12140.1".
        JDialog dialog = waitForDialog("Aperture Calibration: 40X_12140/RGB");
        assertFalse(viewer.getColormap()[128] == red[128], "the viewer shows grey while calibrating");
        onEdt(find(dialog.getContentPane(), JButton.class, "Calibrate")::doClick);
        // The new date shows that the calibration has been stored.
        waitFor(() -> !"No Date".equals(m_Dates.get("12140.1").getText()));
        assertTrue(find(dialog.getContentPane(), JLabel.class, "processInfo").getText().contains("40X_12140/RGB aperture calibration of "));
        // During the calibration the scanner's galvo is off, its excitation is Blue and its lens
        // is 12140.
        assertEquals("false", m_StandIn.getState().get("galvo"));
        assertEquals("Blue", m_StandIn.getState().get("ex"));
        assertEquals("12140", m_StandIn.getState().get("lens"));

        onEdt(find(dialog.getContentPane(), JButton.class, "Cancel")::doClick);
        assertFalse(dialog.isVisible());
        // Cancel turns the galvo back on and sets the static s_GalvoMode to SWEEP, which is read
        // here by reflection.
        assertEquals("true", m_StandIn.getState().get("galvo"));
        Field mode = LensIdMap.class.getDeclaredField("s_GalvoMode");
        mode.setAccessible(true);
        assertEquals(LensIdMap.GalvoMode.SWEEP, mode.get(null));
        assertArrayEquals(red, viewer.getColormap());
        String lens = String.valueOf(ProtocolConfig.getCurrentProtocol().getObjectiveLensInfo().getId());
        // The lens is put back to the protocol's lens asynchronously, hence the wait.
        waitFor(() -> lens.equals(m_StandIn.getState().get("lens")));
        assertEquals("Blue", ProtocolConfig.getCurrentProtocol().getWavelengths().get(1).getExFilterName(),
            "the calibrated colour's channel is put back as it was");
    }
}
