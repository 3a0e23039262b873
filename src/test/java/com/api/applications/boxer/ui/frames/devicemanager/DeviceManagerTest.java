/*
 * Drives the device manager dialog the way a user would and then checks the plate and slide files
 * written to the user repository and what the rest of the application reads back. Each test opens
 * the manager from the menu in openTheDeviceManager, then selects a device in the tree, opens its
 * editor and fills the editor's private spinners and text fields, which _field reaches by
 * reflection. Buttons that open a further dialog are pressed through clickLater, and the test
 * thread then waits for that dialog by title. After each test every JDialog is disposed, so no
 * editor or message carries over into the next test.
 */
package com.api.applications.boxer.ui.frames.devicemanager;

import static com.api.applications.boxer.TestStarts.clickLater;
import static com.api.applications.boxer.TestStarts.clickMenu;
import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.waitFor;
import static com.api.applications.boxer.TestStarts.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.AcquisitionTestBase;
import com.api.applications.boxer.TestStarts;
import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.config.devicemanager.Slide;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.xml.XmlWriter;
import com.api.applications.boxer.ui.components.BoxerToolBarData;
import com.api.applications.boxer.ui.components.userdefined.PlatesAndSlidesComboBox;
import com.api.icsconnector.ICSController;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.hardware.ICScanner;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The device manager, opened from the menu, defines and edits plates and slide holders through
 * their editors.
 */
class DeviceManagerTest extends AcquisitionTestBase
{
    /**
     * Name of the factory plate that most tests select in the tree or edit; edits to it go to the
     * user file "Standard_96_well_plate".
     */
    private static final String STANDARD = "Standard 96 well plate";

    /**
     * Set anew before every test by openTheDeviceManager; every editor is opened from this
     * dialog's tree and buttons.
     */
    private DeviceManagerDialog m_Manager;

    @BeforeEach
    void openTheDeviceManager() throws Exception
    {
        clickMenu(m_Window, "Device Manager...");
        // The cast assumes the window titled DeviceManagerDialog.TITLE is the manager itself;
        // waitForDialog only matches on the title.
        m_Manager = (DeviceManagerDialog) waitForDialog(DeviceManagerDialog.TITLE);
    }

    @AfterEach
    void closeTheEditors() throws Exception
    {
        // Disposes all JDialogs, the manager included, on the event thread, so the next test's
        // menu click builds a fresh manager and no modal message is left open.
        onEdt(() ->
        {
            for (Window window : Window.getWindows())
            {
                if (window instanceof JDialog)
                {
                    window.dispose();
                }
            }
        });
    }

    private JDialog _open(String button, String title, String selected, boolean slideHolder) throws Exception
    {
        // The node is selected first because the editor's buttons act on the tree's current
        // selection; the second argument tells a slide holder apart from a plate of the same name.
        onEdt(() -> m_Manager.getDeviceManagerTreePanel().select(selected, slideHolder));
        // The click goes through clickLater so that this thread is free to wait for the editor's
        // dialog.
        clickLater(find(m_Manager.getContentPane(), JButton.class, button));
        return waitForDialog(title);
    }

