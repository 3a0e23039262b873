/*
 * Runs a loopback socket server for robot commands: an accept thread starts a reader thread per
 * connection, which splits the stream into envelopes with readMessage and hands each to _handle,
 * where the command is picked by substring. Fields shared with ScanManager's scan callback are
 * guarded by this object's monitor. The state goes from IDLE to READY once protocol, base folder
 * and plate are set, then to SCANNING on StartScan, and back to IDLE when that scan ends or fails
 * to start.
 */
package com.api.applications.boxer.robotics;

import com.api.applications.boxer.config.BoxerConfigConstants;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.actions.EjectAction;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * The automation server, through which a robot drives the program: it listens on this machine's
 * port AUTOMATION_SERVER_SOCKET_PORT for one client at a time, a new client replacing the one
 * connected. Each message is a SOAP-style XML envelope whose body holds one command: GetAppName,
 * Protocol (XAQP, a file of the acquisition protocol folder or a full path), ImageStack
 * (BaseFolder, FolderNaming DATETIME, UNIQUE or SCRATCH, ReviewScanFolder), PlateInserted,
 * GetStatus and StartScan. GetAppName and GetStatus are answered (AppName; Status with State and
 * Message); the end of a scan started by StartScan is sent as ScanComplete (ImageStack, or Error).
 */
public class RoboticsServerSocketManager
{
    /** No plate ready to scan: the state at the start and after each scan. */
    public static final int STATE_IDLE = 1;

    /** A scan started by StartScan runs. */
    public static final int STATE_SCANNING = 2;

    /** Protocol, destination and plate are set: StartScan scans. */
    public static final int STATE_READY = 3;

    /**
     * Every envelope ends with this text: message appends it and readMessage stops at it.
     */
    private static final String END = "</soap:Envelope>";

    private static final RoboticsServerSocketManager s_Instance = new RoboticsServerSocketManager();

    /**
     * Static and volatile so isActive reads it from any thread without the lock; true only while a
     * robot socket is the current one.
     */
    private static volatile boolean s_IsActive = false;

    private ServerSocket m_ServerSocket;
    private ScanManager m_ScanManager;
    private Socket m_Socket;
    /**
     * Volatile because GetStatus reads it without the lock; all writes happen under the monitor.
     */
    private volatile int m_State = STATE_IDLE;
    private String m_Message = "";
    private AcquisitionProtocol m_Protocol;
    private String m_BaseFolder;
    private String m_FolderNaming = "UNIQUE";
    private String m_ReviewScanFolder;
    private boolean m_PlateInserted;

    private RoboticsServerSocketManager()
    {
    }

    /**
     * @return the one automation server
     */
    public static RoboticsServerSocketManager getSharedInstance()
    {
        return s_Instance;
    }

    /**
     * @return true while a robot is connected; dialogs must not wait for a user then.
     */
    public static boolean isActive()
    {
        return s_IsActive;
    }

    /**
     * Starts listening, unless already listening; a port in use is logged and left.
     */
    public synchronized void start()
    {
        // Checked before the listening test, so a replaced shared ScanManager gets the listener;
        // the same instance is never registered twice.
        if (m_ScanManager != ScanManager.getSharedInstance())
        {
            m_ScanManager = ScanManager.getSharedInstance();
            m_ScanManager.addScanListener(e -> _scanEvent(e.getActionCommand()));
        }
        if (m_ServerSocket != null)
        {
            return;
        }
        try
        {
            // Backlog 1 and the loopback address: only programs on this machine can connect.
            m_ServerSocket = new ServerSocket(BoxerConfigConstants.AUTOMATION_SERVER_SOCKET_PORT, 1, InetAddress.getLoopbackAddress());
        }
        catch (IOException e)
        {
            Debug.warn(this, "No automation server on port " + BoxerConfigConstants.AUTOMATION_SERVER_SOCKET_PORT, e);
            // m_ServerSocket stays null, so a later start() tries to bind again.
            return;
        }
        Thread thread = new Thread(this::_serve, "RoboticsServer");
        thread.setDaemon(true);
        thread.start();
        Debug.info(this, "Automation server on port " + m_ServerSocket.getLocalPort());
    }

    private void _serve()
    {
        while (true)
        {
            try
            {
                Socket socket = m_ServerSocket.accept();
                synchronized (this)
                {
                    // a new robot replaces the one connected, whose connection ends
                    if (m_Socket != null)
                    {
                        // Closing the old socket makes its reader's blocked read fail; that
                        // reader's cleanup then finds a different m_Socket and leaves the new
                        // robot's state alone.
                        m_Socket.close();
                    }
                    m_Socket = socket;
                    s_IsActive = true;
                }
                // One reader per connection, so accept can take a replacement while the current
                // reader blocks.
                Thread reader = new Thread(() -> _read(socket), "RoboticsClient");
                reader.setDaemon(true);
                reader.start();
            }
            catch (IOException e)
            {
                Debug.warn(this, "No robot connection", e);
            }
        }
    }

