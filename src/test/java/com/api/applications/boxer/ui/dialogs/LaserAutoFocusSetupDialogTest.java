/*
 * Checks the laser autofocus setup dialog opened from the toolbar. Find Default Values fills the
 * start, end, thickness and offset fields from the loaded plate and protocol, and Run moves
 * m_StandIn's Z using the typed values. _runFrom sets a starting Z, waits until m_StandIn reports
 * it, then presses Run, so each assertion on standInZ reflects the run and not the move. Failure
 * and busy outcomes are read from the main window's status label.
 */
package com.api.applications.boxer.ui.dialogs;

import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.AcquisitionTestBase;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.components.BoxerToolBarData;
import com.api.icsconnector.managers.ScanManager;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The laser autofocus setup, opened by the toolbar's Laser AF, runs the instrument's laser
 * autofocus with the values typed.
 */
class LaserAutoFocusSetupDialogTest extends AcquisitionTestBase
{
    private LaserAutoFocusSetupDialog m_Dialog;
    private JTextField[] m_Fields;

    @BeforeEach
    void openTheDialogOverALoadedPlate() throws Exception
    {
        // The dialog stays bound to the main window it was first made for.
        java.lang.reflect.Field instance = LaserAutoFocusSetupDialog.class.getDeclaredField("s_Instance");
        // Clearing the private singleton field makes getSharedInstance build a new dialog for this
        // test's window.
        instance.setAccessible(true);
        instance.set(null, null);
        loadPlate();
        onEdt(() -> BoxerToolBarData.getInstance().m_LaserAutoFocusButton.doClick());
        m_Dialog = LaserAutoFocusSetupDialog.getSharedInstance(m_Window);
        assertTrue(m_Dialog.isShowing());
        // Text fields inside spinner editors are dropped, which leaves start, end, thickness and
        // offset at indexes 0 to 3.
        m_Fields = com.api.applications.boxer.TestStarts.findAll(m_Dialog.getContentPane(), JTextField.class).stream()
            .filter(field -> !(field.getParent() instanceof JSpinner.DefaultEditor)).toArray(JTextField[]::new);
    }

    private void _runFrom(double z) throws Exception
    {
        onEdt(() -> NonProtocolModel.getInstance().setZPosition_cc(z));
        waitFor(() -> standInZ() == z);
        onEdt(() -> find(m_Dialog.getContentPane(), JButton.class, "Run").doClick());
    }

    private String _status()
    {
        return find(m_Window.getContentPane(), JLabel.class, "status").getText();
    }

    @Test
    void defaultValuesFillTheFieldsAndRunUsesTheTypedOnes() throws Exception
    {
        onEdt(() -> find(m_Dialog.getContentPane(), JButton.class, "Find Default Values").doClick());
        // The 96-well plate's bottom is at 2445 um; the protocol's 2x lens reaches 1000 um either
        // way and sees the thin bottom as one reflection, 127 um / 1.58 below the sample.
        assertEquals("1445", m_Fields[0].getText());
        // Start and end are 2445 - 1000 and 2445 + 1000. 127 / 1.58 is about 80.38, shown as 80.4.
        assertEquals("3445", m_Fields[1].getText());
        assertEquals("127", m_Fields[2].getText());
        assertEquals("80.4", m_Fields[3].getText());
        java.util.List<JSpinner> peaks = com.api.applications.boxer.TestStarts.findAll(m_Dialog.getContentPane(), JSpinner.class);
        // Both peak spinners default to 1, and the power slider defaults to 10.
        assertEquals(1, ((Number) peaks.get(0).getValue()).intValue());
        assertEquals(1, ((Number) peaks.get(1).getValue()).intValue());
        assertEquals(10, find(m_Dialog.getContentPane(), JSlider.class, null).getValue(), "power 0.1");
        // From 3000, the focus lands on 2445 + 80.4 = 2525.4.
        _runFrom(3000);
        assertEquals(2525.4, standInZ(), 0.1, "the outer surface plus the offset");

        onEdt(() ->
        {
            m_Fields[3].setText("10");
            peaks.get(0).setValue(2);
            peaks.get(1).setValue(2);
        });
        // With two peaks and an offset of 10, the expected 2535 places the second reflection at
        // 2525.
        _runFrom(3000);
        assertEquals(2535, standInZ(), "the second reflection, the inner surface, plus the offset");
    }

    @Test
    void aStartAboveTheEndFailsAndARunDuringAScanIsRefused() throws Exception
    {
        onEdt(() ->
        {
            m_Fields[0].setText("4000");
            m_Fields[1].setText("3000");
        });
        // A start of 4000 above an end of 3000 makes the run fail. Z stays at 3000 and no scan is
        // left marked as running.
        _runFrom(3000);
        assertTrue(_status().startsWith("Laser Autofocus failed"), _status());
        assertEquals(3000, standInZ());
        assertTrue(!ScanManager.getSharedInstance().isScanInProcess());

        onEdt(() -> m_Fields[0].setText("1445"));
        // Marking a scan as in process makes Run refuse with System busy, and Z stays at 3100.
        ScanManager.getSharedInstance().setScanInProcess(true);
        _runFrom(3100);
        assertTrue(_status().startsWith("System busy"), _status());
        assertEquals(3100, standInZ());

        // a protocol without a device still gets the other defaults, and keeps the thickness shown
        onEdt(() -> ProtocolConfig.getCurrentProtocol().setDevice(null));
        // The thickness is kept before the defaults are found again. The test can then show that
        // with no device the cleared start field is refilled while the thickness is unchanged.
        String thickness = m_Fields[2].getText();
        onEdt(() -> m_Fields[0].setText(""));
        onEdt(() -> find(m_Dialog.getContentPane(), JButton.class, "Find Default Values").doClick());
        assertFalse(m_Fields[0].getText().isEmpty());
        assertEquals(thickness, m_Fields[2].getText());
    }
}
