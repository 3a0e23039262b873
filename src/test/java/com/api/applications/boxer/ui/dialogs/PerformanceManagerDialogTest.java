/*
 * Opens the Performance Manager from the Tools menu, sets every control, presses OK and checks the
 * shared PerformanceManager, the perf-mark switch and the debug level. The debug level is checked
 * by writing messages and reading the log file. The dialog is then opened again to show that it
 * reads back the applied values. The menu is clicked from its own thread, and every widget is
 * changed on the event thread.
 */
package com.api.applications.boxer.ui.dialogs;

import static com.api.applications.boxer.TestStarts.clickMenu;
import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.waitFor;
import static com.api.applications.boxer.TestStarts.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.AcquisitionTestBase;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.applications.boxer.ui.components.userdefined.AcquisitionThumbnailComboBox;
import com.api.applications.boxer.ui.components.userdefined.DataReviewThumbnailComboBox;
import com.api.applications.boxer.ui.components.userdefined.DebugLevelComboBox;
import com.api.applications.boxer.ui.components.userdefined.PerformanceTuningCheckBox;
import com.api.applications.boxer.ui.components.userdefined.RefreshRateSpinner;
import com.api.applications.boxer.ui.components.userdefined.XDCEUpdateIntervalSpinner;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.framework.util.Debug;
import com.api.iwl.util.PerfUtil;

import java.awt.Dimension;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

/**
 * The Performance Manager from the Tools menu: OK applies its values, which it shows again.
 */
class PerformanceManagerDialogTest extends AcquisitionTestBase
{
    private JDialog _open() throws Exception
    {
        // The menu is clicked on a separate thread, so the test thread stays free to wait for the
        // dialog and drive it while the menu action runs.
        new Thread(() ->
        {
            try
            {
                clickMenu(m_Window, "Performance Manager...");
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }).start();
        return waitForDialog("Performance Manager");
    }

    @Test
    void okAppliesTheValuesAndTheyComeBack() throws Exception
    {
        JDialog dialog = _open();
        onEdt(() ->
        {
            find(dialog, RefreshRateSpinner.class, null).setValue(5);
            find(dialog, XDCEUpdateIntervalSpinner.class, null).setValue(30);
            find(dialog, DebugLevelComboBox.class, null).setDebugLevel(2);
            find(dialog, PerformanceTuningCheckBox.class, null).setSelected(true);
            find(dialog, AcquisitionThumbnailComboBox.class, null).setSelectedValue(PerformanceManager.THUMBNAILS_OFF);
            find(dialog, DataReviewThumbnailComboBox.class, null).setSelectedValue(PerformanceManager.THUMBNAILS_OFF);
            find(dialog, JButton.class, "OK").doClick();
        });
        // The manager is read only after the dialog has closed, so the values applied by OK are in
        // place.
        waitFor(() -> !dialog.isShowing());
        PerformanceManager manager = PerformanceManager.getSharedInstance();
        assertEquals(5, manager.getRefreshRate());
        assertEquals(30, manager.getXDCEWriteInterval());
        assertEquals(PerformanceManager.THUMBNAILS_OFF, manager.getAcquisitionThumbnailResolution());
        assertEquals(PerformanceManager.THUMBNAILS_OFF, manager.getDataReviewThumbnailResolution());
        assertTrue(PerfUtil.arePerfMarksOn());
        // Debug level 2 lets warnings through but not info messages. Perf marks are written to the
        // log once the tuning box is on.
        Debug.info(this, "hidden at level Warn");
        Debug.warn(this, "shown at level Warn");
        PerfUtil.getMark(this).mark("a mark");
        String log = Files.readString(Path.of(BoxerUtil.getSharedInstance().getFullLogFileName()));
        assertFalse(log.contains("hidden at level Warn"));
        assertTrue(log.contains("shown at level Warn") && log.contains("a mark"));

        // A second opening must show the applied values. Thumbnails that are off appear as a 0 × 0
        // size.
        JDialog again = _open();
        onEdt(() ->
        {
            assertEquals(5, find(again, RefreshRateSpinner.class, null).getValue());
            assertEquals(30, find(again, XDCEUpdateIntervalSpinner.class, null).getValue());
            assertEquals(2, find(again, DebugLevelComboBox.class, null).getDebugLevel());
            assertEquals(new Dimension(0, 0), find(again, DataReviewThumbnailComboBox.class, null).getSelectedValue());
            // Cancel closes the dialog without applying anything.
            find(again, JButton.class, "Cancel").doClick();
        });
    }
}
