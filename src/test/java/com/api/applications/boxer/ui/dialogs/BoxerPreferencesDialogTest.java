/*
 * Checks that preferences last across a restart: one test saves values through the Preferences
 * dialog, stops the application and starts it again on the same data folder, then checks the start
 * page, the image chooser's folder and the reopened dialog. The other test checks the INI file
 * written on first start and shows that a hand edit to it appears in the dialog. Dialog widgets
 * are reached through TestStarts.field by their private field names, so renaming those fields
 * breaks these tests.
 */
package com.api.applications.boxer.ui.dialogs;

import static com.api.applications.boxer.TestStarts.clickMenu;
import static com.api.applications.boxer.TestStarts.field;
import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.findAll;
import static com.api.applications.boxer.TestStarts.start;
import static com.api.applications.boxer.TestStarts.stop;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.Boxer;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.protocoleditor.MicroscopyCardPanel;
import com.api.framework.applications.BaseApplication;
import com.api.tools.color.ColorMapModel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Preferences dialog, opened from the main window's menu, and the INI file.
 */
class BoxerPreferencesDialogTest
{
    @TempDir
    Path m_Dir;

    /**
     * The menu click shows the shared dialog. The empty invokeAndWait lets events already queued
     * on the event thread run first, so the dialog is visible before the assertion checks it.
     */
    private BoxerPreferencesDialog _open(BoxerAppWindow window) throws Exception
    {
        clickMenu(window, "Preferences...");
        BoxerPreferencesDialog dialog = BoxerPreferencesDialog.getSharedInstance(window);
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(dialog.isVisible());
        return dialog;
    }

    private String _text(BoxerPreferencesDialog dialog, String name) throws Exception
    {
        return field(dialog, name, JTextField.class).getText();
    }

    @Test
    void savedPreferencesShowAfterARestart() throws Exception
    {
        String stacks = m_Dir.resolve("stacks").toString();
        // This folder does not exist yet, so that the restart can be seen creating it.
        String images = m_Dir.resolve("not/yet/there").toString();
        String temp = m_Dir.resolve("scratch").toString();
        BoxerPreferencesDialog dialog = _open(start(Boxer::new, m_Dir.resolve("data")));
        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                field(dialog, "m_UserImageStackDestinationField", JTextField.class).setText(stacks);
                field(dialog, "m_UserSavedImagesField", JTextField.class).setText(images);
                field(dialog, "m_UserTempFolderField", JTextField.class).setText(temp);
                field(dialog, "m_StartPageComboBox", JComboBox.class).setSelectedItem("Microscopy");
                field(dialog, "m_FileNamingComboBox", JComboBox.class).setSelectedItem("No Special Characters");
                JComboBox<?> colorMaps = field(dialog, "m_ColorMapComboBox", JComboBox.class);
                // Entry 0 of the colour maps is Monochrome, which is checked after the restart.
                colorMaps.setSelectedIndex(0);
                find(dialog.getContentPane(), JButton.class, "Save").doClick();
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        });
        // The application is stopped and started again on the same data folder, so every value
        // checked afterwards must have come from what was saved to disk.
        stop();

        BoxerAppWindow window = start(Boxer::new, m_Dir.resolve("data"));
        assertTrue(find(window.getContentPane(), MicroscopyCardPanel.class, null).isShowing(), "the editor opens on the start page");
        // After the restart, the image file chooser starts in the saved-images folder.
        assertEquals(new File(images), window.getImageFileChooser().getCurrentDirectory());
        BoxerPreferencesDialog reopened = _open(window);
        assertEquals(List.of(stacks, images, temp), List.of(_text(reopened, "m_UserImageStackDestinationField"),
            _text(reopened, "m_UserSavedImagesField"), _text(reopened, "m_UserTempFolderField")));
        assertEquals("Microscopy", field(reopened, "m_StartPageComboBox", JComboBox.class).getSelectedItem());
        assertEquals("No Special Characters", field(reopened, "m_FileNamingComboBox", JComboBox.class).getSelectedItem());
        assertEquals("Monochrome", ((ColorMapModel) field(reopened, "m_ColorMapComboBox", JComboBox.class).getSelectedItem()).getDisplayName());
        // The start checks the folders and creates the saved-images folder that did not exist.
        assertTrue(new File(images).isDirectory());
        stop();
    }

    @Test
    void iniFileIsWrittenOnFirstStartAndReadAfterAHandEdit() throws Exception
    {
        Path data = m_Dir.resolve("data");
        start(Boxer::new, data);
        // The application is captured before it stops, because its folder and application names
        // are needed to build the INI path.
        BaseApplication boxer = BaseApplication.getInstance();
        stop();
        Path ini = data.resolve(boxer.getApplicationFolderName() + "/shared/" + boxer.getApplicationName() + " Preferences.ini");
        List<String> lines = Files.readAllLines(ini);
        // The name of each line is the text before its first '=', so every line must contain '='.
        // The six names must appear in exactly this order.
        assertEquals(List.of("AcquisitionProtocols", "AnalysisProtocols", "PlateSlideDefinitions", "FlatFieldCorrection",
            "BatchAnalysisQueue", "WavelengthManager"), lines.stream().map(l -> l.substring(0, l.indexOf('='))).toList());

        // A new protocol folder holding one protocol file replaces the value of the first line,
        // AcquisitionProtocols. The file is written back before the next start reads it.
        Path protocols = Files.createDirectories(m_Dir.resolve("site protocols"));
        Files.writeString(protocols.resolve("Site.xaqp"), "<protocol/>");
        lines.set(0, "AcquisitionProtocols=" + protocols);
        Files.write(ini, lines);

        BoxerPreferencesDialog dialog = _open(start(Boxer::new, data));
        // The test does not depend on which text field holds the value: any field in the dialog
        // showing the edited folder passes.
        assertTrue(findAll(dialog.getContentPane(), JTextField.class).stream().anyMatch(f -> f.getText().equals(protocols.toString())),
            "the Application tab shows the edited protocol folder");
        stop();
    }
}
