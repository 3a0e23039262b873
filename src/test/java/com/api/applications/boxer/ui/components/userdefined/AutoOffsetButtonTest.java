/*
 * Drives the Auto Offset button through the main window while m_StandIn reports the instrument's
 * state. Each test starts from a loaded plate with laser autofocus ticked on the Focus Options
 * card. The test clicks the button with clickLater, so this thread stays free to wait for the
 * dialog or state change that follows. The checks cover the per-channel offsets and their results
 * table, the refusal when the chosen lens and holder do not fit, and which lens the measurement
 * puts on.
 */
package com.api.applications.boxer.ui.components.userdefined;

import static com.api.applications.boxer.TestStarts.clickLater;
import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.waitFor;
import static com.api.applications.boxer.TestStarts.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.AcquisitionTestBase;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.ui.components.BoxerToolBarData;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Auto Offset, on the Focus Options card, measures each channel's focus offset from the laser
 * autofocus result.
 */
class AutoOffsetButtonTest extends AcquisitionTestBase
{
    private AutoOffsetButton m_Button;

    @BeforeEach
    void loadWithLaserAutoFocus() throws Exception
    {
        // The plate is loaded before the mode switch. The setup ends by asserting that the button
        // is enabled once laser autofocus is ticked, so every test starts from a usable button.
        loadPlate();
        onEdt(() ->
        {
            // Switches to assay development mode, then picks the Focus Options entry in the first
            // JList of the content pane. Both steps run in one EDT task, so the selection follows
            // the switch.
            BoxerToolBarData.getInstance().m_AssayDevelopmentModeButton.doClick();
            find(m_Window.getContentPane(), JList.class, null).setSelectedValue("Focus Options", false);
        });
        onEdt(() -> find(m_Window.getContentPane(), JCheckBox.class, "Laser autofocus").doClick());
        // The click must have turned laser autofocus on in the current protocol itself, not only
        // in the check box.
        assertTrue(ProtocolConfig.getCurrentProtocol().getLaserAutoFocus().isEnabled());
        m_Button = find(m_Window.getContentPane(), AutoOffsetButton.class, null);
        assertTrue(m_Button.isEnabled(), "the protocol has an objective");
    }

    @Test
    void eachChannelsOffsetIsMeasuredAndShown() throws Exception
    {
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        onEdt(() ->
        {
            // The new channel is appended after the protocol's first channel, so index 0 is DAPI
            // and index 1 is Cy5 in the reads below. notifyChannelsChanged lets listeners see the
            // channel before the button is clicked.
            Wavelength channel = new Wavelength(protocol);
            channel.setName("Cy5");
            channel.setExFilterName("Cy5");
            channel.setEmFilterName("Cy5");
            channel.setImageModeName("2D");
            channel.setExposure_sec(0.1);
            protocol.getWavelengths().add(channel);
            EventNotifier.notifyChannelsChanged();
        });
        // clickLater leaves this thread free, so it can wait for the results dialog while the
        // click is handled.
        clickLater(m_Button);
        JDialog results = waitForDialog("Offset Measurements");
        String table = find(results.getContentPane(), JLabel.class, null).getText();
        // The offsets are read back from the protocol after the dialog shows, so they must already
        // be stored on each Wavelength by then.
        double dapi = protocol.getWavelengths().get(0).getFocusOffset_um();
        double cy5 = protocol.getWavelengths().get(1).getFocusOffset_um();
        // The stand-in focuses Cy5 light 2.5 um above DAPI light.
        assertEquals(2.5, cy5 - dapi, 1e-6);
        // The results label holds an HTML table with one row per channel and each offset formatted
        // to two decimals. On failure the message prints the whole table.
        assertTrue(table.contains(String.format("<TD>DAPI</TD><TD>%.2f</TD>", dapi)) && table.contains(String.format("<TD>Cy5</TD><TD>%.2f</TD>", cy5)),
            table);
        // After OK the test waits for the button to be enabled again, so it does not end while the
        // measurement is still running.
        onEdt(() -> find(results.getContentPane(), JButton.class, "OK").doClick());
        waitFor(() -> m_Button.isEnabled());
    }

    @Test
    void aLensThatCannotReachThroughTheBottomIsRefused() throws Exception
    {
        // Picks the lens at list index 4 and then the 4-Slide Holder. The wait for m_StandIn to
        // report lens 12140 makes sure the instrument holds that lens before the click.
        onEdt(() -> find(m_Window.getContentPane(), ObjectiveComboBox.class, null).setSelectedIndex(4));
        onEdt(() -> find(m_Window.getContentPane(), PlatesAndSlidesComboBox.class, null).setSelectedItem("4-Slide Holder"));
        waitFor(() -> "12140".equals(m_StandIn.getState().get("lens")));
        // Z is read before the click so the test can show that the refused measurement leaves the
        // focus where it was.
        double z = standInZ();
        clickLater(m_Button);
        JDialog problem = waitForDialog("Auto Offset Problem");
        onEdt(problem::dispose);
        assertEquals(z, standInZ());
    }

    @Test
    void theProtocolsLensIsCheckedNotTheOneOnTheInstrument() throws Exception
    {
        // The selections match the refusal test, but the holder is chosen before the lens. Per the
        // comment below, this order leaves the protocol's lens unchanged.
        onEdt(() -> find(m_Window.getContentPane(), PlatesAndSlidesComboBox.class, null).setSelectedItem("4-Slide Holder"));
        // The 40X cannot reach through the holder, so the protocol keeps its 2X; the instrument
        // takes the 40X all the same.
        onEdt(() -> find(m_Window.getContentPane(), ObjectiveComboBox.class, null).setSelectedIndex(4));
        waitFor(() -> "12140".equals(m_StandIn.getState().get("lens")));
        clickLater(m_Button);
        // The run starts and puts the protocol's lens on.
        waitFor(() -> "12101".equals(m_StandIn.getState().get("lens")));
        // Here no problem dialog is expected. Once m_StandIn shows lens 12101, the test waits for
        // the button to come back, which marks the end of the run.
        waitFor(() -> m_Button.isEnabled());
    }
}