    /**
     * Handles the robot's messages until its connection ends.
     */
    private void _read(Socket socket)
    {
        Debug.info(this, "Robot connected");
        try (socket)
        {
            InputStream in = socket.getInputStream();
            // Stops when readMessage returns null, at the end of the stream.
            for (String message = readMessage(in); message != null; message = readMessage(in))
            {
                _handle(message);
            }
        }
        catch (IOException e)
        {
            Debug.warn(this, "Robot connection ended", e);
        }
        synchronized (this)
        {
            // Only the current socket resets the shared state; a replaced one must not clear its
            // successor's.
            if (m_Socket == socket)
            {
                m_Socket = null;
                s_IsActive = false;
            }
        }
        Debug.info(this, "Robot disconnected");
    }

    private void _handle(String message) throws IOException
    {
        // The first matching test wins; commands tested without '>' also match a self-closing tag
        // or attributes, while Protocol and ImageStack need a bare opening tag.
        if (message.contains("<m:GetAppName"))
        {
            _send("<m:AppName>" + BaseApplication.getInstance().getApplicationName() + "</m:AppName>");
        }
        else if (message.contains("<m:GetStatus"))
        {
            String text;
            synchronized (this)
            {
                text = m_Message;
            }
            _send("<m:Status><m:State>" + m_State + "</m:State><m:Message>" + text + "</m:Message></m:Status>");
        }
        else if (message.contains("<m:Protocol>"))
        {
            // A missing XAQP element becomes an empty name rather than null.
            _loadProtocol(Objects.toString(element(message, "XAQP"), ""));
        }
        else if (message.contains("<m:ImageStack>"))
        {
            synchronized (this)
            {
                m_BaseFolder = element(message, "BaseFolder");
                // An ImageStack message replaces all three settings, so an omitted BaseFolder
                // clears it and drops readiness to IDLE.
                m_FolderNaming = (element(message, "FolderNaming") != null) ? element(message, "FolderNaming") : "UNIQUE";
                m_ReviewScanFolder = element(message, "ReviewScanFolder");
            }
            _updateReady();
        }
        else if (message.contains("<m:PlateInserted"))
        {
            _plateInserted();
        }
        else if (message.contains("<m:StartScan"))
        {
            _startScan();
        }
        else
        {
            Debug.warn(this, "Unknown robot message " + message);
        }
    }

    private void _loadProtocol(String name)
    {
        File file = new File(name);
        // Relative names resolve under the acquisition protocol folder, so "a.xaqp" becomes that
        // folder's a.xaqp; absolute paths are used as given.
        if (!file.isAbsolute())
        {
            file = new File(BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo().getApplicationAcquisitionProtocolDir(), name);
        }
        AtomicReference<AcquisitionProtocol> loaded = new AtomicReference<>();
        final File protocolFile = file;
        try
        {
            // Loads on the Swing event thread and waits for it; any failure is logged and leaves
            // loaded empty.
            SwingUtilities.invokeAndWait(() ->
            {
                try
                {
                    loaded.set(ProtocolConfig.loadFile(protocolFile, true));
                }
                catch (Exception e)
                {
                    Debug.warn(this, "Cannot load " + protocolFile, e);
                }
            });
        }
        catch (Exception e)
        {
            Debug.warn(this, "Cannot load " + protocolFile, e);
        }
        synchronized (this)
        {
            // A failed load clears the previous protocol, so readiness falls to IDLE.
            m_Protocol = loaded.get();
            m_Message = (m_Protocol != null) ? "Protocol " + m_Protocol.getNameP() : "Cannot load the protocol " + name;
        }
        _updateReady();
    }

    /**
     * Loads the plate when the door is open, as the toolbar's Load does.
     */
    private void _plateInserted()
    {
        try
        {
            // The EjectAction runs only when a protocol is set and the door is open; otherwise the
            // plate is just marked inserted.
            if (m_Protocol != null && ICScanner.getSharedInstance().getLoadStatus().isDoorOpen())
            {
                new EjectAction().execute();
            }
            synchronized (this)
            {
                m_PlateInserted = true;
            }
        }
        catch (Exception e)
        {
            Debug.warn(this, "Cannot load the plate", e);
            synchronized (this)
            {
                m_Message = "Cannot load the plate: " + e.getMessage();
            }
        }
        _updateReady();
    }

