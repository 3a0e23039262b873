/*
 * Works the protocol editor's Microscopy card: adding and configuring channels from menus, editing
 * a channel through the edit panel's private controls, linking Z-stack settings, and saving and
 * reopening the protocol. Each test starts on the card with the current protocol holding DAPI as
 * its only channel. Checks read the protocol model through ProtocolConfig, m_StandIn's filter and
 * exposure state, the status label, and the acquisition view's ChannelComboBox. The static helpers
 * fetch the card from the wizard on every call, so they hold no reference that New or Open could
 * leave stale.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import static com.api.applications.boxer.TestStarts.chooseFile;
import static com.api.applications.boxer.TestStarts.clickLater;
import static com.api.applications.boxer.TestStarts.field;
import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.findAll;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.AcquisitionTestBase;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.data.protocoldesign.ZDimensionParameters;
import com.api.applications.boxer.ui.components.BoxerToolBarData;
import com.api.applications.boxer.ui.components.userdefined.ChannelComboBox;
import com.api.applications.boxer.ui.components.userdefined.Link3DParametersCheckBox;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.ImgParamsEditorPanel;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.framework.applications.BaseApplication;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Microscopy card adds, configures and edits the protocol's channels on Boxer.
 */
class ChannelEditingTest extends AcquisitionTestBase
{
    /**
     * Shows the Microscopy card of the protocol editor.
     */
    @BeforeEach
    void showTheCard() throws Exception
    {
        _showCard();
    }

    /**
     * Switches the toolbar to assay development mode, then selects "Microscopy" in the wizard's
     * list, both within the same task.
     */
    static void _showCard() throws Exception
    {
        onEdt(() ->
        {
            BoxerToolBarData.getInstance().m_AssayDevelopmentModeButton.doClick();
            // The false argument selects the item without scrolling it into view.
            find(BoxerAppWindow.getProtocolEditorWizardUI(), JList.class, null).setSelectedValue("Microscopy", false);
        });
    }

    static MicroscopyCardPanel _card()
    {
        return BoxerAppWindow.getProtocolEditorWizardUI().getMicroscopyCardPanel();
    }

