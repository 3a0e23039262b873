/*
 * Follows the SAC collar from the objective card to the ScannerStandIn held by
 * AcquisitionTestBase, which also starts the program and provides m_Window. The test switches to
 * assay development mode, opens the Objective Lens page, picks a lens, moves the slider and then
 * changes the plate device. After each step it waits until the ScannerStandIn's collar state
 * reaches the expected value, then checks the protocol, the status line and the slider. The collar
 * changes some time after the step that causes it, so waitFor polls rather than reading it once.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.AcquisitionTestBase;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.components.BoxerToolBarData;
import com.api.applications.boxer.ui.components.userdefined.ObjectiveComboBox;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSlider;

import org.junit.jupiter.api.Test;

/**
 * The Objective card's SAC collar: the lens default for a new objective or device, and the slider.
 * One test a class, since the collar manager registers once per run of the program.
 */
class SacSliderTest extends AcquisitionTestBase
{
    /**
     * Reads the collar in millimetres as last kept in the ScannerStandIn's state, where it is held
     * as text.
     */
    private double _collar()
    {
        return Double.parseDouble(m_StandIn.getState().get("collar"));
    }

    private String _status()
    {
        return find(m_Window.getContentPane(), JLabel.class, "status").getText();
    }

    @Test
    void theCollarFollowsObjectiveDeviceAndSlider() throws Exception
    {
        ObjectiveCardPanel card = BoxerAppWindow.getProtocolEditorWizardUI().getObjectiveCardPanel();
        onEdt(() ->
        {
            // Assay development mode is switched on first; then the editor's page list selects
            // Objective Lens, both in one event-thread task.
            BoxerToolBarData.getInstance().m_AssayDevelopmentModeButton.doClick();
            find(BoxerAppWindow.getProtocolEditorWizardUI(), JList.class, null).setSelectedValue("Objective Lens", false);
        });
        ObjectiveComboBox objectives = find(card, ObjectiveComboBox.class, null);
        onEdt(() ->
        {
            // Scans the combo box for the objective with id 12160. If none matched, the lens would
            // not change and the wait below would never see 0.127.
            for (int i = 0; i < objectives.getItemCount(); i++)
            {
                if (objectives.getItemAt(i).getId() == 12160)
                {
                    objectives.setSelectedIndex(i);
                }
            }
        });
        // The 96-well plate's 127 um bottom, on the 60x lens's 0.1-1.3 mm collar.
        waitFor(() -> Math.abs(_collar() - 0.127) < 1e-6);
        assertEquals(0.127, ProtocolConfig.getCurrentProtocol().getObjectiveLensInfo().getSac_collar(), 1e-6);
        // The status line rounds the 0.127 mm setting to two decimals, 0.13mm.
        assertTrue(_status().startsWith("SAC Collar Adjusted: The SAC collar has been set to 0.13mm for the new objective"), _status());

        JSlider slider = find(card, JSlider.class, null);
        assertTrue(slider.isEnabled());
        // While the slider is marked as adjusting, the protocol takes the new value at once, but
        // the instrument's collar waits until adjusting ends.
        onEdt(() ->
        {
            slider.setValueIsAdjusting(true);
            slider.setValue(100);
        });
        // Slider value 100 gives 0.7 mm here and 150 gives 1.0 mm below, which fits 0.1 mm plus
        // 0.006 mm a step.
        assertEquals(0.7, ProtocolConfig.getCurrentProtocol().getObjectiveLensInfo().getSac_collar(), 1e-6);
        assertEquals(0.127, _collar(), 1e-6, "the collar moves only on release");
        onEdt(() -> slider.setValueIsAdjusting(false));
        waitFor(() -> Math.abs(_collar() - 0.7) < 1e-6);

        // Changing only the protocol's device moves the collar to that device's value of 1.0 mm,
        // and the slider follows to 150.
        onEdt(() -> ProtocolConfig.getCurrentProtocol().setDevice(PlateConfig.findDevice("4-Slide Holder")));
        waitFor(() -> Math.abs(_collar() - 1.0) < 1e-6);
        assertEquals(1.0, ProtocolConfig.getCurrentProtocol().getObjectiveLensInfo().getSac_collar(), 1e-6);
        assertTrue(_status().startsWith("SAC Collar Adjusted: The SAC collar has been set to 1.00mm for the new device"), _status());
        assertEquals(150, slider.getValue(), "the slider shows the new setting");
    }
}
