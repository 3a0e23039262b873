/*
 * Drives the confocal channel editor of a running Blink program against a ScannerStandIn, and
 * checks that laser power, exposure, aperture rows and the edge-confocal box reach the channel,
 * the saved file and back. Each test calls _start, which makes a ScannerStandIn, starts the
 * program on that ScannerStandIn's port and shows the channel card through ChannelEditingTest;
 * stop then shuts the program and the ScannerStandIn after every test. GUI changes run on the
 * Swing event thread through onEdt. The channel's fields are read only after
 * _card().retrieveProtocolInfoFromGui has copied the card into it.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.ui.panels.protocoleditor.ChannelEditingTest._card;
import static com.api.applications.boxer.ui.panels.protocoleditor.ChannelEditingTest._choose;
import static com.api.applications.boxer.ui.panels.protocoleditor.ChannelEditingTest._editor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.api.applications.boxer.Blink;
import com.api.applications.boxer.TestStarts;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ObjectiveLensInfo;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.ui.components.userdefined.ApertureSpinner;
import com.api.applications.boxer.ui.components.userdefined.ExApertureSpinner;
import com.api.applications.boxer.ui.components.userdefined.ImageTypeComboBox;
import com.api.applications.boxer.ui.components.userdefined.LaserPowerSpinner;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.AcquisitionView;
import com.api.ui.components.ComboBoxItem;

import java.io.File;
import java.nio.file.Path;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.scanner.ScannerStandIn;

/**
 * The channel editor of the confocal 6000 program: laser power, aperture and edge confocal.
 */
class ConfocalChannelEditingTest
{
    /**
     * A fresh JUnit folder for each test, handed to TestStarts.start and used for the saved
     * protocol files.
     */
    @TempDir
    Path m_Dir;

    /**
     * Set only by _start, so stop relies on every test calling _start first.
     */
    private ScannerStandIn m_StandIn;

    /**
     * The licence flag reaches the ScannerStandIn before the program starts, because the tests
     * look for the edge-confocal box straight after start and never set the flag again.
     */
    private void _start(boolean edgeConfocalLicensed) throws Exception
    {
        m_StandIn = new ScannerStandIn(0, 26500);
        m_StandIn.setEdgeConfocalLicensed(edgeConfocalLicensed);
        // The port is read back from the ScannerStandIn rather than fixed, and reaches the program
        // as a scannerport argument.
        TestStarts.start(Blink::new, m_Dir, "scannerport=" + m_StandIn.getPort());
        ChannelEditingTest._showCard();
    }

    @AfterEach
    void stop() throws Exception
    {
        TestStarts.stop();
        m_StandIn.close();
    }

