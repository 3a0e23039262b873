/*
 * Checks PerfUtil's marks, which print to System.out only while they are on and announce each
 * switch as a perf_marks performance event. Also checks WriteTester, which writes a 10 MiB file.
 * _captured swaps System.out for a buffer while a task runs, so the printed text can be compared.
 * The marks setting and the listener are set back in finally blocks, since both are shared for the
 * whole run.
 */
package com.api.iwl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.listeners.PerformancePropertyListener;
import com.api.iwl.test.WriteTester;
import com.api.iwl.util.PerfUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Performance marks and the disk write tester.
 */
class PerfAndWriteTest
{
    /**
     * System.out is restored in finally, so a failing task does not leave later output going to
     * the buffer. The buffer is read only after the restore.
     */
    private String _captured(Runnable work)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try
        {
            work.run();
        }
        finally
        {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    void marksLogOnlyWhileOnAndTheSwitchIsAnnounced()
    {
        List<Object> heard = new ArrayList<>();
        PerformancePropertyListener listener = event -> heard.add(event.getProperty() + "=" + event.getValue());
        EventNotifier.addPropertyListener(EventNotifier.PERFORMANCE_PROPERTY, listener);
        // The mark takes its name from this object's class, which appears as PerfAndWriteTest in
        // the output.
        PerfUtil.PerfMark mark = PerfUtil.getMark(this);
        try
        {
            // Only real changes are announced: turning marks off when they are already off, and
            // turning them on a second time, add no event. The expected list therefore also needs
            // marks to be off when the test begins.
            PerfUtil.setPerfMarksOn(false);
            assertEquals("", _captured(() -> mark.mark("quiet")));

            PerfUtil.setPerfMarksOn(true);
            PerfUtil.setPerfMarksOn(true);
            String logged = _captured(() -> mark.mark("loud"));
            // The line holds the class name, the label and a dt with exactly two decimals, as in
            // loud dt=12.34.
            assertTrue(logged.matches("(?s).*PERF PerfAndWriteTest: loud dt=\\d+\\.\\d\\d\\s*"), logged);
        }
        finally
        {
            PerfUtil.setPerfMarksOn(false);
            EventNotifier.removePropertyListener(EventNotifier.PERFORMANCE_PROPERTY, listener);
        }
        assertEquals(List.of("perf_marks=true", "perf_marks=false"), heard);
    }

    @Test
    void writeTesterWritesTenMebibytesAtItsPath() throws Exception
    {
        // On a system whose separator is /, the backslashes are part of a single file name, so the
        // file sits in the working folder; the last assertion checks this through the parent path.
        File written = new File("c:\\Users\\user\\test1\\test.data");
        written.delete();
        try
        {
            new WriteTester().run();
            // 10 * 1024 * 1024 is 10485760 bytes, and the first and last bytes must both be 1.
            assertEquals(10 * 1024 * 1024, written.length());
            byte[] data = Files.readAllBytes(written.toPath());
            assertEquals(1, data[0]);
            assertEquals(1, data[data.length - 1]);
            assertFalse(written.getAbsoluteFile().getParent().contains("Users"));
        }
        finally
        {
            written.delete();
        }
    }
}
