/*
 * Shows one grid row per channel of the current protocol for the current lens: the channel's
 * filters, the state of its flat-field TIFF, an Acquire button and a Delete button. refresh
 * rebuilds the whole grid and has to be called again whenever the lens, the protocol or the files
 * change; delete and acquisition call it themselves when they finish. The acquire buttons are kept
 * in a list so setScannerBusy and setScannerAvailable can switch them together. Acquisition takes
 * snapshots on a SwingWorker, averages them pixel by pixel and writes the result to the file named
 * after the lens id and the channel's filters.
 */
package com.api.applications.boxer.ui.frames.panels;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.utils.ImageProcessingUtil;
import com.api.framework.geometry.Region5D;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.image.formats.ScannerImage;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

/**
 * The flat-field correction images of the current objective lens: one row per channel of the
 * current protocol, with its image in the FFC folder of the preferences, a button that acquires a
 * new one from the instrument (the average of several snapshots of a uniform field, written as a
 * 16-bit TIFF) and a button that deletes it. Close fires "FlatFieldCorrectionInternalFramePanel.close".
 */
@SuppressWarnings("serial")
public class FlatFieldCorrectionInternalFramePanel extends JPanel
{
    public static final String FLAT_FIELD_CORRECTION_FRAME_TITLE = "Flat-Field Correction";

    /** Snapshots averaged into one flat-field image. */
    private static final int FRAMES_TO_AVERAGE = 4;

    private BoxerAppWindow m_MainFrame;
    private JLabel m_LensLabel = new JLabel(" ");
    private JPanel m_ChannelPanel = new JPanel(new GridBagLayout());
    /**
     * Holds only the current rows' acquire buttons; refresh clears the list along with the rows,
     * so switching never touches discarded buttons.
     */
    private List<JButton> m_AcquireButtons = new ArrayList<>();
    /**
     * Set by setScannerBusy and cleared by setScannerAvailable; read when a row's acquire button
     * is built.
     */
    private boolean m_ScannerBusy = false;

    public FlatFieldCorrectionInternalFramePanel(BoxerAppWindow mainFrame)
    {
        super(new BorderLayout());
        m_MainFrame = mainFrame;
        setBorder(GuiUtil.etchedBorder);
        m_LensLabel.setName("lens");
        m_LensLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JButton closeButton = new JButton("Close");
        // The old and new values differ, so every click fires the change to listeners of this
        // property name.
        closeButton.addActionListener(e -> firePropertyChange("FlatFieldCorrectionInternalFramePanel.close", false, true));
        JPanel closePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        closePanel.add(closeButton);
        add(m_LensLabel, BorderLayout.NORTH);
        JPanel rows = new JPanel(new BorderLayout());
        rows.add(m_ChannelPanel, BorderLayout.NORTH);
        add(new JScrollPane(rows), BorderLayout.CENTER);
        add(closePanel, BorderLayout.SOUTH);
        setPreferredSize(new Dimension(640, 320));
    }