    @Test
    void configureAndEditSetLaserPowerAndTheApertureInRows() throws Exception
    {
        _start(false);
        assertNull(_editor("m_EdgeConfocalMode", JCheckBox.class), "the stand-in does not license edge confocal");

        // Configuring Cy3 fills the first channel with its starting values: 60 % laser power, a
        // closed aperture of 9 rows and the QUAD2 polychroic. The power spinner shows that power
        // as the double 60.0.
        _choose("m_ConfigureButton", "Cy3");
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        Wavelength channel = protocol.getWavelengths().get(0);
        assertEquals(60, channel.getLaser_power_pct());
        assertFalse(channel.getOpenAperture());
        assertEquals(9, channel.getAperture_rows());
        assertEquals("QUAD2", channel.getWave_polychroic().getName());
        assertEquals(60.0, _editor("m_LaserPowerSpinner", JSpinner.class).getValue());
        assertFalse(_editor("m_OpenAperture", JCheckBox.class).isSelected());

        ApertureSpinner aperture = _editor("m_ApertureSpinner", ApertureSpinner.class);
        // All three edits run in one event-thread task. Changing the excitation to Cy5 then raises
        // the 0.005 s exposure to 0.02 s, while the aperture rows stay at 9.
        onEdt(() ->
        {
            _editor("m_LaserPowerSpinner", JSpinner.class).setValue(37.9);
            _editor("m_ExpSpinner", JSpinner.class).setValue(0.005);
            _editor("m_ExComboBox", JComboBox.class).setSelectedItem(new ComboBoxItem("Cy5"));
        });
        assertEquals(0.02, _editor("m_ExpSpinner", JSpinner.class).getValue(), "raised to the minimum exposure of Cy5");
        assertEquals(9, aperture.getRowsValue(), "the aperture keeps its rows when the excitation changes");
        // 2 Airy units of 632 nm through the 2x/0.10 lens onto 6.5 um pixels: 4.7 rows, so 5.
        onEdt(() -> aperture.setValue(2.0));
        // The channel gets the edits only through this copy from the card. 37.9 % arrives as 37,
        // so the power is cut to a whole percent, not rounded to 38.
        onEdt(() -> _card().retrieveProtocolInfoFromGui());
        assertEquals(37, channel.getLaser_power_pct());
        assertEquals(5, channel.getAperture_rows());
        assertEquals(0.02, channel.getExposure_sec());
        // A copy of the lens with another id becomes the protocol's lens. The card is then read
        // again to show that the rows are not worked out anew for the new lens.
        onEdt(() ->
        {
            ObjectiveLensInfo lens = (ObjectiveLensInfo) protocol.getObjectiveLensInfo().clone();
            lens.setId(12111);
            protocol.setObjectiveLensInfo(lens);
        });
        onEdt(() -> _card().retrieveProtocolInfoFromGui());
        assertEquals(5, channel.getAperture_rows(), "the aperture keeps its rows on a new lens");

        // A save and load round trip; only the first channel of the returned protocol is checked.
        File file = m_Dir.resolve("confocal.xaqp").toFile();
        ProtocolConfig.saveFile(protocol, file);
        Wavelength opened = ProtocolConfig.loadFile(file, false).getWavelengths().get(0);
        assertEquals(37, opened.getLaser_power_pct());
        assertEquals(5, opened.getAperture_rows());
        assertFalse(opened.getOpenAperture());
    }

    @Test
    void theLaserAutofocusPowerComesBackOnOpen() throws Exception
    {
        // The laser autofocus power is held as a fraction, 0.015, and must come back unchanged
        // from the saved file.
        _start(false);
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        onEdt(() -> protocol.getLaserAutoFocus().setPowerLevel_frac(0.015));
        File file = m_Dir.resolve("laf.xaqp").toFile();
        ProtocolConfig.saveFile(protocol, file);
        assertEquals(0.015, ProtocolConfig.loadFile(file, false).getLaserAutoFocus().getPowerLevel_frac());
    }

    @Test
    void theAcquisitionViewsModeLaserAndApertureControlsWriteTheCurrentChannel() throws Exception
    {
        _start(false);
        // This channel is the program's current wavelength from NonProtocolModel, not a protocol
        // channel, and the controls are found in the acquisition view by type.
        Wavelength channel = NonProtocolModel.getInstance().getCurrentWavelength();
        AcquisitionView view = BoxerAppWindow.getPlateViewerUI();
        // Choosing 3D in the view sets the mode name and 3 z steps on the channel, and the editor
        // card's own combo box follows.
        onEdt(() -> find(view, ImageTypeComboBox.class, null).setSelectedItem(new ComboBoxItem("3D")));
        assertEquals("3D", channel.getImageModeName());
        assertEquals(3, channel.getNumZ_steps());
        assertEquals("3D", _editor("m_ImageTypeComboBox", JComboBox.class).getSelectedItem().toString(), "the card shows the change");
        onEdt(() -> find(view, LaserPowerSpinner.class, null).setValue(70.0));
        assertEquals(70, channel.getLaser_power_pct());
        // The case differs from the 632 nm one in the first test only by wavelength: 4.7 rows
        // times 390/632 gives the 2.9 rows that are checked below as 3.
        onEdt(() ->
        {
            channel.setOpenAperture(false);
            find(view, ExApertureSpinner.class, null).setValue(2.0);
        });
        // 2 Airy units of 390 nm through the 2x/0.10 lens onto 6.5 um pixels: 2.9 rows, so 3.
        assertEquals(3, channel.getAperture_rows());
    }

    @Test
    void edgeConfocalShowsOnlyWhenLicensed() throws Exception
    {
        // With the licence flag set before start, the editor has the edge-confocal box.
        _start(true);
        assertNotNull(_editor("m_EdgeConfocalMode", JCheckBox.class));
    }
}