    /**
     * Presses the card's button and chooses the wavelength of its menu.
     */
    static void _choose(String button, String wavelength) throws Exception
    {
        // The button opens a menu of wavelengths, whose items are then searched across every open
        // window.
        onEdt(() -> field(_card(), button, JButton.class).doClick());
        for (Window window : Window.getWindows())
        {
            for (JMenuItem item : findAll(window, JMenuItem.class))
            {
                // Only showing items count, so items of menus that are no longer shown are never
                // clicked. The first match is clicked and the search ends.
                if (item.isShowing() && wavelength.equals(item.getText()))
                {
                    onEdt(item::doClick);
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + wavelength);
    }

    static List<String> _names()
    {
        // getLabel(true) gives the names the assertions use, such as "DAPI" or a custom label like
        // "Actin".
        return ProtocolConfig.getCurrentProtocol().getWavelengths().stream().map(w -> w.getLabel(true)).toList();
    }

    static <T> T _editor(String name, Class<T> type) throws Exception
    {
        // Controls come from the card's channel edit panel, which edits whichever channel is
        // current.
        return field(_card().getChannelEditPanel(), name, type);
    }

    private String _status()
    {
        // The status label is found by its name, "status", anywhere in the window.
        return find(m_Window.getContentPane(), JLabel.class, "status").getText();
    }

    @Test
    void addPutsChannelsOfTheWavelengthManagerIntoTheProtocolUpToFifteen() throws Exception
    {
        _choose("m_AddButton", "FITC");
        _choose("m_AddButton", "Cy3");
        // The protocol starts with DAPI, so two adds give three channels, which the acquisition
        // view's channel box also offers.
        assertEquals(List.of("DAPI", "FITC", "Cy3"), _names());
        assertEquals(3, find(m_Window.getContentPane(), ChannelComboBox.class, null).getItemCount());
        // The last channel added becomes current, so m_StandIn's filters move to Cy3.
        waitFor(() -> "Cy3".equals(m_StandIn.getState().get("ex")) && "Cy3".equals(m_StandIn.getState().get("em")));
        JList<?> list = find(_card(), JList.class, "channels");
        onEdt(() -> list.setSelectedIndex(1));
        // Selecting FITC in the card's list moves the excitation filter to FITC.
        waitFor(() -> "FITC".equals(m_StandIn.getState().get("ex")));

        // Writes a user wavelength file whose wavelength names an excitation filter TexasRed, then
        // reloads the user wavelengths so the menu offers it.
        Files.writeString(Path.of(PreferenceConfigInfo.getSharedInstance().getUserWavelengthManagerFilePath()),
            "<wavelengths><wavelength name=\"TexasRed\" excitation=\"TexasRed\" emission=\"Cy3\"/></wavelengths>");
        BoxerConfigEngine.getSharedInstance().updateUserDefinedWavelengths();
        _choose("m_AddButton", "TexasRed");
        // The TexasRed channel is refused because its excitation filter is unknown: the count
        // stays at three and the status says why.
        assertEquals(3, _names().size());
        assertTrue(_status().startsWith("Unknown Excitation Filter"), _status());

        // Starting from 3 channels, i = 3 through 14 adds 12 DAPI channels, reaching 15.
        for (int i = 3; i < 15; i++)
        {
            _choose("m_AddButton", "DAPI");
        }
        assertEquals(15, _names().size());
        // A sixteenth add is refused with "Too Many Channels"; removing one afterwards leaves 14.
        _choose("m_AddButton", "DAPI");
        assertEquals(15, _names().size());
        assertTrue(_status().startsWith("Too Many Channels"), _status());
        onEdt(() -> field(_card(), "m_RemoveButton", JButton.class).doClick());
        assertEquals(14, _names().size());
    }

    @Test
    void configureSetsTheChosenChannelToAWavelength() throws Exception
    {
        // With no add first, Configure acts on the only channel, DAPI at index 0.
        _choose("m_ConfigureButton", "Cy5");
        Wavelength channel = ProtocolConfig.getCurrentProtocol().getWavelengths().get(0);
        assertEquals("Cy5", channel.getName());
        // The pair is excitation and emission joined by " - ".
        assertEquals("Cy5 - Cy5", channel.wavelengthPairAsStrings1(false));
        assertEquals(632, channel.getExFilterWavelength_nm());
        // A channel set from a wavelength is marked user-defined; the edits test shows the mark
        // cleared when the filters are changed by hand.
        assertTrue(channel.isUser_defined());
        assertEquals("Cy5", ((JComboBox<?>) _editor("m_ExComboBox", JComboBox.class)).getSelectedItem().toString());
    }

    @Test
    void aZStackEditOfALinkedChannelGoesToEvery3DChannelAndTheProtocol() throws Exception
    {
        _choose("m_AddButton", "FITC");
        JList<?> list = find(_card(), JList.class, "channels");
        // Each channel is selected before its type is set, because the editor edits only the
        // selected channel.
        for (int i : new int[] { 0, 1 })
        {
            onEdt(() -> list.setSelectedIndex(i));
            onEdt(() -> _editor("m_ImageTypeComboBox", JComboBox.class).setSelectedItem(new com.api.ui.components.ComboBoxItem("3D")));
        }
        ImgParamsEditorPanel params = _editor("m_ImgParamsPanel", ImgParamsEditorPanel.class);
        // The slices are set while channel 1 is shown, yet channel 0 and the plate map both get 9.
        onEdt(() -> field(params, "m_SlicesSpinner", BoxerNumberSpinner.class).setValue(9.0));
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        assertEquals(List.of(9, 9), List.of(protocol.getWavelengths().get(0).getNumZ_steps(),
            protocol.getPlateMap().getZdimensionsParameters().getNumber_of_slices()));
    }

    @Test
    void editsGoIntoTheChannelAreSavedAndComeBackOnOpen() throws Exception
    {
        _choose("m_AddButton", "FITC");
        ImgParamsEditorPanel params = _editor("m_ImgParamsPanel", ImgParamsEditorPanel.class);
        // All edits go to the newly added FITC channel at index 1, which is current after the add.
        onEdt(() ->
        {
            _editor("m_LabelField", JTextField.class).setText("Actin");
            _editor("m_ExComboBox", JComboBox.class).setSelectedItem(new com.api.ui.components.ComboBoxItem("Cy5"));
            _editor("m_EmComboBox", JComboBox.class).setSelectedItem(new com.api.ui.components.ComboBoxItem("Cy5"));
            _editor("m_TargetTypeComboBox", JComboBox.class).setSelectedItem(new com.api.ui.components.ComboBoxItem("Cells"));
            _editor("m_ExpSpinner", JSpinner.class).setValue(0.25);
            _editor("m_AFOffsetSpinner", JSpinner.class).setValue(2.5);
            _editor("m_ImageTypeComboBox", JComboBox.class).setSelectedItem(new com.api.ui.components.ComboBoxItem("3D"));
            field(params, "m_StepSpinner", BoxerNumberSpinner.class).setValue(1.0);
            field(params, "m_StartSpinner", BoxerNumberSpinner.class).setValue(2.0);
            field(params, "m_SlicesSpinner", BoxerNumberSpinner.class).setValue(5.0);
        });
        Wavelength channel = ProtocolConfig.getCurrentProtocol().getWavelengths().get(1);
        assertEquals(5, channel.getNumZ_steps(), "a Z stack edit goes into the channel at once");
        onEdt(() -> _editor("m_ImageTypeComboBox", JComboBox.class).setSelectedItem(new com.api.ui.components.ComboBoxItem("DIC")));
        // DIC is refused because the channel's excitation is now Cy5, so 3D stays selected.
        assertEquals("3D", _editor("m_ImageTypeComboBox", JComboBox.class).getSelectedItem().toString(),
            "DIC needs a brightfield excitation");
        // Copies the card's fields into the protocol; the exposure then reaches m_StandIn as
        // "0.25".
        onEdt(() -> _card().retrieveProtocolInfoFromGui());
        waitFor(() -> "0.25".equals(m_StandIn.getState().get("exposure")));
        ChannelComboBox box = find(m_Window.getContentPane(), ChannelComboBox.class, null);
        // The box item is the label followed by the filter pair in parentheses.
        assertEquals("Actin (Cy5 - Cy5)", box.getItemAt(1).toString(), "the channel box names it as the card's list does");
        assertEquals("Actin", channel.getLabel(true));
        assertEquals("Cy5 - Cy5", channel.wavelengthPairAsStrings1(false));
        // Changing the filters by hand clears the user-defined mark.
        assertFalse(channel.isUser_defined(), "changed filters are no longer the FITC wavelength");
        assertEquals("Cells", channel.getTargetType());
        assertEquals(0.25, channel.getExposure_sec());
        assertEquals(2.5, channel.getFocusOffset_um());
        assertEquals("3D", channel.getImageModeName());
        assertEquals(2, channel.getZ_start_index());
        assertEquals(1.0, channel.getZ_step_um());

        // Link 3D parameters copies the current 3-D channel's stack into the plate map.
        Link3DParametersCheckBox link = find(_card(), Link3DParametersCheckBox.class, null);
        // Two clicks turn the box off and then on again. It ends linked, and turning it on copies
        // the current channel's stack (5 slices, start 2, step 1.0) into the plate map.
        onEdt(link::doClick);
        onEdt(link::doClick);
        ZDimensionParameters z = ProtocolConfig.getCurrentProtocol().getPlateMap().getZdimensionsParameters();
        assertEquals(List.of(5, 2, 1.0, true), List.of(z.getNumber_of_slices(), z.getStart_index(), z.getStep(), z.isLinked()));

        // The acquisition view's channel box offers the 3-D channels and moves the filters.
        JList<?> list = find(_card(), JList.class, "channels");
        onEdt(() -> list.setSelectedIndex(0));
        // Channel 0 leaves the 3D type before channel 1 is made current again.
        onEdt(() -> _editor("m_ImageTypeComboBox", JComboBox.class).setSelectedItem(new com.api.ui.components.ComboBoxItem("Max Intensity")));
        onEdt(() -> list.setSelectedIndex(1));
        // Choosing a channel in the acquisition view's box moves m_StandIn's filters: index 0 to
        // DAPI, index 1 to Cy5 for both.
        onEdt(() -> box.setSelectedIndex(0));
        waitFor(() -> "DAPI".equals(m_StandIn.getState().get("ex")));
        onEdt(() -> box.setSelectedIndex(1));
        waitFor(() -> "Cy5".equals(m_StandIn.getState().get("ex")) && "Cy5".equals(m_StandIn.getState().get("em")));

        // clickLater leaves the save dialog open, so chooseFile can answer it with the path under
        // m_Dir.
        clickLater((JButton) BoxerToolBarData.getInstance().m_SaveButton);
        // The file is saved in the application folder's shared/AQP directory as Channels.xaqp.
        File saved = m_Dir.resolve(BaseApplication.getInstance().getApplicationFolderName() + "/shared/AQP/Channels.xaqp").toFile();
        chooseFile("Save Acquisition Protocol", saved);
        // Saving is done once the file exists.
        waitFor(saved::exists);
        // New replaces the protocol with one that has only a DAPI channel.
        onEdt(() -> BoxerToolBarData.getInstance().m_NewButton.doClick());
        assertEquals(List.of("DAPI"), _names());
        // The link box is toggled on the new protocol before opening, so its state after Open must
        // come from the file.
        onEdt(link::doClick);
        clickLater((JButton) BoxerToolBarData.getInstance().m_OpenButton);
        chooseFile("Open Acquisition Protocol", saved);
        // Open is done once both channels are loaded.
        waitFor(() -> _names().size() == 2);
        Wavelength opened = ProtocolConfig.getCurrentProtocol().getWavelengths().get(1);
        // Every edited field of channel 1 survives the save and open.
        assertEquals(List.of("Actin", "Cy5 - Cy5", "Cells", 0.25, 2.5, "3D", 5, 2, 1.0),
            List.of(opened.getLabel(true), opened.wavelengthPairAsStrings1(false), opened.getTargetType(), opened.getExposure_sec(),
                opened.getFocusOffset_um(), opened.getImageModeName(), opened.getNumZ_steps(), opened.getZ_start_index(), opened.getZ_step_um()));
        // Channel 0 keeps Max Intensity, and the plate map keeps its 5 slices.
        assertEquals("Max Intensity", ProtocolConfig.getCurrentProtocol().getWavelengths().get(0).getImageModeName());
        assertEquals(5, ProtocolConfig.getCurrentProtocol().getPlateMap().getZdimensionsParameters().getNumber_of_slices());
        // The card shows the current (first) channel; the box, the file's linked flag, so a Z-stack
        // edit goes to every 3-D channel and the protocol.
        onEdt(() ->
        {
            _editor("m_ImageTypeComboBox", JComboBox.class).setSelectedItem(new com.api.ui.components.ComboBoxItem("3D"));
            field(params, "m_SlicesSpinner", BoxerNumberSpinner.class).setValue(6.0);
        });
        // Checked after the edit, so it shows the box still follows the opened file.
        assertTrue(link.isSelected());
        assertEquals(List.of(6, 6), List.of(opened.getNumZ_steps(), ProtocolConfig.getCurrentProtocol().getPlateMap().getZdimensionsParameters().getNumber_of_slices()));
        // A channel the acquisition view's box makes current is the one the card shows and edits.
        onEdt(() -> box.setSelectedIndex(1));
        onEdt(() -> field(params, "m_SlicesSpinner", BoxerNumberSpinner.class).setValue(7.0));
        assertEquals("Actin", _editor("m_LabelField", JTextField.class).getText());
        // With linking on, the value 7 reaches channel 1, channel 0 and the plate map alike.
        assertEquals(List.of(7, 7, 7), List.of(opened.getNumZ_steps(), ProtocolConfig.getCurrentProtocol().getWavelengths().get(0).getNumZ_steps(),
            ProtocolConfig.getCurrentProtocol().getPlateMap().getZdimensionsParameters().getNumber_of_slices()));
    }
}
