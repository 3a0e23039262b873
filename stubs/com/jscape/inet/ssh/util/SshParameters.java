package com.jscape.inet.ssh.util;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * REPLACEMENT of the commercial SSH library's connection parameters (no registry serves that
 * library), handing on to the served SSH client JSch. The port is the start argument sshport
 * (system property boxer.sshport), default 22, so runs and tests can point it at the SSH stand-in.
 * The host key is not checked: the instrument's controller is reached on the instrument's own
 * network.
 */
public class SshParameters
{
    private final String m_Host;
    private final String m_User;
    private final String m_Password;
    private int m_ConnectionTimeout = 0;

    public SshParameters(String host, String user, String password)
    {
        m_Host = host;
        m_User = user;
        m_Password = password;
    }

    /**
     * @param timeout_ms how long connecting may take, in milliseconds; 0 waits indefinitely.
     */
    public void setConnectionTimeout(int timeout_ms)
    {
        m_ConnectionTimeout = timeout_ms;
    }

    public int getConnectionTimeout()
    {
        return m_ConnectionTimeout;
    }

    /**
     * @return a connected, logged-in session to the host.
     */
    public Session openSession() throws JSchException
    {
        Session session = new JSch().getSession(m_User, m_Host, Integer.getInteger("boxer.sshport", 22));
        session.setPassword(m_Password);
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(m_ConnectionTimeout);
        return session;
    }
}
