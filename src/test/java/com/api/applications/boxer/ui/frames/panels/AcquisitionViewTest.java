/*
 * Tests the acquisition view's image viewer against the scanner named by m_StandIn. _loadAndSnap
 * loads the plate with the eject button and takes one snapshot, and the viewer's cached
 * ScannerImage is then compared with the scan manager's latest image, with the display scaling
 * model, and with the files written by Save As. _picture and _pixels turn what the canvas shows
 * into an array of RGB values, so a redraw can be detected as a change in that array.
 */
package com.api.applications.boxer.ui.frames.panels;

import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.waitFor;
import static com.api.applications.boxer.TestStarts.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.AcquisitionTestBase;
import com.api.applications.boxer.TestStarts;
import com.api.applications.boxer.ui.components.BoxerToolBarData;
import com.api.applications.boxer.ui.components.userdefined.ExposureSpinner;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.imageviewers.SingleChannelViewerImagePanel;
import com.api.applications.boxer.utils.TiffFileChooserFilter;
import com.api.framework.geometry.Region5D;
import com.api.icsconnector.ICSController;
import com.api.image.formats.ScannerImage;
import com.api.tools.displayscaling.DisplayScalingModel;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.Test;

/**
 * The acquisition view's image viewer with its snapshot, auto contrast and Save As buttons.
 */
class AcquisitionViewTest extends AcquisitionTestBase
{
    private void _click(String text) throws Exception
    {
        // Finds the button by its text in the main window, so the text must be unique there.
        JButton button = find(m_Window.getContentPane(), JButton.class, text);
        // doClick on the event thread returns only after the button's action has run.
        onEdt(button::doClick);
    }

    private SingleChannelViewerImagePanel _viewer()
    {
        // The viewer belongs to the protocol's channel renderer; the tests read its cached image
        // and display scaling from here.
        return BoxerAppWindow.getProtocolByChannelRenderer().getViewerPanel();
    }

    private BufferedImage _picture()
    {
        BufferedImage shown = _viewer().getImageCanvas().getPixelRenderer().getBufferedImageFrame().getBufferedImage();
        BufferedImage copy = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Drawing into a fresh TYPE_INT_RGB image takes a copy, so a later redraw of the canvas
        // can't change a picture taken earlier.
        copy.getGraphics().drawImage(shown, 0, 0, null);
        return copy;
    }

    private void _loadAndSnap() throws Exception
    {
        onEdt(() -> BoxerToolBarData.getInstance().m_EjectButton.doClick());
        // The button being enabled again, besides the closed door, marks the end of the whole
        // load, after which a snapshot can be taken.
        waitFor(() -> "closed".equals(m_StandIn.getState().get("door")) && BoxerToolBarData.getInstance().m_EjectButton.isEnabled());
        _click("Snapshot");
        waitFor(() -> _viewer().getCachedScannerImage() != null);
    }

    @Test
    void snapshotShowsTheInstrumentsImageOrTheCodesErrorOutsideThePlate() throws Exception
    {
        // Without a loaded plate the snapshot fails, shows the error in the status label and
        // caches no image.
        _click("Snapshot");
        waitFor(() -> find(m_Window.getContentPane(), JLabel.class, "status").getText()
            .equals("Cannot take an image: The plate is not within the scannable area"));
        assertNull(_viewer().getCachedScannerImage());

        _loadAndSnap();
        ScannerImage shown = _viewer().getCachedScannerImage();
        assertEquals(512, shown.getImageWidth());
        assertEquals(512, shown.getImageHeight());
        // 512 pixels of two bytes each, one 16-bit row of the 512-pixel-wide image.
        byte[] row = new byte[512 * 2];
        shown.getDataAtDomain(new Region5D(0, 0, 0, 100, 100), "test", 0, row);
        byte[] expected = new byte[512 * 2];
        com.api.icsconnector.managers.ScanManager.getSharedInstance().getScannerImage().getDataAtDomain(new Region5D(0, 0, 0, 100, 100), "test", 0,
            expected);
        // Both rows are read with the same arguments, so equal bytes mean the viewer shows the
        // scan manager's latest image unchanged.
        assertEquals(Arrays.toString(expected), Arrays.toString(row));

        // The door is closed, but the stage's corner is off every well of the plate.
        assertTrue(ICSController.getSharedInstance().moveToXY(0, 0));
        // The status is cleared first, so the wait below can't pass on the message already shown
        // by the first snapshot.
        onEdt(() -> m_Window.displayStatus(" "));
        _click("Snapshot");
        waitFor(() -> find(m_Window.getContentPane(), JLabel.class, "status").getText()
            .equals("Cannot take an image: The plate is not within the scannable area"));
    }

