/*
 * Starts Boxer in a temporary folder and drives the protocol toolbar and DescriptionCardPanel on
 * the event thread. The first test commits a name typed in the card, then checks that New makes a
 * fresh default protocol current and that the card shows it. The second fills every card field,
 * adds a wavelength and changes lens and device, then saves. It then presses New, reopens the
 * saved file with its password, and checks every value, the access state and the card's fields.
 */
package com.api.applications.boxer.ui.components;

import static com.api.applications.boxer.TestStarts.chooseFile;
import static com.api.applications.boxer.TestStarts.clickLater;
import static com.api.applications.boxer.TestStarts.field;
import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.start;
import static com.api.applications.boxer.TestStarts.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.Boxer;
import com.api.applications.boxer.TestStarts;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.protocoleditor.DescriptionCardPanel;
import com.api.framework.applications.BaseApplication;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * New, Save and Open on the protocol toolbar, with the description card that edits the protocol.
 */
class ProtocolToolBarTest
{
    @TempDir
    Path m_Dir;

    @AfterEach
    void stop() throws Exception
    {
        TestStarts.stop();
    }

    private JButton _button(BoxerAppWindow window, String text)
    {
        // Finds the toolbar button by its text.
        return find(window.getContentPane(), JButton.class, text);
    }

    @Test
    void newMakesTheDefaultProtocolCurrentAndTheEditorShowsIt() throws Exception
    {
        BoxerAppWindow window = start(Boxer::new, m_Dir);
        DescriptionCardPanel card = find(window.getContentPane(), DescriptionCardPanel.class, null);
        JTextField name = field(card, "m_ProtocolNameField", JTextField.class);
        AcquisitionProtocol first = ProtocolConfig.getCurrentProtocol();
        onEdt(() ->
        {
            name.setText("Assay A");
            // The next assertion shows the action event carried the typed name into the current
            // protocol.
            name.postActionEvent();
        });
        assertEquals("Assay A", first.getNameP());

        onEdt(() -> _button(window, "New").doClick());
        AcquisitionProtocol created = ProtocolConfig.getCurrentProtocol();
        // New makes a different object current; the old one keeps its edited name.
        assertNotSame(first, created);
        assertEquals("Untitled", created.getNameP());
        // The card's name field follows the new protocol.
        assertEquals("Untitled", name.getText());
        assertEquals("Plan Apo 2X/0.10", created.getObjectiveLensInfo().getObjective_name());
        assertEquals("PE ViewPlate-96 6005182 96-well plate", created.getDevice().getName());
        assertEquals(List.of("DAPI"), created.getWavelengths().stream().map(Wavelength::getName).toList());
    }

    @Test
    void saveWritesTheProtocolAndOpenReadsEveryValueBack() throws Exception
    {
        BoxerAppWindow window = start(Boxer::new, m_Dir);
        DescriptionCardPanel card = find(window.getContentPane(), DescriptionCardPanel.class, null);
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        onEdt(() ->
        {
            JTextField name = field(card, "m_ProtocolNameField", JTextField.class);
            name.setText("Cell Count");
            name.postActionEvent();
            field(card, "m_DescriptionTextArea", JTextArea.class).setText("Nuclei of HeLa cells");
            field(card, "m_PasswordField", JPasswordField.class).setText("s3cret");
            field(card, "m_VerifyPasswordField", JPasswordField.class).setText("s3cret");
            // Each doClick toggles its box; the checks after opening expect both on.
            field(card, "m_UseSubFolderCheckBox", JCheckBox.class).doClick();
            field(card, "m_LockProtocolCheckBox", JCheckBox.class).doClick();
            // Row 0 of the first table in the card takes a key and a value, read back later as the
            // metadata map.
            JTable metaData = find(card, JTable.class, null);
            metaData.setValueAt("Operator", 0, 0);
            metaData.setValueAt("Kim", 0, 1);
            Wavelength fitc = new Wavelength(protocol);
            fitc.setName("FITC");
            fitc.setExFilterName("FITC");
            fitc.setEmFilterName("FITC");
            protocol.getWavelengths().add(fitc);
            // The lens table gives 12140 a magnification of 40, which the opened protocol must
            // show.
            protocol.getObjectiveLensInfo().setId(12140);
            protocol.setDevice(PlateConfig.findDevice("4-Slide Holder"));
        });

        clickLater(_button(window, "Save"));
        // Saved under the application folder's shared/AQP folder.
        File saved = m_Dir.resolve(BaseApplication.getInstance().getApplicationFolderName() + "/shared/AQP/Cell Count.xaqp").toFile();
        chooseFile("Save Acquisition Protocol", saved);
        // Polls every 50 ms, up to 100 times, about five seconds.
        for (int i = 0; i < 100 && !saved.exists(); i++)
        {
            Thread.sleep(50);
        }
        String text = Files.readString(saved.toPath());
        // The plain password must not appear anywhere in the file.
        assertFalse(text.contains("s3cret"), "the password is kept only as its fingerprint");

        // New first, so the opened protocol cannot be the one still in memory.
        onEdt(() -> _button(window, "New").doClick());
        clickLater(_button(window, "Open"));
        chooseFile("Open Acquisition Protocol", saved);
        JDialog password = waitForDialog("Enter Protocol Password");
        onEdt(() ->
        {
            find(password.getContentPane(), JPasswordField.class, null).setText("s3cret");
            find(password.getContentPane(), JButton.class, "OK").doClick();
        });

        AcquisitionProtocol opened = ProtocolConfig.getCurrentProtocol();
        assertNotSame(protocol, opened);
        assertEquals("Cell Count", opened.getNameP());
        assertEquals("Nuclei of HeLa cells", opened.getUserComment());
        assertTrue(opened.getUseSubFolders());
        assertTrue(opened.isLockedByAdmin());
        // The stored password form must round-trip unchanged.
        assertEquals(protocol.getEncryptedPassword(), opened.getEncryptedPassword());
        assertEquals(List.of("DAPI", "FITC"), opened.getWavelengths().stream().map(Wavelength::getName).toList());
        assertEquals(40.0, opened.getObjectiveLensInfo().getMagnification());
        assertEquals("4-Slide Holder", opened.getDevice().getName());
        assertEquals(Map.of("Operator", "Kim"), opened.getMetaData());
        // After the correct password the window is unrestricted, and the card shows the opened
        // name and lock with the name field enabled.
        assertTrue(window.getAccessState().isUnrestricted());
        assertEquals("Cell Count", field(card, "m_ProtocolNameField", JTextField.class).getText());
        assertTrue(field(card, "m_LockProtocolCheckBox", JCheckBox.class).isSelected());
        assertTrue(field(card, "m_ProtocolNameField", JTextField.class).isEnabled());
    }
}
