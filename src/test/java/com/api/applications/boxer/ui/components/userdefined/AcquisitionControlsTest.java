package com.api.applications.boxer.ui.components.userdefined;

import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.AcquisitionTestBase;
import com.api.applications.boxer.TestStarts;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.ui.components.BoxerToolBarData;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.awt.Color;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/**
 * The acquisition view's controls drive the instrument stand-in.
 */
class AcquisitionControlsTest extends AcquisitionTestBase
{
    private String _state(String key)
    {
        return m_StandIn.getState().get(key);
    }

    /**
     * Clicks the button in its Load state and waits until the door reports closed and the button
     * is enabled again with the text "Eject".
     */
    private void _loadPlate() throws Exception
    {
        EjectButton eject = (EjectButton) BoxerToolBarData.getInstance().m_EjectButton;
        onEdt(eject::doClick);
        waitFor(() -> "closed".equals(_state("door")) && eject.isEnabled() && eject.getText().equals("Eject"));
    }

    /**
     * The load ends at x 14500, y 11000 and z 2525 after autofocus; the background changes while
     * loaded and returns to its first colour on eject.
     */
    @Test
    void ejectButtonLoadsAndEjectsThePlateAndFollowsTheDoor() throws Exception
    {
        EjectButton eject = (EjectButton) BoxerToolBarData.getInstance().m_EjectButton;
        assertEquals("Load", eject.getText());
        // Captured in the unloaded state so that it can be compared after the eject.
        Color open = eject._background();

        _loadPlate();
        assertEquals("14500.0", _state("x"));
        assertEquals("11000.0", _state("y"));
        assertEquals("2525.0", _state("z"), "the load ends with the laser autofocus");
        assertTrue(!open.equals(eject._background()));

        onEdt(eject::doClick);
        waitFor(() -> "open".equals(_state("door")) && eject.isEnabled() && eject.getText().equals("Load"));
        assertEquals(open, eject._background());
    }

    @Test
    void stageControlsMoveTheStageAndThePlateBoxSetsTheDevice() throws Exception
    {
        _loadPlate();
        ZSpinner z = find(m_Window.getContentPane(), ZSpinner.class, null);
        onEdt(() -> z.setValue(2600.0));
        waitFor(() -> "2600.0".equals(_state("z")));
        onEdt(() -> z.setValue(20000.0));
        waitFor(() -> "10000.0".equals(_state("z")));
        assertEquals(10000.0, NonProtocolModel.getInstance().getZPosition_cc());

        ZStepSpinner step = find(m_Window.getContentPane(), ZStepSpinner.class, null);
        onEdt(() -> step.setValue(5.0));
        assertEquals(5.0, NonProtocolModel.getInstance().getZStep());

        PlateDirectionalControl arrows = find(m_Window.getContentPane(), PlateDirectionalControl.class, null);
        // The move is 512 × 6.5 / 2 = 1664 um, so x goes from the loaded 14500 to 16164.
        onEdt(() -> find(arrows, JButton.class, "right").doClick());
        // One field of the 512-column, 6.5 um camera through the protocol's 2x lens.
        waitFor(() -> Math.abs(Double.parseDouble(_state("x")) - 16164) < 0.01);

        PlatesAndSlidesComboBox plates = find(m_Window.getContentPane(), PlatesAndSlidesComboBox.class, null);
        // Selecting by name sets the protocol's device straight away, so no wait is needed before
        // the assert.
        onEdt(() -> plates.setSelectedItem("4-Slide Holder"));
        assertEquals("4-Slide Holder", ProtocolConfig.getCurrentProtocol().getDevice().getName());
        // A protocol without a device shows none, so picking the first device sets it.
        onEdt(() -> ProtocolConfig.getCurrentProtocol().setDevice(null));
        onEdt(() -> plates.setSelectedIndex(0));
        assertEquals(plates.getItemAt(0), ProtocolConfig.getCurrentProtocol().getDevice().getName());
    }

    @Test
    void channelBoxPutsTheChannelsFiltersInTheLightPath() throws Exception
    {
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        // Both channels are added and the change notification is sent once, all in one
        // event-thread task.
        onEdt(() ->
        {
            for (String name : new String[] { "Cy3", "Cy5" })
            {
                Wavelength channel = new Wavelength(protocol);
                channel.setName(name);
                channel.setExFilterName(name);
                channel.setEmFilterName(name);
                channel.setImageModeName("3D");
                protocol.getWavelengths().add(channel);
            }
            EventNotifier.notifyChannelsChanged();
        });
        ChannelComboBox channels = find(m_Window.getContentPane(), ChannelComboBox.class, null);
        // Index 2 is Cy5 because the protocol holds one channel before Cy3 and Cy5 are appended.
        onEdt(() -> channels.setSelectedIndex(2));
        assertEquals("Cy5", NonProtocolModel.getInstance().getCurrentWavelength().getName());
        waitFor(() -> "Cy5".equals(_state("ex")) && "Cy5".equals(_state("em")));
    }

    @Test
    void objectiveBoxSetsTheLensOnTheInstrumentAndInTheProtocol() throws Exception
    {
        ObjectiveComboBox objectives = find(m_Window.getContentPane(), ObjectiveComboBox.class, null);
        // The lens table's oil lens is not on the instrument; the instrument holds the protocol's lens.
        assertEquals(7, objectives.getItemCount());
        assertEquals(String.valueOf(ProtocolConfig.getCurrentProtocol().getObjectiveLensInfo().getId()), _state("lens"));
        // The collar is set to 0.5 before the switch, so reading 0.0 afterwards shows that
        // changing the lens resets it.
        ProtocolConfig.getCurrentProtocol().getObjectiveLensInfo().setSac_collar(0.5f);
        onEdt(() -> objectives.setSelectedIndex(4));
        waitFor(() -> "12140".equals(_state("lens")));
        assertEquals(12140, ProtocolConfig.getCurrentProtocol().getObjectiveLensInfo().getId());
        assertEquals(0.0, ProtocolConfig.getCurrentProtocol().getObjectiveLensInfo().getSac_collar());
    }

    @Test
    void exposureAndOffsetWriteTheCurrentChannelWithinTheirLimits() throws Exception
    {
        Wavelength channel = NonProtocolModel.getInstance().getCurrentWavelength();
        ExposureSpinner exposure = find(BoxerAppWindow.getPlateViewerUI(), ExposureSpinner.class, null);
        OffsetSpinner offset = find(m_Window.getContentPane(), OffsetSpinner.class, null);
        // Values set through the spinners are written straight into the current channel.
        onEdt(() -> exposure.setValue(0.25));
        assertEquals(0.25, channel.getExposure_sec());
        onEdt(() -> offset.setValue(3.5));
        assertEquals(3.5, channel.getFocusOffset_um());

        // The text is typed into the editor and committed, so the clamp comes from the spinner's
        // input path and not from setValue.
        onEdt(() -> ((javax.swing.JSpinner.DefaultEditor) exposure.getEditor()).getTextField().setText("50"));
        onEdt(() -> ((javax.swing.JSpinner.DefaultEditor) exposure.getEditor()).getTextField().commitEdit());
        assertEquals(10.0, channel.getExposure_sec(), "typed input above the maximum is clamped");
        onEdt(() -> offset.setValue(500.0));
        // After 500 is set, getNextValue returns null, so the offset sits at its maximum.
        assertEquals(null, offset.getNextValue(), "the offset steps no further than its maximum");
    }
}
