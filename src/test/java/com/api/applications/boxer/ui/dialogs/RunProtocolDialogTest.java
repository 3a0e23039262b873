/*
 * Runs protocols end to end from the toolbar against m_StandIn and checks what lands on disk under
 * the test folder. The before-each hook points the image stack destination at _base, and
 * _loadPlate closes the door. _protocol builds a 2-well, 2-field protocol and reloads it through
 * its file, and _run fills the Run dialog's naming panel. _waitForScanEnd waits for both
 * ScanManager and the Run button, after which tests read the run folder, the .xdce stack, images,
 * thumbnails or the status label.
 */
package com.api.applications.boxer.ui.dialogs;

import static com.api.applications.boxer.TestStarts.clickLater;
import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.findAll;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.waitFor;
import static com.api.applications.boxer.TestStarts.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.AcquisitionTestBase;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Exclude;
import com.api.applications.boxer.data.protocoldesign.OffsetPoint;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.ui.components.BoxerToolBarData;
import com.api.applications.boxer.ui.components.userdefined.AcquisitionThumbnailToggleButton;
import com.api.applications.boxer.ui.components.userdefined.EjectButton;
import com.api.applications.boxer.ui.datareview.renderers.DataReviewCompositeRenderer;
import com.api.applications.boxer.ui.datareview.renderers.MiniScanCompositeRenderer;
import com.api.applications.boxer.ui.panels.DataNamingFolderPanel;
import com.api.icsconnector.events.ImageAcquirationEventListener;
import com.api.icsconnector.managers.ScanManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Running a protocol from the toolbar against the scanner stand-in: Run with its folder naming,
 * Stop, Preview and Continuous.
 */
class RunProtocolDialogTest extends AcquisitionTestBase
{
    /**
     * Both wells go into the acquisition map. With two field offsets and four images per field,
     * each full run yields 16 images.
     */
    private static final String[] WELLS = {"A01", "B02"};

    private File _base()
    {
        return m_Dir.resolve("stacks").toFile();
    }

    @BeforeEach
    void writeStacksIntoTheTestFolder()
    {
        // Every run folder is created under _base, inside the per-test folder.
        BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo().setUserImageStackDestinationDir(_base().getPath());
    }

    private void _loadPlate() throws Exception
    {
        // The eject button toggles the door. The wait requires both that m_StandIn reports the
        // door closed and that the button reads Eject again.
        EjectButton eject = (EjectButton) BoxerToolBarData.getInstance().m_EjectButton;
        onEdt(eject::doClick);
        waitFor(() -> "closed".equals(m_StandIn.getState().get("door")) && eject.getText().equals("Eject"));
    }

    /**
     * Makes the current protocol scan 2 wells x 2 fields with DAPI in 3 Z sections and FITC in
     * one, through its file.
     */
    private AcquisitionProtocol _protocol() throws Exception
    {
        return _protocol(false);
    }

    /**
     * @param excludeB02Field2 true to leave the second field of B02 out
     */
    private AcquisitionProtocol _protocol(boolean excludeB02Field2) throws Exception
    {
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        protocol.setNameP("Check");
        for (String well : WELLS)
        {
            protocol.getPlateMap().getAcquisitionMap().getWells().add(well);
        }
        // Two field offsets, 300 to each side, give two fields per well.
        protocol.getPlateMap().getAcquisitionMode().getFieldOffsets().getOffset_point().add(new OffsetPoint(-300, 0));
        protocol.getPlateMap().getAcquisitionMode().getFieldOffsets().getOffset_point().add(new OffsetPoint(300, 0));
        // Wavelength 0 (DAPI) in 3D with 3 Z steps, plus a single FITC image, gives four images
        // per field.
        protocol.getWavelengths().get(0).setImageModeName("3D");
        protocol.getWavelengths().get(0).setNumZ_steps(3);
        protocol.getLaserAutoFocus().setEnabled(true);
        Wavelength fitc = new Wavelength(protocol);
        fitc.setName("FITC");
        fitc.setExFilterName("FITC");
        fitc.setEmFilterName("FITC");
        fitc.setExposure_sec(0.05);
        protocol.getWavelengths().add(fitc);
        if (excludeB02Field2)
        {
            // Leaves out B02's second field, which removes 4 of the 16 images and leaves 12.
            protocol.getPlateMap().getAcquisitionMap().getExcludes().add(new Exclude(2, 2, Set.of(1)));
        }
        // Saving and reloading makes the run use the protocol as read from file. The reloaded
        // current protocol is returned, so setters a test calls on it afterwards change what the
        // run uses.
        File file = m_Dir.resolve("check.xaqp").toFile();
        ProtocolConfig.saveFile(protocol, file);
        onEdt(() -> ProtocolConfig.loadFile(file, true));
        return ProtocolConfig.getCurrentProtocol();
    }