    @Test
    void snapshotTakesTheExposureOfTheSpinner() throws Exception
    {
        _loadAndSnap();
        ScannerImage first = _viewer().getCachedScannerImage();
        ExposureSpinner exposure = find(BoxerAppWindow.getPlateViewerUI(), ExposureSpinner.class, null);
        onEdt(() -> exposure.setValue(0.5));
        _click("Snapshot");
        // The new snapshot is detected by identity, as a different ScannerImage object.
        waitFor(() -> _viewer().getCachedScannerImage() != first);
        // The scanner reports the exposure that was sent to it as the string "0.5".
        assertEquals("0.5", m_StandIn.getState().get("exposure"));
    }

    @Test
    void autoContrastTakesTheRangeFromTheImageAndRedraws() throws Exception
    {
        _loadAndSnap();
        DisplayScalingModel scaling = _viewer().getDisplayScalingModel();
        // Starting from the full 0 to 65535 range makes sure auto contrast changes the range and
        // hence the picture.
        onEdt(() -> scaling.setDisplayMinMax(0, 0, 65535));
        BufferedImage before = _picture();
        _click("Auto Contrast");
        ScannerImage image = _viewer().getCachedScannerImage();
        // The range is set asynchronously, so the test waits for the maximum to equal the image's
        // channel maximum before checking the minimum.
        waitFor(() -> scaling.getDisplayMax(0) == image.getFileChannelMaxValue(0));
        assertEquals(image.getFileChannelMinValue(0), scaling.getDisplayMin(0));
        // Unequal pixel arrays show that the canvas was redrawn with the new range.
        assertFalse(Arrays.equals(_pixels(before), _pixels(_picture())), "the picture is drawn with the new range");
    }

    @Test
    void changingMinMaxOrGammaRedrawsTheCanvas() throws Exception
    {
        _loadAndSnap();
        DisplayScalingModel scaling = _viewer().getDisplayScalingModel();
        BufferedImage before = _picture();
        onEdt(() -> scaling.setDisplayMinMaxGamma(0, 200, 2000, 0.5f));
        // The picture is taken right after onEdt returns, so the canvas must already be redrawn by
        // then.
        BufferedImage after = _picture();
        assertFalse(Arrays.equals(_pixels(before), _pixels(after)));
        // Changing only the gamma, from 0.5 to 2.0, must redraw the canvas as well.
        onEdt(() -> scaling.setDisplayGamma(0, 2.0f));
        assertFalse(Arrays.equals(_pixels(after), _pixels(_picture())));
    }

    @Test
    void saveAsWritesAJpegOfThePictureAndASixteenBitTiffOfTheImage() throws Exception
    {
        _loadAndSnap();
        File jpeg = m_Dir.resolve("shot.jpg").toFile();
        File tiff = m_Dir.resolve("shot.tif").toFile();
        _saveAs(jpeg, false);
        // The filter chosen in the dialog decides the format: JPEG for the picture as shown, TIFF
        // for the 16-bit image data.
        _saveAs(tiff, true);

        BufferedImage jpegBack = ImageIO.read(jpeg);
        assertEquals(512, jpegBack.getWidth());
        assertEquals(512, jpegBack.getHeight());

        try (ImageInputStream in = ImageIO.createImageInputStream(tiff))
        {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            Raster raster = reader.read(0).getRaster();
            assertEquals(512, raster.getWidth());
            ScannerImage image = _viewer().getCachedScannerImage();
            byte[] row = new byte[512 * 2];
            image.getDataAtDomain(new Region5D(0, 0, 0, 7, 7), "test", 0, row);
            // The TIFF sample at x = 300 equals the unsigned 16-bit value at byte offset 600 of
            // the image's row, so the file holds the raw data and not the scaled picture.
            assertEquals(image.getByteArrayIOObject().readUShort(2 * 300, row), raster.getSample(300, 7, 0));
            // 6.5 um sensor pixels through the protocol's 2x lens: 3.25 um, written as 3077 pixels per cm.
            long[] resolution = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0)).getTIFFField(282).getAsRational(0);
            // The long division truncates, so the rational must lie at or above 3077 and below
            // 3078.
            assertEquals(3077, resolution[0] / resolution[1]);
        }
    }

    private void _saveAs(File file, boolean tiff) throws Exception
    {
        TestStarts.clickLater(find(m_Window.getContentPane(), JButton.class, "Save As..."));
        JFileChooser chooser = find(waitForDialog("Save Image As").getContentPane(), JFileChooser.class, null);
        onEdt(() ->
        {
            for (FileFilter filter : chooser.getChoosableFileFilters())
            {
                // Selects a filter whose type matches the requested format; if several match, the
                // last one wins.
                if ((filter instanceof TiffFileChooserFilter) == tiff)
                {
                    chooser.setFileFilter(filter);
                }
            }
            chooser.setSelectedFile(file);
            // approveSelection acts as the dialog's Save button, and the file is written
            // afterwards, hence the wait for it to exist.
            chooser.approveSelection();
        });
        waitFor(file::exists);
    }

    private int[] _pixels(BufferedImage picture)
    {
        // getRGB returns the pixels row by row as ARGB ints, with a scan size of one image width.
        return picture.getRGB(0, 0, picture.getWidth(), picture.getHeight(), null, 0, picture.getWidth());
    }
}
