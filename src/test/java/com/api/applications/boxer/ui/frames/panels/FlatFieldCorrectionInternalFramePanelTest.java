/*
 * Runs flat-field correction through the Calibration menu with the scanner named by m_StandIn. The
 * single test adds a FITC channel to the current protocol, loads the plate, acquires one
 * flat-field image per channel into the repository folder, checks the written TIFF against the
 * scan manager's latest image, deletes one image, and finally checks that the Acquire buttons are
 * disabled once the scanner is disconnected. _label reads the dialog's labels on the event thread,
 * because the list of images may be rebuilt while the test polls.
 */
package com.api.applications.boxer.ui.frames.panels;

import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.findAll;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.waitFor;
import static com.api.applications.boxer.TestStarts.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.AcquisitionTestBase;
import com.api.applications.boxer.TestStarts;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.ui.components.BoxerToolBarData;
import com.api.framework.geometry.Region5D;
import com.api.icsconnector.managers.ScanManager;
import com.api.image.formats.ScannerImage;

import java.awt.image.Raster;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/**
 * Flat-field correction from the Calibration menu of Boxer, with the stand-in.
 */
class FlatFieldCorrectionInternalFramePanelTest extends AcquisitionTestBase
{
    @Test
    void acquiresListsAndDeletesFlatFieldImagesAndNeedsTheScanner() throws Exception
    {
        onEdt(() ->
        {
            // The channel is added on the event thread together with the load click, so the load
            // already sees the protocol with both channels.
            Wavelength fitc = new Wavelength(ProtocolConfig.getCurrentProtocol());
            fitc.setName("FITC");
            fitc.setExFilterName("FITC");
            fitc.setEmFilterName("FITC");
            fitc.setExposure_sec(0.2);
            ProtocolConfig.getCurrentProtocol().getWavelengths().add(fitc);
            BoxerToolBarData.getInstance().m_EjectButton.doClick();
        });
        // the load ends with the laser autofocus, after which the button is enabled again
        waitFor(() -> "closed".equals(m_StandIn.getState().get("door")) && BoxerToolBarData.getInstance().m_EjectButton.isEnabled()
            && "Eject".equals(BoxerToolBarData.getInstance().m_EjectButton.getText()));
        TestStarts.clickMenu(m_Window, "Flat-Field Correction...");
        JDialog dialog = waitForDialog(FlatFieldCorrectionInternalFramePanel.FLAT_FIELD_CORRECTION_FRAME_TITLE);
        File folder = new File(PreferenceConfigInfo.getSharedInstance().getApplicationFlatFieldCorrectionRepositoryDir());
        int lens = ScanManager.getSharedInstance().getCurrentLens().getId();
        // File names follow FFC_, the lens id, then the excitation and emission filter names, so
        // each channel has its own file for the current lens.
        File dapi = new File(folder, "FFC_" + lens + "_DAPI_DAPI.tif");
        File fitc = new File(folder, "FFC_" + lens + "_FITC_FITC.tif");

        for (File file : List.of(dapi, fitc))
        {
            // The buttons are searched anew on every pass, because the list may have been rebuilt
            // after the previous acquisition; the first Acquire button belongs to the DAPI file
            // and the second to FITC.
            List<JButton> acquire = findAll(dialog.getContentPane(), JButton.class).stream().filter(b -> "Acquire".equals(b.getText())).toList();
            // The wait uses the first button's enabled state for both passes.
            waitFor(() -> acquire.get(0).isEnabled());
            onEdt(acquire.get(file == dapi ? 0 : 1)::doClick);
            // Both the file and its label must appear, the label starting with the file name.
            waitFor(() -> file.exists() && _label(dialog, file == dapi ? "file0" : "file1").startsWith(file.getName()));
        }
        // The last acquisition was FITC, so the scanner's excitation filter reads "FITC".
        assertEquals("FITC", m_StandIn.getState().get("ex"));
        Raster raster = ImageIO.read(fitc).getRaster();
        assertEquals(512, raster.getWidth());
        byte[] row = new byte[512 * 2];
        ScannerImage last = ScanManager.getSharedInstance().getScannerImage();
        // Row 40 of the latest image is read, the same row as the samples taken from the TIFF.
        last.getDataAtDomain(new Region5D(0, 0, 0, 40, 40), "test", 0, row);
        for (int x : new int[] { 0, 100, 300 })
        {
            // the stand-in's snapshots of one place are alike, so their average is each of them
            assertEquals(last.getByteArrayIOObject().readUShort(2 * x, row), raster.getSample(x, 40, 0));
        }

        TestStarts.clickLater(find(dialog.getContentPane(), JButton.class, "delete0"));
        onEdt(find(waitForDialog("Confirm Delete").getContentPane(), JButton.class, "Yes")::doClick);
        // After deletion the DAPI label shows "No flat-field image" while the FITC file is left
        // alone.
        waitFor(() -> !dapi.exists() && _label(dialog, "file0").equals("No flat-field image"));
        assertTrue(fitc.exists());

        ScanManager.getSharedInstance().disconnectScanner();
        // Close hides the dialog instead of disposing it, and the menu shows the same dialog
        // again, whose buttons are checked below.
        onEdt(find(dialog.getContentPane(), JButton.class, "Close")::doClick);
        assertFalse(dialog.isVisible());
        TestStarts.clickMenu(m_Window, "Flat-Field Correction...");
        for (JButton button : findAll(dialog.getContentPane(), JButton.class))
        {
            if ("Acquire".equals(button.getText()))
            {
                // With the scanner disconnected no Acquire button is enabled.
                assertFalse(button.isEnabled());
            }
        }
    }

    /**
     * @return the text of the dialog's label of the name, read on the event thread while the list
     *         may be rebuilt, or "" while it is missing.
     */
    private String _label(JDialog dialog, String name)
    {
        // A one-element array holds the result, since the lambda can't assign a local variable.
        String[] text = { "" };
        try
        {
            onEdt(() ->
            {
                JLabel label = find(dialog.getContentPane(), JLabel.class, name);
                text[0] = (label != null) ? label.getText() : "";
            });
        }
        catch (Exception e)
        {
            // Wrapping the checked exception lets _label declare none, so it fits into the waitFor
            // conditions.
            throw new IllegalStateException(e);
        }
        return text[0];
    }
}