    private synchronized void _updateReady()
    {
        // Never leaves SCANNING. For example, protocol, BaseFolder and plate all set gives READY;
        // a later failed Protocol load gives IDLE.
        if (m_State != STATE_SCANNING)
        {
            m_State = (m_Protocol != null && m_BaseFolder != null && m_PlateInserted) ? STATE_READY : STATE_IDLE;
        }
    }

    private void _startScan() throws IOException
    {
        AcquisitionProtocol protocol;
        File folder;
        synchronized (this)
        {
            // Anything but READY, including a second StartScan during a scan, gets an error
            // ScanComplete at once; _send can run here because the monitor is reentrant.
            if (m_State != STATE_READY)
            {
                m_Message = "Not ready to scan";
                _send("<m:ScanComplete><m:Error>" + m_Message + "</m:Error></m:ScanComplete>");
                return;
            }
            protocol = m_Protocol;
            File base = (m_ReviewScanFolder != null) ? new File(m_BaseFolder, m_ReviewScanFolder) : new File(m_BaseFolder);
            folder = ScanManager.getStackFolder(base, protocol.getNameP(), "", m_FolderNaming);
            // Set before the scan starts so the scan_ended callback finds SCANNING and reports the
            // end.
            m_State = STATE_SCANNING;
            m_PlateInserted = false;
            m_Message = "Scanning into " + folder;
        }
        try
        {
            // Started outside the monitor, so status requests and the scan callback are not held
            // up by it.
            ScanManager.getSharedInstance().startScan(protocol, folder, null, false);
        }
        catch (Exception e)
        {
            Debug.warn(this, "Cannot start the scan", e);
            synchronized (this)
            {
                // Back to IDLE, not READY: the plate flag was already cleared, so PlateInserted
                // must be sent again.
                m_State = STATE_IDLE;
                m_Message = "Cannot start the scan: " + e.getMessage();
                _send("<m:ScanComplete><m:Error>" + m_Message + "</m:Error></m:ScanComplete>");
            }
        }
    }

    /**
     * At the end of a scan this server started, goes back to idle and tells the robot.
     */
    private synchronized void _scanEvent(String command)
    {
        // Ignores other scan commands, and any scan end that arrives while the state is below
        // SCANNING.
        if (!"scan_ended".equals(command) || m_State != STATE_SCANNING)
        {
            return;
        }
        m_State = STATE_IDLE;
        m_Message = "Scan complete";
        try
        {
            _send("<m:ScanComplete><m:ImageStack>" + ScanManager.getSharedInstance().getScanStackFile() + "</m:ImageStack></m:ScanComplete>");
        }
        catch (IOException e)
        {
            Debug.warn(this, "Cannot tell the robot the scan ended", e);
        }
    }

    private synchronized void _send(String body) throws IOException
    {
        // With no robot connected the reply is dropped without error; synchronized so two threads'
        // replies do not interleave.
        if (m_Socket != null)
        {
            m_Socket.getOutputStream().write(message(body).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * @return the envelope of a message whose body holds the given XML
     */
    public static String message(String body)
    {
        // The body goes in unchanged, so it must already be well-formed XML.
        return "<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2001/12/soap-envelope\"><soap:Body>" + body
            + "</soap:Body>" + END;
    }

    /**
     * Reads one message: the bytes up to and including the end of its envelope.
     *
     * @return the message, or null at the end of the stream
     */
    public static String readMessage(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads one byte at a time so nothing past the envelope's end is consumed from the stream.
        for (int b = in.read(); b >= 0; b = in.read())
        {
            bytes.write(b);
            // The buffer is decoded only at a '>', the last character of END, rather than after
            // every byte.
            if (b == '>' && bytes.toString(StandardCharsets.UTF_8).endsWith(END))
            {
                return bytes.toString(StandardCharsets.UTF_8);
            }
        }
        // A stream that ends mid-message drops the partial bytes and returns null, like a clean
        // end.
        return null;
    }

    /**
     * @return the text of the message's first element m:name, or null when it has none
     */
    public static String element(String message, String name)
    {
        // Lazy and DOTALL, so the first closing tag ends the match and the text may span lines:
        // "<m:XAQP> a.xaqp </m:XAQP>" gives "a.xaqp".
        Matcher matcher = Pattern.compile("<m:" + name + ">(.*?)</m:" + name + ">", Pattern.DOTALL).matcher(message);
        return matcher.find() ? matcher.group(1).trim() : null;
    }
}