    /**
     * @return the editor's own field, from its class or the base dialog.
     */
    private static <T> T _field(Object editor, String name, Class<T> type) throws Exception
    {
        // getDeclaredField sees only the fields of one class, so the loop climbs through the
        // superclasses up to Object, and a field declared in the base editor dialog is still
        // found.
        for (Class<?> c = editor.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                // type.cast throws ClassCastException when the field holds another type, so a
                // wrong type fails the test at once instead of at a later use.
                return type.cast(field.get(editor));
            }
            catch (NoSuchFieldException e)
            {
                // in the super class
            }
        }
        // Reached only when no class in the chain declares the name, so a misspelt field name
        // fails the test.
        throw new NoSuchFieldException(name);
    }

    private static void _set(JDialog editor, String spinner, double value) throws Exception
    {
        JSpinner field = _field(editor, spinner, JSpinner.class);
        // The value is boxed as a Double; 4 becomes 4.0, which the editors' spinners take for rows
        // and columns too.
        onEdt(() -> field.setValue(value));
    }

    /**
     * Presses the editor's button and waits until it closes.
     */
    private static void _press(JDialog editor, String button) throws Exception
    {
        clickLater(find(editor.getContentPane(), JButton.class, button));
        // The editor counts as closed once it is no longer displayable, that is once it has been
        // disposed; hiding it alone would not end the wait.
        waitFor(() -> !editor.isDisplayable());
    }

    /**
     * Answers the showing message of the given title.
     */
    private static void _answer(String title, String button) throws Exception
    {
        JDialog message = waitForDialog(title);
        // doClick runs on the event thread, so the answer is given before onEdt returns.
        onEdt(() -> find(message.getContentPane(), JButton.class, button).doClick());
    }

    private static File _userFile(String fileName)
    {
        // The file name is used as given, so new plates keep their spaces, as in "Test Plate 24",
        // while the edited factory plate is looked up by its underscored name.
        return new File(PlateConfig.getUserRepositoryPath(), fileName + PlateConfig.FILE_EXTENSION);
    }

    @Test
    void newPlateFromTheStandardPlateIsWrittenListedAndDrawn() throws Exception
    {
        JDialog editor = _open("New Plate...", "Plate Editor", STANDARD, false);
        // A new plate starts with an empty name even though the standard plate is selected as its
        // template.
        assertEquals("", _field(editor, "m_PlateNameTextField", JTextField.class).getText());
        onEdt(() -> _field(editor, "m_PlateNameTextField", JTextField.class).setText("Test Plate 24"));
        // Four rows by six columns give the 24 wells counted below, named A01 to D06.
        _set(editor, "m_NumRowSpinner", 4);
        _set(editor, "m_NumColSpinner", 6);
        _set(editor, "m_RowSpacingSpinner", 18);
        _set(editor, "m_ColSpacingSpinner", 18);
        onEdt(() -> _field(editor, "m_SquareRadioButton", JRadioButton.class).doClick());
        _set(editor, "m_WellParametersWidthSpinner", 8.5);
        _set(editor, "m_WellParametersOffsetHorizontalSpinner", 20);
        _set(editor, "m_WellParametersOffsetVerticalSpinner", 15);
        _press(editor, "OK");

        Plate plate = PlateConfig.readPlate(_userFile("Test Plate 24"), true);
        assertEquals(4 * 6, plate.getWellMap().size());
        assertEquals("Square", plate.getWellParametersShape());
        assertEquals(8.5, plate.getWellParametersWidth_MM());
        assertEquals(360.0, plate.getWellVolume_ul(), "the rest comes from the template");
        // After OK the tree selects the new plate's node, whose user object is its name.
        assertEquals("Test Plate 24", m_Manager.getDeviceManagerTreePanel().getM_CurrentSelectedNode().getUserObject());

        PlatesAndSlidesComboBox box = find(m_Window.getContentPane(), PlatesAndSlidesComboBox.class, null);
        // Selecting the plate in the main window's combo box makes it the current protocol's
        // device, whose well map is then read.
        onEdt(() -> box.setSelectedItem("Test Plate 24"));
        Map<String, WellInfo> wells = ProtocolConfig.getCurrentProtocol().getDevice().getWellMap();
        assertEquals(24, wells.size());
        // D06 is the fourth row and sixth column: X is the 20 mm horizontal offset plus five 18 mm
        // spacings, 20000 + 90000 = 110000 um, and Y is 15 mm plus three spacings, 69000 um.
        assertEquals(20000 + 5 * 18000, wells.get("D06").getCenterPositionX_um(), 1e-6);
        assertEquals(15000 + 3 * 18000, wells.get("D06").getCenterPositionY_um(), 1e-6);
    }

    @Test
    void defineUpperLeftAndLowerRightTakeTheStagePosition() throws Exception
    {
        // The eject button loads the plate; the stage moves below only once the door reads
        // "closed".
        onEdt(() -> BoxerToolBarData.getInstance().m_EjectButton.doClick());
        waitFor(() -> "closed".equals(m_StandIn.getState().get("door")));
        ICSController.getSharedInstance().moveToXY(30000, 20000);
        // The wait for the camera to report X = 30000 keeps the editor from reading the stage
        // before it has arrived.
        waitFor(() -> ICScanner.getSharedInstance().getCamera().getCameraPositionX_cc() == 30000);
        JDialog editor = _open("Edit...", "Plate Editor", STANDARD, false);
        clickLater(find(editor.getContentPane(), JButton.class, "Define Upper Left Well"));
        // Defining the upper left well asks two questions in turn, first whether to reset the well
        // center and then whether to update the file, and each must be answered for the user copy
        // to be written.
        _answer("Reset Well Center?", "Yes");
        _answer("Confirm Update", "Yes");
        waitFor(() -> _userFile("Standard_96_well_plate").exists());

        // The lower right well lies 11 column gaps of 8 mm and 7 row gaps of 7 mm from the upper
        // left, so the spacing derived from the two stage positions should be 88 mm / 11 = 8 mm
        // across and 49 mm / 7 = 7 mm down.
        ICSController.getSharedInstance().moveToXY(30000 + 11 * 8000, 20000 + 7 * 7000);
        // Waiting on Y alone, 20000 + 49000 = 69000, is enough to know the move has ended.
        waitFor(() -> ICScanner.getSharedInstance().getCamera().getCameraPositionY_cc() == 69000);
        clickLater(find(editor.getContentPane(), JButton.class, "Define Lower Right Well"));
        _answer("Reset Well Spacing?", "Yes");
        _answer("Confirm Update", "Yes");
        // The user copy already exists from the upper left step, so the wait is for the 7 mm
        // vertical spacing to appear in it; a null result from readPlate, for a file that can't be
        // read yet, only keeps the loop waiting.
        waitFor(() ->
        {
            Plate written = PlateConfig.readPlate(_userFile("Standard_96_well_plate"), false);
            return written != null && written.getWellSpacingVertical_MM() == 7.0;
        });
        Plate plate = PlateConfig.readPlate(_userFile("Standard_96_well_plate"), true);
        // The upper left offsets are the first stage position, 30000 and 20000 um, in millimetres.
        assertEquals(30.0, plate.getTopLeftWellCenterOffsetHorizontal_MM(), 1e-9);
        assertEquals(20.0, plate.getTopLeftWellCenterOffsetVertical_MM(), 1e-9);
        assertEquals(8.0, plate.getWellSpacingHorizontal_MM(), 1e-9);
    }

    @Test
    void editWritesOnlyChangesAndAUserCopyEqualToTheFactoryOneIsRemoved() throws Exception
    {
        File userCopy = _userFile("Standard_96_well_plate");
        // OK without a change writes no user copy at all.
        _press(_open("Edit...", "Plate Editor", STANDARD, false), "OK");
        assertFalse(userCopy.exists(), "no change, nothing written");

        JDialog editor = _open("Edit...", "Plate Editor", STANDARD, false);
        // The name field of an existing plate is read-only, so editing can never rename the file.
        assertFalse(_field(editor, "m_PlateNameTextField", JTextField.class).isEditable());
        _set(editor, "m_WellVolumeSpinner", 300);
        clickLater(find(editor.getContentPane(), JButton.class, "OK"));
        _answer("Confirm Update", "Yes");
        waitFor(() -> !editor.isDisplayable());
        assertEquals(300.0, PlateConfig.readPlate(userCopy, true).getWellVolume_ul());
        // findDevice returns the user copy's 300 ul rather than the factory value, because the
        // user copy takes precedence once it is written.
        assertEquals(300.0, ((Plate) PlateConfig.findDevice(STANDARD)).getWellVolume_ul());

        String written = Files.readString(userCopy.toPath());
        // The time stamp is set to zero so that any rewrite, even one with equal content, would
        // show up in lastModified.
        userCopy.setLastModified(0);
        _press(_open("Edit...", "Plate Editor", STANDARD, false), "OK");
        assertEquals(0, userCopy.lastModified(), "equal to the user copy, nothing written");
        assertEquals(written, Files.readString(userCopy.toPath()));

        JDialog revert = _open("Edit...", "Plate Editor", STANDARD, false);
        // 360 ul is the factory value, so after this edit the user copy equals the factory plate
        // and is deleted instead of written.
        _set(revert, "m_WellVolumeSpinner", 360);
        clickLater(find(revert.getContentPane(), JButton.class, "OK"));
        _answer("Confirm Update", "Yes");
        waitFor(() -> !userCopy.exists());
        // Once the user copy is gone, findDevice falls back to the factory plate's 360 ul.
        assertEquals(360.0, ((Plate) PlateConfig.findDevice(STANDARD)).getWellVolume_ul());
    }

    @Test
    void closingTheConfirmUpdatePromptKeepsTheUserCopy() throws Exception
    {
        File userCopy = _userFile("Standard_96_well_plate");
        JDialog editor = _open("Edit...", "Plate Editor", STANDARD, false);
        _set(editor, "m_WellVolumeSpinner", 300);
        clickLater(find(editor.getContentPane(), JButton.class, "OK"));
        _answer("Confirm Update", "Yes");
        waitFor(() -> !editor.isDisplayable());

        JDialog revert = _open("Edit...", "Plate Editor", STANDARD, false);
        _set(revert, "m_WellVolumeSpinner", 360);
        clickLater(find(revert.getContentPane(), JButton.class, "OK"));
        JDialog prompt = waitForDialog("Confirm Update");
        // WINDOW_CLOSING is what the window's close button sends; the prompt then closes without
        // an answer of Yes or No.
        onEdt(() -> prompt.dispatchEvent(new WindowEvent(prompt, WindowEvent.WINDOW_CLOSING)));
        // The editor still closes after the prompt is dismissed.
        waitFor(() -> !revert.isDisplayable());
        // Without a Yes the user copy holding 300 ul is neither rewritten nor removed.
        assertTrue(userCopy.exists(), "closing the prompt answers nothing");
    }

    @Test
    void aNewPlateRenamedAfterApplyIsWrittenToItsOwnFile() throws Exception
    {
        JDialog editor = _open("New Plate...", "Plate Editor", STANDARD, false);
        JTextField name = _field(editor, "m_PlateNameTextField", JTextField.class);
        onEdt(() -> name.setText("First Plate"));
        // Apply writes "First Plate" and leaves the editor open; OK after the rename must write a
        // second file and must not rename or overwrite the first.
        onEdt(() -> find(editor.getContentPane(), JButton.class, "Apply").doClick());
        onEdt(() -> name.setText("Second Plate"));
        _press(editor, "OK");
        assertEquals("First Plate", PlateConfig.readPlate(_userFile("First Plate"), true).getName());
        assertEquals("Second Plate", PlateConfig.readPlate(_userFile("Second Plate"), true).getName());
    }

    @Test
    void rowsPastZAreNamedFromAAOn() throws Exception
    {
        JDialog editor = _open("New Plate...", "Plate Editor", STANDARD, false);
        onEdt(() -> _field(editor, "m_PlateNameTextField", JTextField.class).setText("Plate 1536"));
        // 32 rows run past Z: rows 27 to 32 are AA to AF, and 48 columns give two-digit column
        // numbers up to 48.
        _set(editor, "m_NumRowSpinner", 32);
        _set(editor, "m_NumColSpinner", 48);
        _press(editor, "OK");

        Map<String, WellInfo> wells = PlateConfig.readPlate(_userFile("Plate 1536"), true).getWellMap();
        assertTrue(wells.containsKey("AA01"), "row 27");
        assertTrue(wells.containsKey("AF48"), "row 32");
    }

    @Test
    void newSlideHolderIsLaidOutAndKeepsItsSlidesAndCoverSlip() throws Exception
    {
        clickLater(find(m_Manager.getContentPane(), JButton.class, "New Slide Holder..."));
        JDialog ask = waitForDialog("New Slide Holder");
        onEdt(() ->
        {
            // The dialog is asked for three slides in a vertical layout before the slide holder
            // editor opens.
            find(ask.getContentPane(), JSpinner.class, null).setValue(3);
            find(ask.getContentPane(), JComboBox.class, null).setSelectedItem("Vertical");
            find(ask.getContentPane(), JButton.class, "OK").doClick();
        });
        JDialog editor = waitForDialog("Slide Holder Editor");
        // The editor proposes a column spacing of 127.76 / 3.5, about 36.50 mm, and the tolerance
        // of 1e-9 means it must compute the same division.
        assertEquals(127.76 / 3.5, ((Number) _field(editor, "m_ColSpacingSpinner", JSpinner.class).getValue()).doubleValue(), 1e-9);
        onEdt(() -> _field(editor, "m_SlideNameTextField", JTextField.class).setText("Three Slides"));
        _set(editor, "m_SlideThicknessSpinner", 1100);
        _set(editor, "m_CoverSlipThicknessSpinner", 150);
        // The cover slip is put on top; the bottom thickness checked below then follows the slide
        // thickness of 1100 um.
        onEdt(() -> _field(editor, "m_TopRadioButton", JRadioButton.class).doClick());
        _press(editor, "OK");

        Slide slide = PlateConfig.readSlide(_userFile("Three Slides"), true);
        assertEquals(1, slide.getRows());
        assertEquals(3, slide.getColumns());
        assertEquals(23.0, slide.getWellParametersWidth_MM(), 1e-9);
        assertEquals(73.0, slide.getWellParametersHeight_MM(), 1e-9);
        assertEquals(1100.0, slide.getSlideThickness_um());
        assertEquals(150.0, slide.getCoverSlipThickness_um());
        assertEquals("Top", slide.getCoverSlipPosition());
        assertEquals(1100.0, slide.getBottomThickness_um(), "the objective looks through the slide");
        assertEquals(1.0, slide.getBottomHeight_mm(), "the application's slide-holder bottom height");
    }

    @Test
    void aPlateAndASlideHolderMayNotReplaceEachOtherNorAReadOnlyFile() throws Exception
    {
        // Two user files are written by hand: "Clash" holds a slide holder and "Clash2" a plate,
        // so each editor meets a name of the other kind.
        new XmlWriter().element("PlateList").elementPlate(new Slide("Holder"), false).end().write(_userFile("Clash"));
        new XmlWriter().element("PlateList").elementPlate(new Plate("Plate"), false).end().write(_userFile("Clash2"));

        JDialog plateEditor = _open("New Plate...", "Plate Editor", STANDARD, false);
        onEdt(() -> _field(plateEditor, "m_PlateNameTextField", JTextField.class).setText("Clash"));
        clickLater(find(plateEditor.getContentPane(), JButton.class, "OK"));
        // The plate editor stays open after this message, which is why it is used again for the
        // read-only file below.
        _answer("A custom Plate/Slide already exists", "OK");
        // The file still holds a slide holder, so the plate editor wrote nothing over it.
        assertEquals("Slide Holders", PlateConfig.whatIsIt(_userFile("Clash")));

        clickLater(find(m_Manager.getContentPane(), JButton.class, "New Slide Holder..."));
        // The "New Slide Holder" prompt is accepted with its defaults.
        _answer("New Slide Holder", "OK");
        JDialog slideEditor = waitForDialog("Slide Holder Editor");
        onEdt(() -> _field(slideEditor, "m_SlideNameTextField", JTextField.class).setText("Clash2"));
        clickLater(find(slideEditor.getContentPane(), JButton.class, "OK"));
        _answer("A custom Plate/Slide already exists", "OK");
        assertEquals("Plates", PlateConfig.whatIsIt(_userFile("Clash2")));

        File locked = _userFile("Locked");
        new XmlWriter().element("PlateList").elementPlate(new Plate("Locked"), false).end().write(locked);
        String before = Files.readString(locked.toPath());
        // If the file can't be made read-only, _lock skips the rest of the test through an
        // assumption instead of failing it.
        _lock(locked, true);
        try
        {
            onEdt(() -> _field(plateEditor, "m_PlateNameTextField", JTextField.class).setText("Locked"));
            // doClick runs on the event thread, so by the time onEdt returns the status line
            // already holds the error message.
            onEdt(() -> find(plateEditor.getContentPane(), JButton.class, "OK").doClick());
            assertEquals("Can't Save Plate/Slide File: You do not have write permission for Locked.xplt",
                TestStarts.field(m_Window, "m_StatusLine", JLabel.class).getText());
            // The file is unchanged byte for byte.
            assertEquals(before, Files.readString(locked.toPath()));
        }
        finally
        {
            // Unlocked in finally, so the temporary directory can still be removed after a
            // failure.
            _lock(locked, false);
        }
    }

    /**
     * Makes the file read-only, or writable again; the super user needs the immutable flag.
     */
    private static void _lock(File file, boolean lock) throws Exception
    {
        // setWritable changes only the permission bits, and a process running as the super user
        // can still write the file.
        file.setWritable(!lock);
        // Reached when the file is still writable after locking, or still read-only after
        // unlocking because its immutable flag is still set.
        if (file.canWrite() == lock)
        {
            try
            {
                // chattr +i sets the immutable flag and -i clears it; waitFor lets the flag take
                // effect before canWrite is checked again.
                new ProcessBuilder("chattr", lock ? "+i" : "-i", file.getPath()).start().waitFor();
            }
            catch (IOException e)
            {
                // no chattr here
            }
        }
        // An assumption that fails aborts the test as skipped instead of failed.
        Assumptions.assumeTrue(file.canWrite() != lock, "no read-only files here");
    }
}
