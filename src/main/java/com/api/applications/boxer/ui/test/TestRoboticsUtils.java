/*
 * Plays the robot's side of the automation server's protocol for tests. A request is written as
 * one UTF-8 message, then messages are read until one carries the awaited element, whose text is
 * the answer. scanComplete instead reads only what has already arrived, so it can be polled
 * without blocking. All calls share one stream, so a message read while waiting for an answer, a
 * scan-complete notice included, is used up there and is not seen by scanComplete.
 */
package com.api.applications.boxer.ui.test;

import com.api.applications.boxer.robotics.RoboticsServerSocketManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The robot's side of the automation server's messages, for the tests that drive the program
 * through it.
 */
class TestRoboticsUtils
{
    private TestRoboticsUtils()
    {
    }

    /**
     * Asks for the program's name.
     */
    static String getAppName(InputStream in, OutputStream out) throws IOException
    {
        return _ask(in, out, "<m:GetAppName/>", "AppName");
    }

    /**
     * Asks for the state of the automation server: STATE_IDLE, STATE_SCANNING or STATE_READY.
     * Answers that come before, like that of an earlier GetStatus, are read over.
     */
    static int getState(InputStream in, OutputStream out) throws IOException
    {
        // The State text must be an integer; any other text throws NumberFormatException.
        return Integer.parseInt(_ask(in, out, "<m:GetStatus/>", "State"));
    }

    /**
     * Reads the messages already received, without waiting for more.
     *
     * @return true when one of them tells that the scan ended
     */
    static boolean scanComplete(InputStream in) throws IOException
    {
        boolean complete = false;
        // available() counts bytes already received, so the loop never waits; it goes on after a
        // match so that every pending message is read.
        while (in.available() > 0)
        {
            String message = RoboticsServerSocketManager.readMessage(in);
            complete |= (message != null && message.contains("<m:ScanComplete>"));
        }
        return complete;
    }

    private static String _ask(InputStream in, OutputStream out, String body, String answer) throws IOException
    {
        out.write(RoboticsServerSocketManager.message(body).getBytes(StandardCharsets.UTF_8));
        // Flushed so the request leaves before the blocking reads below.
        out.flush();
        // A null message ends the loop, and the code treats it as a closed connection.
        for (String message = RoboticsServerSocketManager.readMessage(in); message != null; message = RoboticsServerSocketManager.readMessage(in))
        {
            String value = RoboticsServerSocketManager.element(message, answer);
            if (value != null)
            {
                return value;
            }
        }
        throw new IOException("The automation server closed the connection");
    }
}