    /**
     * Opens the run dialog, names the run and runs it.
     */
    private void _run(String annotation, String style, boolean prepend) throws Exception
    {
        clickLater(BoxerToolBarData.getInstance().m_RunProtocolButton);
        JDialog dialog = waitForDialog("Run Check");
        DataNamingFolderPanel panel = find(dialog.getContentPane(), DataNamingFolderPanel.class, null);
        onEdt(() ->
        {
            // style is the label of a folder naming radio button. The panel's one check box puts
            // the annotation in front of each image file name, as the Plate7_ names below show.
            panel.setAnnotation(annotation);
            find(panel, JRadioButton.class, style).setSelected(true);
            if (prepend)
            {
                find(panel, javax.swing.JCheckBox.class, null).setSelected(true);
            }
            find(dialog.getContentPane(), JButton.class, "Run").doClick();
        });
    }

    /**
     * ScanManager's wait alone is not enough for the next click; the Run button must be enabled
     * again as well.
     */
    private void _waitForScanEnd() throws Exception
    {
        ScanManager.getSharedInstance().waitForScanEnd();
        waitFor(() -> BoxerToolBarData.getInstance().m_RunProtocolButton.isEnabled());
    }

    @Test
    void runWritesEveryImageOfTheProtocolAndDataReviewShowsThem() throws Exception
    {
        _loadPlate();
        _protocol();
        _run("Plate7", "Unique Plate Identifier", true);
        _waitForScanEnd();

        // The folder name joins the protocol name, the annotation and a run counter: Check,
        // Plate7, 1.
        File folder = new File(_base(), "Check_Plate7_1");
        File xdce = new File(folder, "Check.xdce");
        assertTrue(xdce.isFile());
        ImageStack stack = ImageStackConfig.getCurrentImageStack();
        assertEquals(xdce.getCanonicalFile(), stack.getFile().getCanonicalFile(), "data review shows the run's stack");
        // 2 wells x 2 fields x (3 DAPI + 1 FITC) = 16 images in the stack and 16 .tif files.
        assertEquals(16, stack.getImagesElement().getImageSet().size());
        assertEquals(16, folder.list((dir, name) -> name.endsWith(".tif")).length);
        for (String well : WELLS)
        {
            for (int field = 0; field < 2; field++)
            {
                for (int z = 0; z < 3; z++)
                {
                    // The first argument picks the channel, 0 for DAPI and 1 for FITC. Every DAPI
                    // z section must have a file whose pixel range is not flat, and each field
                    // must have one FITC image at z 0.
                    Image image = stack.findImageByGuid(stack.findGuidByFTZC(0, field, 0, z, well));
                    assertTrue(new File(image.getPath()).isFile());
                    assertTrue(image.getMaximum() > image.getMinimum(), "the stand-in's spots are in the image");
                }
                assertNotNull(stack.findGuidByFTZC(1, field, 0, 0, well));
            }
        }
        // The prepend box put Plate7_ in front of the image file name.
        assertTrue(new File(folder, "Plate7_A - 01(fld 01 wv DAPI - DAPI z 02).tif").isFile());
        assertTrue(stack.getPerformanceEvents().containsKey("PLATE_SCAN_FINISHED"));
        onEdt(() -> BoxerToolBarData.getInstance().m_DataReviewModeButton.doClick());
        DataReviewCompositeRenderer renderer = find(m_Window.getContentPane(), DataReviewCompositeRenderer.class, null);
        // Switching to data review shows the run's stack, whose image is 512 pixels wide.
        waitFor(() -> renderer.getFocusedImagePanel().getCachedScannerImage() != null);
        assertEquals(512, renderer.getFocusedImagePanel().getCachedScannerImage().getImageWidth());

        // The same annotation again gives folder _2. Without the prepend box, its file names have
        // no Plate7_ prefix.
        _run("Plate7", "Unique Plate Identifier", false);
        _waitForScanEnd();
        assertTrue(new File(_base(), "Check_Plate7_2/A - 01(fld 01 wv DAPI - DAPI z 02).tif").isFile(), "a new folder, no plate ID");
    }

