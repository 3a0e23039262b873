package com.api.applications.boxer.ui.components;

import static com.api.applications.boxer.TestStarts.chooseFile;
import static com.api.applications.boxer.TestStarts.clickLater;
import static com.api.applications.boxer.TestStarts.field;
import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.findAll;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.waitFor;
import static com.api.applications.boxer.TestStarts.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.Blink;
import com.api.applications.boxer.Boxer;
import com.api.applications.boxer.Lynx;
import com.api.applications.boxer.TestStarts;
import com.api.applications.boxer.ui.components.userdefined.DropDownButton;
import com.api.applications.boxer.ui.dialogs.LaserHourInfoDialog;
import com.api.applications.boxer.ui.dialogs.service.ContinuousAcquisitionDialog;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.ServiceConsoleDialog;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Platform;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.scanner.ScannerStandIn;
import stubs.ssh.SshStandIn;

/**
 * The service console opened from the main window's menu, with the scanner and SSH stand-ins.
 */
class ServiceConsoleTest
{
    /**
     * Holds the "host" tree served over SSH, the application's "data" folder and the destination
     * folders that the tests create.
     */
    @TempDir
    Path m_Dir;

    private ScannerStandIn m_Scanner;
    private SshStandIn m_Ssh;
    private BoxerAppWindow m_Window;
    /**
     * The console's toolbar, which _button and _tool search, so neither helper works until _start
     * has run.
     */
    private ServiceConsoleInternalFrameToolBar m_ToolBar;

    private void _start(Function<String[], BaseApplication> program) throws Exception
    {
        m_Scanner = new ScannerStandIn(0, 26500);
        m_Ssh = new SshStandIn(0, m_Dir.resolve("host"), m_Scanner.getPort());
        m_Window = TestStarts.start(program, m_Dir.resolve("data"), "scannerport=" + m_Scanner.getPort(), "sshport=" + m_Ssh.getPort());
        TestStarts.clickMenu(m_Window, "Service Console...");
        m_ToolBar = find(ServiceConsoleDialog.getSharedInstance(m_Window).getContentPane(), ServiceConsoleInternalFrameToolBar.class, null);
    }

    @AfterEach
    void stop() throws Exception
    {
        // One test points boxer.appdir at the temporary folder, so the property is set back to the
        // canonical ../app before the next test starts.
        System.setProperty("boxer.appdir", new File("../app").getCanonicalPath());
        TestStarts.stop();
        // Clears each dialog class's static s_Instance by reflection, so no dialog built against
        // this test's window is still referenced when the next test starts.
        for (Class<?> type : new Class<?>[] { ServiceConsoleDialog.class, LaserHourInfoDialog.class, ContinuousAcquisitionDialog.class })
        {
            Field instance = type.getDeclaredField("s_Instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        m_Ssh.close();
        m_Scanner.close();
    }

    private JButton _button(String name) throws Exception
    {
        // Finds the button by the toolbar's field name, such as m_SaveButton, not by its visible
        // text.
        return field(m_ToolBar, name, JButton.class);
    }

    private void _tool(String text) throws Exception
    {
        // Searches the menu of the toolbar's "Tools" drop-down for an item whose text matches
        // exactly.
        for (JMenuItem item : findAll(find(m_ToolBar, DropDownButton.class, "Tools").getMenu(), JMenuItem.class))
        {
            if (text.equals(item.getText()))
            {
                // The click is queued with clickLater, the helper used throughout for clicks that
                // open a dialog or file chooser, so the test thread is free to answer it.
                clickLater(item);
                return;
            }
        }
        // A misspelt or absent item fails the test with its text in the message, instead of timing
        // out later.
        throw new AssertionError("no tool " + text);
    }

    private void _load() throws Exception
    {
        // Loading goes through the toolbar's eject button. The wait ends only when ICScanner
        // reports the camera in the scannable area, which the dark-image and
        // continuous-acquisition tools need.
        onEdt(BoxerToolBarData.getInstance().m_EjectButton::doClick);
        waitFor(() -> ICScanner.getSharedInstance().isCameraInScannableArea());
    }

    private String _status()
    {
        // Reads the main window's label named "status", where most console actions report their
        // result.
        return find(m_Window.getContentPane(), JLabel.class, "status").getText();
    }

    private static String _text(JDialog dialog)
    {
        return find(dialog.getContentPane(), JTextArea.class, null).getText();
    }

    private static void _press(String dialog, String button) throws Exception
    {
        // Waits for the dialog with this title, then clicks its button with the given text on the
        // EDT.
        onEdt(find(waitForDialog(dialog).getContentPane(), JButton.class, button)::doClick);
    }

    @Test
    void snapshotLandsInTheChosenFolderOrTheDialogSaysTheHostIsUnreachable() throws Exception
    {
        _start(Boxer::new);
        clickLater(_button("m_SnapShotButton"));
        chooseFile("Select Scanner Snapshot Destination Folder", m_Dir.toFile());
        JDialog snapshot = waitForDialog("Scanner Snapshot");
        waitFor(() -> _text(snapshot).contains("The snapshot transfer is complete."));
        // Only names shaped scanner_snapshot_*.zip are counted, so the host, data and other
        // folders under m_Dir do not disturb the count of one.
        File[] zips = m_Dir.toFile().listFiles((dir, name) -> name.startsWith("scanner_snapshot_") && name.endsWith(".zip"));
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0]))
        {
            assertTrue(zip.getEntry("usr/local/ics/config/ics.cfg") != null);
        }
        onEdt(snapshot::dispose);

