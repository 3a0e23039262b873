/*
 * Acts as a robot on the automation port over a loopback socket, framing commands with the
 * manager's own message and readMessage. The robot test follows the State reported by GetStatus
 * through protocol load, plate insert and scan. It also checks the uniquely numbered output
 * folder, the image count and display events, and a second connection replacing the first. The
 * suite test runs the Tests dialog, polls its results pane for the scan report and checks which
 * folders remain. Both tests wait at the end for the server to go inactive.
 */
package com.api.applications.boxer.robotics;

import static com.api.applications.boxer.TestStarts.clickMenu;
import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.waitFor;
import static com.api.applications.boxer.TestStarts.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.AcquisitionTestBase;
import com.api.applications.boxer.config.BoxerConfigConstants;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.framework.util.Debug;
import com.api.icsconnector.managers.ScanManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

/**
 * A robot on the automation port loads a protocol, sets the destination, inserts the plate and
 * scans; the performance suite does the same and times the scan from the log.
 */
class RoboticsServerSocketManagerTest extends AcquisitionTestBase
{
    private static void _send(OutputStream out, String body) throws Exception
    {
        // Flushing sends each command at once, since most commands are followed by a blocking wait
        // for a reply.
        out.write(RoboticsServerSocketManager.message(body).getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String _reply(InputStream in, String name) throws Exception
    {
        // Skips messages without the named element; if readMessage answers null first, the stream
        // has ended and the helper fails with an AssertionError.
        for (String message = RoboticsServerSocketManager.readMessage(in); message != null; message = RoboticsServerSocketManager.readMessage(in))
        {
            if (RoboticsServerSocketManager.element(message, name) != null)
            {
                return RoboticsServerSocketManager.element(message, name);
            }
        }
        throw new AssertionError("no " + name);
    }

    private static String _text(JEditorPane pane)
    {
        // Collapsing every run of whitespace to one space lets the patterns match text that the
        // pane splits across lines.
        return pane.getText().replaceAll("\\s+", " ");
    }

    @Test
    void aRobotScansIntoAUniqueFolder() throws Exception
    {
        File base = m_Dir.resolve("stacks").toFile();
        // The _1 folder already exists, so UNIQUE naming must pick the _2 folder checked after the
        // scan.
        new File(base, "Perf_2Well_25Field_1WL_Overlap_1").mkdirs();
        // The server must not report active before any robot has connected.
        assertFalse(RoboticsServerSocketManager.isActive());
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), BoxerConfigConstants.AUTOMATION_SERVER_SOCKET_PORT))
        {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            // An empty Protocol names no file; its error shows up as the Message element of the
            // next status reply.
            _send(out, "<m:Protocol></m:Protocol>");
            _send(out, "<m:GetStatus/>");
            assertEquals("Cannot load the protocol", _reply(in, "Message"), "a message naming no file");
            _send(out, "<m:Protocol><m:XAQP>Perf_2Well_25Field_1WL_Overlap.xaqp</m:XAQP></m:Protocol>");
            _send(out, "<m:ImageStack><m:BaseFolder>" + base + "</m:BaseFolder><m:FolderNaming>UNIQUE</m:FolderNaming></m:ImageStack>");
            _send(out, "<m:GetStatus/>");
            // After the protocol and destination are set the state is 1, the same value expected
            // again once the scan has finished.
            assertEquals("1", _reply(in, "State"));
            assertTrue(RoboticsServerSocketManager.isActive());
            _send(out, "<m:PlateInserted/>");
            _send(out, "<m:GetStatus/>");
            assertEquals("3", _reply(in, "State"));
            assertEquals("closed", m_StandIn.getState().get("door"));
            // the acquisition display is told of every 5th image of the scan
            PerformanceManager.getSharedInstance().setRefreshRate(5);
            // With 50 images and a refresh rate of 5, the listener should count 50 / 5 = 10
            // events, as asserted below.
            AtomicInteger shown = new AtomicInteger();
            // Registered before StartScan so no event of the scan is missed.
            ScanManager.getSharedInstance().addImageAcquirationEventListener(event -> shown.incrementAndGet());
            _send(out, "<m:StartScan/>");
            String stack = _reply(in, "ImageStack");
            assertEquals(new File(base, "Perf_2Well_25Field_1WL_Overlap_2/Perf_2Well_25Field_1WL_Overlap.xdce"), new File(stack));
            assertEquals(50, ImageStackConfig.readFile(new File(stack)).getImagesElement().getImageSet().size());
            assertEquals(10, shown.get());
            _send(out, "<m:GetStatus/>");
            assertEquals("1", _reply(in, "State"));
            try (Socket next = new Socket(InetAddress.getLoopbackAddress(), BoxerConfigConstants.AUTOMATION_SERVER_SOCKET_PORT))
            {
                // a new robot replaces the first, which is still connected, and is served
                next.setSoTimeout(10000);
                _send(next.getOutputStream(), "<m:GetStatus/>");
                assertEquals("1", _reply(next.getInputStream(), "State"));
            }
        }
        // Both sockets are closed here; waitFor polls until the server reports inactive.
        waitFor(() -> !RoboticsServerSocketManager.isActive());
    }

    @Test
    void thePerformanceSuiteReportsTheScanFromTheLog() throws Exception
    {
        // The destination is set first so the suite's scan folders land under the temporary stacks
        // folder.
        PreferenceConfigInfo preferences = BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo();
        preferences.setUserImageStackDestinationDir(m_Dir.resolve("stacks").toString());
        // Earlier_1 is an unrelated folder that the suite must leave in place, as checked at the
        // end.
        File earlier = Files.createDirectories(m_Dir.resolve("stacks/Earlier_1")).toFile();
        // Deleting three suite protocols leaves one to run; the first missing one is reported as
        // 1/4 File not found.
        for (String other : new String[] {"Perf_96Well_1Field_1WL", "Perf_2Well_1WL_100TS_AFAP", "Perf_2Well_3WL_20TS_AFAP_3D"})
        {
            assertTrue(new File(preferences.getApplicationAcquisitionProtocolDir(), other + ".xaqp").delete());
        }
        // A scan-time line already in the log, so the report must come from the new scan.
        Debug.info(this, "Scan Time ########### dt=411");   // an earlier scan, in the log
        clickMenu(m_Window, "Tests...");
        JDialog dialog = waitForDialog("Tests");
        JEditorPane results = find(dialog, JEditorPane.class, "results");
        onEdt(() ->
        {
            find(dialog, JTextArea.class, "args").setText("mode=suite\nrepeat=1");
            find(dialog, JButton.class, "Run").doClick();
        });
        Pattern report = Pattern.compile("Scan Time = (\\d+)ms; frames = (\\d+), fps = ([\\d.]+)");
        // Polls every 100 ms, up to 600 times, which is about a minute.
        for (int i = 0; i < 600 && !report.matcher(_text(results)).find(); i++)
        {
            Thread.sleep(100);
        }
        Matcher matcher = report.matcher(_text(results));
        // On failure, the whole results text is shown.
        assertTrue(matcher.find(), _text(results));
        assertTrue(_text(results).contains("Perf_96Well_1Field_1WL.xaqp (1/4)...File not found."));
        // 50 frames, the same image count the robot scan produced.
        assertEquals(50, Integer.parseInt(matcher.group(2)));
        assertTrue(Integer.parseInt(matcher.group(1)) > 0);
        // the scan's stack is cleared; the data review, which opened it at the end of the scan,
        // may still write the thumbnail of the image it shows
        String[] left = new File(preferences.getUserImageStackDestinationDir(), "Perf_2Well_25Field_1WL_Overlap_1").list((folder, name) -> !name.equals("thumbs"));
        // A null list means the folder is gone and counts as empty.
        assertEquals(List.of(), (left != null) ? List.of(left) : List.of());
        assertTrue(earlier.isDirectory(), "an earlier folder in the destination stays");
        waitFor(() -> !RoboticsServerSocketManager.isActive());
    }
}