    @Test
    void scratchAndDateTimeFoldersExcludedFieldsAndAnnotationCleaning() throws Exception
    {
        _loadPlate();
        _protocol(true);
        // 'Plate  7', with two spaces, and 'Plate 7' must end up in the same scratch folder
        // 'Check_Plate 7' with no counter. The second run overwrites the first, so the count stays
        // at 12 and not 24.
        _run("Plate  7", "Scratch Folder", false);
        _waitForScanEnd();
        _run("Plate 7", "Scratch Folder", false);
        _waitForScanEnd();
        File scratch = new File(_base(), "Check_Plate 7");
        assertEquals(12, scratch.list((dir, name) -> name.endsWith(".tif")).length, "the scratch folder is overwritten");
        assertFalse(new File(scratch, "B - 02(fld 02 wv FITC - FITC).tif").exists(), "the excluded field is left out");

        // An empty annotation with the date and time style names the folder Check_ plus
        // year.month.day.hour.minute. Two runs in the same minute give the plain name and one
        // ending in _1.
        _run("", "Current Date & Time", false);
        _waitForScanEnd();
        _run("", "Current Date & Time", false);
        _waitForScanEnd();
        String[] dated = _base().list((dir, name) -> name.matches("Check_\\d{4}\\.\\d{2}\\.\\d{2}\\.\\d{2}\\.\\d{2}(_1)?"));
        assertEquals(2, dated.length, "a second run in the same minute gets a folder of its own");

        clickLater(BoxerToolBarData.getInstance().m_RunProtocolButton);
        JDialog dialog = waitForDialog("Run Check");
        JTextField annotation = findAll(find(dialog.getContentPane(), DataNamingFolderPanel.class, null), JTextField.class).stream()
            .filter(JTextField::isEnabled).findFirst().get();
        // '../' plus 37 x makes 40 characters, which is too long. Pressing Enter shows the warning
        // and leaves the text as typed.
        String typed = "../" + "x".repeat(37);
        onEdt(() -> annotation.setText(typed));
        SwingUtilities.invokeLater(annotation::postActionEvent);
        JDialog tooLong = waitForDialog("Annotation too long.");
        onEdt(tooLong::dispose);
        assertEquals(typed, annotation.getText(), "a too-long annotation stays as typed");
        // Run checks it as Enter does, and names the folder with it cut and cleaned
        clickLater(find(dialog.getContentPane(), JButton.class, "Run"));
        onEdt(waitForDialog("Annotation too long.")::dispose);
        waitFor(() -> !dialog.isShowing());
        _waitForScanEnd();
        // The expected name part, '..X' plus 27 x, is 30 characters, followed by the _1 counter.
        assertTrue(new File(_base(), "Check_..X" + "x".repeat(27) + "_1/Check.xdce").isFile());
    }

    @Test
    void aProtocolLensTheScannerLacksFailsTheScan() throws Exception
    {
        _loadPlate();
        // The returned protocol is the one the run uses, so lens id 12161 reaches the scan. The
        // folder is still made but holds no .tif.
        _protocol().getObjectiveLensInfo().setId(12161);
        _run("Plate8", "Unique Plate Identifier", false);
        _waitForScanEnd();
        assertEquals(0, new File(_base(), "Check_Plate8_1").list((dir, name) -> name.endsWith(".tif")).length, "no image is taken with another lens");
    }

    @Test
    void stopEndsTheRunAndLeavesTheImagesTakenSoFar() throws Exception
    {
        _loadPlate();
        AcquisitionProtocol protocol = _protocol();
        // Laser autofocus is swapped for software autofocus starting at Z 2500. The first DAPI
        // image's focus position then checks the software search.
        protocol.getLaserAutoFocus().setEnabled(false);
        protocol.getSoftwareAutofocus().setEnabled(true);
        protocol.getSoftwareAutofocus().setInitFocus_cc(2500);
        AtomicInteger images = new AtomicInteger();
        // The listener counts each acquired image and presses Stop on the third. The stack read
        // back therefore holds exactly 3 images, each with its file on disk.
        ImageAcquirationEventListener stopAfterThree = event ->
        {
            if (images.incrementAndGet() == 3)
            {
                BoxerToolBarData.getInstance().m_StopButton.doClick();
            }
        };
        ScanManager.getSharedInstance().addImageAcquirationEventListener(stopAfterThree);
        _run("", "Unique Plate Identifier", false);
        _waitForScanEnd();
        // An empty annotation with the unique style names the folder Check_1.
        ImageStack stack = ImageStackConfig.readFile(new File(_base(), "Check_1/Check.xdce"));
        assertEquals(3, stack.getImagesElement().getImageSet().size());
        assertEquals(2525.0, stack.findImageByGuid(stack.findGuidByFTZC(0, 0, 0, 0, "A01")).getFocusPosition_cc_um(), 0.01,
            "the software autofocus found the DAPI focus from the initial Z");
        for (Image image : stack.getImagesElement().getImageSet())
        {
            assertTrue(new File(image.getPath()).isFile());
        }
    }