        m_Ssh.close();
        clickLater(_button("m_SnapShotButton"));
        chooseFile("Select Scanner Snapshot Destination Folder", m_Dir.toFile());
        JDialog failed = waitForDialog("Scanner Snapshot");
        waitFor(() -> _text(failed).contains("Unable to open a connection to scanner."));
    }

    @Test
    void configFileAndLogsTravelOverScp() throws Exception
    {
        _start(Boxer::new);
        // A separate folder, so an ics.cfg found there can only have come from the retrieve.
        File saved = m_Dir.resolve("saved").toFile();
        saved.mkdirs();
        clickLater(_button("m_SaveButton"));
        chooseFile("Retrieve Scanner Configuration File...", saved);
        waitFor(() -> new File(saved, "ics.cfg").exists());

        onEdt(_button("m_ConfigEditButton")::doClick);
        JDialog editor = waitForDialog("Instrument Configuration");
        java.util.List<JTextArea> areas = findAll(editor.getContentPane(), JTextArea.class);
        // The editor's two text areas fill in the background, so the test polls until each holds
        // its expected line. Only the first area is edited, and its text is what Save writes to
        // the host copy.
        waitFor(() -> areas.get(1).getText().contains("scanner.name=NAME") && areas.get(0).getText().contains("scanner.name=stand-in"));
        onEdt(() -> areas.get(0).append("edited=yes\n"));
        onEdt(find(editor.getContentPane(), JButton.class, "Save")::doClick);
        Path remote = m_Dir.resolve("host/usr/local/ics/config/ics.cfg");
        // _read gives "" while the file cannot be read, so the poll keeps waiting until the saved
        // text arrives.
        waitFor(() -> _read(remote).endsWith("edited=yes\n"));

        File logs = m_Dir.resolve("logs").toFile();
        logs.mkdirs();
        clickLater(_button("m_UploadArchivedLogFilesButton"));
        chooseFile("Select Log File Destination Folder", logs);
        // Both the current log and its rotated ics.log.1 must arrive in the chosen folder.
        waitFor(() -> new File(logs, "ics.log").exists() && new File(logs, "ics.log.1").exists());
    }

    private static String _read(Path file)
    {
        try
        {
            return Files.readString(file);
        }
        catch (java.io.IOException e)
        {
            // An unreadable or missing file reads as empty text, which never matches what the
            // callers poll for.
            return "";
        }
    }

    @Test
    void reinitializeRestartsTheControllerAndReconnects() throws Exception
    {
        _start(Boxer::new);
        clickLater(_button("m_ReInitializeButton"));
        waitFor(() -> m_Scanner.getLaserHomingsAndRestarts()[1] == 1);
        assertTrue(m_Ssh.getCommands().contains("icrestart"));
        // Polls for up to 60 × 500 ms = 30 s for the scan manager to come back online after the
        // restart.
        for (int i = 0; i < 60 && !ScanManager.getSharedInstance().isOnLine(); i++)
        {
            Thread.sleep(500);
        }
        assertTrue(ScanManager.getSharedInstance().isOnLine());
        assertEquals("Scanner online: localhost", _status());

        m_Ssh.close();
        clickLater(_button("m_ReInitializeButton"));
        // Closing SSH means icrestart cannot be sent. The error dialog must be dismissed before
        // the connection state is checked.
        _press("Communication Error", "OK");
        // the controller was not restarted, so the connection closed for the restart is opened again
        assertTrue(ScanManager.getSharedInstance().isOnLine());
        assertEquals("Scanner online: localhost", _status());
    }

    @Test
    void refreshAndTheWindowsProgramsGetTheirArguments() throws Exception
    {
        _start(Boxer::new);
        onEdt(_button("m_Refresh")::doClick);
        // Refresh runs inside the EDT task, so the lamp hours are already in the status label
        // without polling.
        assertEquals("Lamp hours: 1250 of 2000", _status());
        // The programs that the buttons launch record their command lines in this log. It is
        // deleted before and after, so only this test's launches can match.
        Path log = new File(Platform.getApplicationDir(), "../stubs/programs/program-standins.log").toPath();
        Files.deleteIfExists(log);
        onEdt(_button("m_InvokeWinScpButton")::doClick);
        // (?s) lets .* span the log's lines; \S* accepts any non-blank text between "root:" and
        // "@localhost".
        waitFor(() -> _read(log).matches("(?s).*WinSCP.exe root:\\S*@localhost.*"));
        onEdt(_button("m_InvokePuttyButton")::doClick);
        waitFor(() -> _read(log).contains("putty.exe root@localhost\n"));
        Files.delete(log);
    }

    @Test
    void laserHoursSupportToolsAndDarkImageOnAConfocalInstrument() throws Exception
    {
        // Runs the Blink program, whose laser-hours table must list UV, Blue, Green and Red in
        // that order with their hours.
        _start(Blink::new);
        _tool("Home Lasers...");
        JDialog hours = waitForDialog("Laser Hours");
        String table = find(hours.getContentPane(), JEditorPane.class, null).getText();
        assertTrue(table.matches("(?s).*UV.*1520.*Blue.*1288.*Green.*960.*Red.*407.*"), table);
        clickLater(find(hours.getContentPane(), JButton.class, "Home"));
        _press("Home All Lasers?", "OK");
        _press("Lasers Homed", "OK");
        assertEquals(1, m_Scanner.getLaserHomingsAndRestarts()[0]);

        _tool("Support Tools...");
        chooseFile("Open", new File(Platform.getApplicationDir(), "support_tools/instrument_report.py"));
        waitFor(() -> _status().equals("instrument_report.py finished"));
        // With boxer.appdir pointed at the temporary folder, the same tool reports that exec.bat
        // is missing; stop restores the property afterwards.
        System.setProperty("boxer.appdir", m_Dir.toString());
        _tool("Support Tools...");
        chooseFile("Open", new File(Platform.getApplicationDir(), "support_tools/instrument_report.py"));
        waitFor(() -> _status().equals("Error: exec.bat not found"));

        // Before a plate is loaded, the tool refuses with a dialog, which must be dismissed before
        // loading.
        _tool("Acquire Dark Image...");
        _press("Cannot acquire dark image", "OK");
        _load();
        _tool("Acquire Dark Image...");
        waitFor(() -> ScanManager.getSharedInstance().getScannerImage() != null);
        // The acquired dark image is checked only through its channel 0 maximum.
        assertTrue(ScanManager.getSharedInstance().getScannerImage().getFileChannelMaxValue(0) < 210);
    }

    @Test
    void integrationTasksRunTheJythonHelper() throws Exception
    {
        // Runs the Lynx program, whose integration tasks report readiness for localhost in the
        // status label.
        _start(Lynx::new);
        _tool("Integration tasks...");
        waitFor(() -> _status().equals("Integration tasks: localhost ready"));
    }

    @Test
    void continuousAcquisitionAndInstrumentSettings() throws Exception
    {
        _start(Boxer::new);
        _load();
        _tool("Continuous Acquisition...");
        JDialog continuous = waitForDialog("Continuous Acquisition");
        onEdt(find(continuous.getContentPane(), JButton.class, "Start")::doClick);
        JLabel count = find(continuous.getContentPane(), JLabel.class, "count");
        // \d{3,} waits for at least 100 images. The width check also requires the label to be laid
        // out at least as wide as its text needs.
        waitFor(() -> count.getText().matches("Images acquired: \\d{3,}") && count.getWidth() >= count.getPreferredSize().width);
        onEdt(find(continuous.getContentPane(), JButton.class, "Stop")::doClick);
        // Start becomes enabled again only once the acquisition has stopped.
        waitFor(() -> find(continuous.getContentPane(), JButton.class, "Start").isEnabled());

        _tool("Instrument Settings...");
        assertTrue(_text(waitForDialog("Instrument Settings")).contains("Excitation filters: DAPI, FITC, Cy3, Cy5"));
    }
}
