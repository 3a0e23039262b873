/*
 * Writes time-stamped log lines, filtered by one shared level, to standard output and, once an
 * application instance exists, appends them to the log file that BoxerUtil names. Every public
 * method passes a fixed level and tag to one synchronized writer, which drops the message when its
 * level is above the mode. With mode 3, debug lines are dropped, while info, warn and perf lines
 * pass.
 */
package com.api.framework.util;

import com.api.applications.boxer.utils.BoxerUtil;
import com.api.framework.applications.BaseApplication;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The program's log: messages go to standard output and to the log file of the running program.
 * The debug mode sets how much is written: 1 fatal, 2 warnings, 3 information, 4 verbose.
 */
public class Debug
{
    /**
     * The pattern of the log's time stamps.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Shows dates to the user as the log shows them. Not thread safe: use it on the event thread.
     */
    public static final SimpleDateFormat DEBUG_DATE_FORMAT = new SimpleDateFormat(DATE_PATTERN);

    /**
     * Levels run from 1 to 4; a mode of 0 or below silences every message, perf ones included.
     */
    private static int s_DebugMode = 3;

    public static int getDebugMode()
    {
        return s_DebugMode;
    }

    public static void setDebugMode(int mode)
    {
        s_DebugMode = mode;
    }

    public static void debug(String message)
    {
        _log(4, "DEBUG", null, message, null);
    }

    public static void info(String message)
    {
        _log(3, "INFO", null, message, null);
    }

    public static void info(Object source, String message)
    {
        _log(3, "INFO", source, message, null);
    }

    public static void warn(String message)
    {
        _log(2, "WARN", null, message, null);
    }

    public static void warn(String message, Throwable t)
    {
        _log(2, "WARN", null, message, t);
    }

    public static void warn(Object source, String message)
    {
        _log(2, "WARN", source, message, null);
    }

    public static void warn(Object source, String message, Throwable t)
    {
        _log(2, "WARN", source, message, t);
    }

    /**
     * Timing marks are written whatever the mode; PerfUtil decides when to send them.
     */
    public static void perf(Object source, String message)
    {
        // Level 1 passes the filter whenever the mode is at least 1.
        _log(1, "PERF", source, message, null);
    }

    /**
     * Synchronized so that lines from several threads never interleave on the console or in the
     * file.
     */
    private static synchronized void _log(int level, String kind, Object source, String message, Throwable t)
    {
        if (level > s_DebugMode)
        {
            return;
        }
        // A new formatter is made for each call, because the shared DEBUG_DATE_FORMAT is not
        // thread safe. A source adds its class's simple name, and a throwable adds its toString in
        // brackets.
        String line = new SimpleDateFormat(DATE_PATTERN).format(new Date()) + " " + kind + " "
            + (source != null ? source.getClass().getSimpleName() + ": " : "") + message
            + (t != null ? " (" + t + ")" : "");
        System.out.println(line);
        // Before an application instance exists, the line only reaches the console.
        if (BaseApplication.getInstance() == null)
        {
            return;
        }
        // The file is opened in append mode for each line and closed by try-with-resources, so no
        // handle stays open between messages; the stack trace goes only to the file.
        try (PrintWriter out = new PrintWriter(new FileWriter(BoxerUtil.getSharedInstance().getFullLogFileName(), true)))
        {
            out.println(line);
            if (t != null)
            {
                t.printStackTrace(out);
            }
        }
        catch (IOException e)
        {
            // A failed write is reported on the console and not thrown, so logging never
            // interrupts the caller.
            System.out.println("Cannot write the log file: " + e.getMessage());
        }
    }
}
