/*
 * Wraps the SCP library in stateless static calls. Each download or upload opens its own
 * connection through _connect, runs one transfer and disconnects in a finally block, so nothing is
 * kept between calls. The constants name the remote folders and files the dialogs use; CONFIG_DIR
 * and LOG_DIR are built on REMOTE_APP_DIR.
 */
package com.api.icsconnector.utils;

import com.jscape.inet.scp.Scp;
import com.jscape.inet.ssh.util.SshParameters;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * File transfers with the instrument's controller computer over SCP, as root.
 */
public class ScpHandler
{
    /** The instrument control program's folder on the controller computer. */
    public static final String REMOTE_APP_DIR = "/usr/local/ics";
    /** The folder of the active configuration file and its template. */
    public static final String CONFIG_DIR = REMOTE_APP_DIR + "/config";
    /** The active configuration file. */
    public static final String CONFIG_FILE = "ics.cfg";
    /** The template the configuration file was made from. */
    public static final String CONFIG_TEMPLATE_FILE = "ics.cfg.template";
    /** The folder of the controller's log files, current and archived. */
    public static final String LOG_DIR = REMOTE_APP_DIR + "/log";

    /**
     * Downloads the instrument's active configuration file into the folder.
     * @param timeout_ms how long connecting may take.
     */
    public static void downloadConfigFile(String host, File dir, int timeout_ms) throws IOException
    {
        // Same as download with CONFIG_DIR and CONFIG_FILE. The list of written files is
        // discarded.
        download(host, CONFIG_DIR, CONFIG_FILE, dir, timeout_ms);
    }

    /**
     * Downloads the remote file (a pattern with * takes every matching file) into the folder.
     * @return the files written.
     */
    public static List<File> download(String host, String remoteDir, String remoteFile, File dir, int timeout_ms) throws IOException
    {
        // Connects before the try block: if connecting throws, there is no connection to close.
        Scp scp = _connect(host, timeout_ms);
        try
        {
            // The local folder must be set before the transfer, because download writes the files
            // there.
            scp.setLocalDir(dir);
            return scp.download(remoteDir, remoteFile);
        }
        finally
        {
            // Disconnects even when the transfer throws, so a failed call leaves no connection
            // open.
            scp.disconnect();
        }
    }

    /**
     * Uploads the file into the remote folder, under its own name.
     */
    public static void upload(String host, File file, String remoteDir, int timeout_ms) throws IOException
    {
        Scp scp = _connect(host, timeout_ms);
        try
        {
            scp.upload(file, remoteDir);
        }
        finally
        {
            scp.disconnect();
        }
    }

    /**
     * Logs in as the user root and applies the timeout to establishing the connection. A failure
     * to connect is thrown to the caller.
     */
    private static Scp _connect(String host, int timeout_ms) throws IOException
    {
        SshParameters parameters = new SshParameters(host, "root", "SCANNER_PASSWORD");
        parameters.setConnectionTimeout(timeout_ms);
        Scp scp = new Scp(parameters);
        scp.connect();
        return scp;
    }
}
