package com.jscape.inet.ssh;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jscape.inet.ssh.util.SshParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * REPLACEMENT of the commercial SSH library's interactive session (no registry serves that
 * library), handing on to the served SSH client JSch: connect opens a shell on the host, what is
 * written to the output stream is the shell's input, and each chunk of shell output is handed to
 * the listeners, on a reader thread, as it arrives.
 */
public class Ssh
{
    private final SshParameters m_Parameters;
    private final List<SshListener> m_Listeners = new CopyOnWriteArrayList<>();
    private Session m_Session;
    private ChannelShell m_Channel;
    private OutputStream m_Out;

    public Ssh(SshParameters parameters)
    {
        m_Parameters = parameters;
    }

    public void addSshListener(SshListener listener)
    {
        m_Listeners.add(listener);
    }

    /**
     * Logs in and opens the shell; the listeners hear connected before this returns.
     * @throws SshException when the host cannot be reached or refuses the login.
     */
    public void connect() throws SshException
    {
        InputStream in;
        try
        {
            m_Session = m_Parameters.openSession();
            m_Channel = (ChannelShell) m_Session.openChannel("shell");
            m_Channel.setPty(false);
            in = m_Channel.getInputStream();
            m_Out = m_Channel.getOutputStream();
            m_Channel.connect(m_Parameters.getConnectionTimeout());
        }
        catch (JSchException | IOException e)
        {
            if (m_Session != null)
            {
                m_Session.disconnect();
                m_Session = null;
            }
            throw new SshException(e.getMessage(), e);
        }
        for (SshListener listener : m_Listeners)
        {
            listener.connected(new SshConnectedEvent(this));
        }
        Thread reader = new Thread(() -> _read(in), "SshReader");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * @return the shell's input.
     */
    public OutputStream getOutputStream()
    {
        return m_Out;
    }

    /**
     * Closes the shell and the session; the listeners hear disconnected before this returns.
     */
    public void disconnect()
    {
        synchronized (this)
        {
            if (m_Session == null)
            {
                return;
            }
            m_Channel.disconnect();
            m_Session.disconnect();
            m_Session = null;
        }
        for (SshListener listener : m_Listeners)
        {
            listener.disconnected(new SshDisconnectedEvent(this));
        }
    }

    private void _read(InputStream in)
    {
        byte[] buffer = new byte[8192];
        try
        {
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
            {
                String data = new String(buffer, 0, n, StandardCharsets.UTF_8);
                for (SshListener listener : m_Listeners)
                {
                    listener.dataReceived(new SshDataReceivedEvent(this, data));
                }
            }
        }
        catch (IOException e)
        {
            // The session was closed.
        }
        disconnect();
    }
}