    @Test
    void runOutsideTheScannableAreaWritesNothing() throws Exception
    {
        // _loadPlate is not called here. Run ends with the scannable area message, no run folder
        // is made and no scan is left running.
        _protocol();
        clickLater(BoxerToolBarData.getInstance().m_RunProtocolButton);
        JDialog dialog = waitForDialog("Run Check");
        onEdt(() -> find(dialog.getContentPane(), JButton.class, "Run").doClick());
        waitFor(() -> !dialog.isShowing());
        waitFor(() -> find(m_Window.getContentPane(), javax.swing.JLabel.class, "status").getText().contains("The plate is not within the scannable area"));
        assertFalse(new File(_base(), "Check_1").exists());
        assertFalse(ScanManager.getSharedInstance().isScanInProcess());
    }

    @Test
    void previewShowsTheMiniScanAndContinuousRepeatsUntilStop() throws Exception
    {
        _loadPlate();
        _protocol();
        // The preview dialog is looked up only after the scan ends. Its mini scan grid's stack has
        // 8 images.
        onEdt(() -> BoxerToolBarData.getInstance().m_PreviewScanButton.doClick());
        _waitForScanEnd();
        JDialog preview = waitForDialog("Preview");
        MiniScanCompositeRenderer grid = find(preview.getContentPane(), MiniScanCompositeRenderer.class, null);
        assertEquals(8, grid.getDataReviewModel().getDRImageStack().getImagesElement().getImageSet().size(), "one field per well");

        AtomicInteger images = new AtomicInteger();
        // Counting acquired images while Continuous runs shows that it repeats. After Stop and the
        // scan end, a 200 ms pause with no new image shows it has stopped.
        ScanManager.getSharedInstance().addImageAcquirationEventListener(event -> images.incrementAndGet());
        onEdt(() -> BoxerToolBarData.getInstance().m_ContinuousAcquisitionButton.doClick());
        waitFor(() -> images.get() >= 5);
        onEdt(() -> BoxerToolBarData.getInstance().m_StopButton.doClick());
        _waitForScanEnd();
        int taken = images.get();
        Thread.sleep(200);
        assertEquals(taken, images.get(), "no image after Stop");
    }

    @Test
    void thumbnailsAreWrittenAtTheSizeTheThumbnailButtonChooses() throws Exception
    {
        _loadPlate();
        _protocol();
        AcquisitionThumbnailToggleButton button = find(m_Window.getContentPane(), AcquisitionThumbnailToggleButton.class, null);
        // The 64x64 menu choice makes thumbnails 64 pixels wide in the run's thumbs folder. They
        // are named like the images, with .png.
        onEdt(() -> find(button.getMenu(), JCheckBoxMenuItem.class, "64x64").doClick());
        _run("", "Unique Plate Identifier", false);
        _waitForScanEnd();
        BufferedImage thumbnail = ImageIO.read(new File(_base(), "Check_1/thumbs/A - 01(fld 01 wv FITC - FITC).png"));
        assertEquals(64, thumbnail.getWidth());

        // With Off, no thumbs folder is made for the second run, Check_2. The last click sets the
        // menu back to 128x128 after the checks.
        onEdt(() -> find(button.getMenu(), JCheckBoxMenuItem.class, "<HTML><B>Off").doClick());
        _run("", "Unique Plate Identifier", false);
        _waitForScanEnd();
        assertFalse(new File(_base(), "Check_2/thumbs").exists());
        onEdt(() -> find(button.getMenu(), JCheckBoxMenuItem.class, "128x128").doClick());
    }
}