    /**
     * Lists the flat-field images of the current lens for the current protocol's channels; the
     * acquire buttons follow whether the scanner is online.
     */
    public void refresh()
    {
        // The grid and the button list are cleared together, keeping the list in step with the
        // rows shown.
        m_ChannelPanel.removeAll();
        m_AcquireButtons.clear();
        ICLen lens = ScanManager.getSharedInstance().getCurrentLens();
        m_LensLabel.setText(lens != null ? "Objective lens: " + lens.getName() + " (" + lens.getId() + ")" : "Objective lens: unknown");
        // Assumes a current protocol exists. Its wavelengths give the rows in order, so a row's
        // index is its channel's index.
        List<Wavelength> channels = ProtocolConfig.getCurrentProtocol().getWavelengths();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
        for (int i = 0; i < channels.size(); i++)
        {
            final int index = i;
            Wavelength channel = channels.get(i);
            // Without a known lens there is no file, so the row shows no image and both of its
            // buttons start disabled.
            final File file = lens != null ? _file(lens, channel) : null;
            String text = file == null || !file.exists() ? "No flat-field image"
                : file.getName() + "  " + formatter.format(new Date(file.lastModified()));
            JLabel fileLabel = new JLabel(text);
            fileLabel.setName("file" + i);
            JButton acquireButton = new JButton("Acquire");
            acquireButton.setToolTipText("Average " + FRAMES_TO_AVERAGE + " snapshots of a uniform field into a new flat-field image");
            acquireButton.setEnabled(lens != null && !m_ScannerBusy);
            // The index and file are captured for each row, so each button acts on its own
            // channel.
            acquireButton.addActionListener(e -> _acquire(index, file));
            m_AcquireButtons.add(acquireButton);
            JButton deleteButton = new JButton(SimpleImageIcon.loadImageIcon("/images/delete20.png"));
            deleteButton.setName("delete" + i);
            deleteButton.setToolTipText("Delete the flat-field image");
            // Delete is enabled only for an existing file, which is why _delete never sees a null
            // file.
            deleteButton.setEnabled(file != null && file.exists());
            deleteButton.addActionListener(e -> _delete(file));
            Insets insets = new Insets(2, 5, 2, 5);
            m_ChannelPanel.add(new JLabel(channel.getLabel(true) + " (" + channel.getExFilterName() + "/" + channel.getEmFilterName() + ")"),
                new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
            m_ChannelPanel.add(fileLabel,
                new GridBagConstraints(1, i, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
            m_ChannelPanel.add(acquireButton,
                new GridBagConstraints(2, i, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));
            m_ChannelPanel.add(deleteButton,
                new GridBagConstraints(3, i, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));
        }
        // The online check has the last word on every acquire button and overrides the per-row
        // setting above. Online enables them when a lens is known and clears the busy flag;
        // offline disables them and sets it.
        if (ScanManager.getSharedInstance().isOnLine())
        {
            setScannerAvailable();
        }
        else
        {
            setScannerBusy();
        }
        // Components were added to a panel that may already be shown, so it is laid out and
        // painted again.
        m_ChannelPanel.revalidate();
        m_ChannelPanel.repaint();
    }

    /**
     * Enables the acquire buttons of a known lens.
     */
    public void setScannerAvailable()
    {
        m_ScannerBusy = false;
        boolean lensKnown = ScanManager.getSharedInstance().getCurrentLens() != null;
        for (JButton button : m_AcquireButtons)
        {
            button.setEnabled(lensKnown);
        }
    }

    /**
     * Disables the acquire buttons.
     */
    public void setScannerBusy()
    {
        m_ScannerBusy = true;
        for (JButton button : m_AcquireButtons)
        {
            button.setEnabled(false);
        }
    }

    /**
     * @return the flat-field image of the lens and the channel's filters in the FFC folder.
     */
    private static File _file(ICLen lens, Wavelength channel)
    {
        // For lens id 10 with filters DAPI and Blue the name is FFC_10_DAPI_Blue.tif. A lens and
        // filter pair always maps to the same file, so a new acquisition writes to the file that
        // was there before.
        String name = "FFC_" + lens.getId() + "_" + channel.getExFilterName() + "_" + channel.getEmFilterName() + ".tif";
        return new File(PreferenceConfigInfo.getSharedInstance().getApplicationFlatFieldCorrectionRepositoryDir(), name);
    }

    private void _delete(File file)
    {
        if (JOptionPane.showConfirmDialog(this, "Delete the flat-field image " + file.getName() + "?", "Confirm Delete",
            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        {
            // A failed delete is reported, and the grid is refreshed either way so the row shows
            // the file's actual state.
            if (!file.delete())
            {
                m_MainFrame.displayErrorMessage(FLAT_FIELD_CORRECTION_FRAME_TITLE, "Unable to delete " + file);
            }
            refresh();
        }
    }

    /**
     * Averages snapshots of the channel into its flat-field image, off the event thread.
     */
    private void _acquire(final int channelIndex, final File file)
    {
        // The channel setup and binning are read on the event thread before the worker starts, so
        // the worker uses the values from the moment of the click.
        final ChannelSetupInfo info = BoxerAppWindow.getProtocolEditorWizardUI().getChannelSetupInfo(channelIndex);
        final int binning = ProtocolConfig.getCurrentProtocol().getCamera().getBinningValue();
        // The acquire buttons stay disabled until done calls refresh.
        setScannerBusy();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new SwingWorker<Void, Void>()
        {
            @Override
            protected Void doInBackground() throws Exception
            {
                ScanManager scanManager = ScanManager.getSharedInstance();
                ICCamera camera = ICScanner.getSharedInstance().getCamera();
                long[] sums = null;
                int width = 0;
                int height = 0;
                ScannerImage image = null;
                for (int frame = 0; frame < FRAMES_TO_AVERAGE; frame++)
                {
                    // Each snapshot uses the camera's current region of interest and the
                    // protocol's binning on both axes.
                    scanManager.justPsSnapShot(info, camera.getRoiValue(), binning, binning);
                    image = scanManager.getScannerImage();
                    width = image.getImageWidth();
                    height = image.getImageHeight();
                    // Two bytes per pixel: the snapshot is read as 16-bit samples.
                    byte[] plane = new byte[width * height * 2];
                    if (!image.getDataAtDomain(new Region5D(0, 0, 0, 0, height - 1), this, 0, plane))
                    {
                        throw new IOException("Unable to read the snapshot's pixels");
                    }
                    // The sum buffer is sized from the first frame, and later frames are added
                    // into it pixel by pixel.
                    if (sums == null)
                    {
                        sums = new long[width * height];
                    }
                    for (int p = 0; p < sums.length; p++)
                    {
                        // The sums are long, so four 16-bit values, at most 4 x 65535, fit easily.
                        sums[p] += image.getByteArrayIOObject().readUShort(2 * p, plane);
                    }
                }
                byte[] average = new byte[sums.length * 2];
                for (int p = 0; p < sums.length; p++)
                {
                    // Math.round rounds halves up: a sum of 4002 averages 1000.5 and becomes 1001,
                    // while 4001 becomes 1000. The mean of 16-bit values stays within 0 to 65535,
                    // so two bytes hold it, low byte first.
                    long value = Math.round((double) sums[p] / FRAMES_TO_AVERAGE);
                    average[2 * p] = (byte) value;
                    average[2 * p + 1] = (byte) (value >> 8);
                }
                // Creates the FFC folder and any missing parents before the image is written.
                file.getParentFile().mkdirs();
                // The pixel size is the camera's sensor pixel times the binning; for example, 6.5
                // µm with binning 2 gives 13 µm.
                ImageProcessingUtil.saveTiffImage(file.getAbsolutePath(),
                    new ScannerImage(new String[] { "Width:" + width, "Height:" + height }, average),
                    scanManager.getCurrentLens().getMagnification(), camera.getCCDPixelSizeX_um() * binning,
                    camera.getCCDPixelSizeY_um() * binning);
                return null;
            }

            @Override
            protected void done()
            {
                // done runs on the event thread; a null cursor returns to the parent's cursor.
                setCursor(null);
                // get rethrows a failure of doInBackground wrapped in an ExecutionException, whose
                // cause is unwrapped for the log and the message.
                try
                {
                    get();
                    m_MainFrame.displayStatus("Flat-field image written: " + file);
                }
                catch (Exception e)
                {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    Debug.warn(FlatFieldCorrectionInternalFramePanel.this, "Flat-field acquisition failed", cause);
                    m_MainFrame.displayErrorMessage(FLAT_FIELD_CORRECTION_FRAME_TITLE, "Unable to acquire the flat-field image: "
                        + cause.getMessage());
                }
                // Refreshing on success and failure alike rebuilds the rows, shows the new file's
                // time and restores the acquire buttons from the online state.
                refresh();
            }
        }.execute();
    }
}
