/*
 * Copies files to and from an SSH host by running scp on it. connect opens a logged-in session
 * from the parameters, and each download or upload opens its own exec channel on that session,
 * running "scp -f" or "scp -t", and trades single zero bytes as acknowledgements around each
 * header and file body. Transfers need connect first; without a session they fail with "not
 * connected". disconnect drops the session and does nothing on a second call. Downloads land in
 * the local folder, by default the working directory, under the remote file's base name.
 */
package com.jscape.inet.scp;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jscape.inet.ssh.SshException;
import com.jscape.inet.ssh.util.SshParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * REPLACEMENT of the commercial SSH library's SCP client (no registry serves that library),
 * handing on to the served SSH client JSch: each transfer runs the host's "scp -f" (download) or
 * "scp -t" (upload) and speaks the SCP protocol with it.
 */
public class Scp
{
    private final SshParameters m_Parameters;
    private Session m_Session;
    private File m_LocalDir = new File(".");

    public Scp(SshParameters parameters)
    {
        m_Parameters = parameters;
    }

    /**
     * Logs in to the host.
     * @throws SshException when the host cannot be reached or refuses the login.
     */
    public void connect() throws SshException
    {
        try
        {
            m_Session = m_Parameters.openSession();
        }
        catch (JSchException e)
        {
            throw new SshException(e.getMessage(), e);
        }
    }

    /**
     * @param dir the folder downloads are written to.
     */
    public void setLocalDir(File dir)
    {
        m_LocalDir = dir;
    }

    /**
     * Downloads the remote file (a name pattern with * or ? takes every matching file) into the
     * local folder.
     * @return the files written.
     */
    public List<File> download(String remoteDir, String remoteFile) throws IOException
    {
        ChannelExec channel = _open("scp -f " + _join(remoteDir, remoteFile));
        List<File> files = new ArrayList<>();
        try
        {
            InputStream in = channel.getInputStream();
            OutputStream out = channel.getOutputStream();
            channel.connect(m_Parameters.getConnectionTimeout());
            _ack(out);
            for (int type = in.read(); type >= 0; type = in.read())
            {
                String header = _readLine(in);
                if (type != 'C')
                {
                    throw new IOException("scp: " + header);
                }
                String[] parts = header.split(" ", 3);
                long size = Long.parseLong(parts[1]);
                File file = new File(m_LocalDir, new File(parts[2]).getName());
                _ack(out);
                try (OutputStream fileOut = new FileOutputStream(file))
                {
                    byte[] buffer = new byte[8192];
                    for (long left = size; left > 0;)
                    {
                        int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if (n < 0)
                        {
                            throw new IOException("scp: the transfer of " + parts[2] + " broke off");
                        }
                        fileOut.write(buffer, 0, n);
                        left -= n;
                    }
                }
                _checkAck(in);
                _ack(out);
                files.add(file);
            }
        }
        catch (JSchException e)
        {
            throw new SshException(e.getMessage(), e);
        }
        finally
        {
            channel.disconnect();
        }
        if (files.isEmpty())
        {
            throw new IOException("scp: no file " + _join(remoteDir, remoteFile));
        }
        return files;
    }

    /**
     * Uploads the local file into the remote folder, under its own name.
     */
    public void upload(File localFile, String remoteDir) throws IOException
    {
        ChannelExec channel = _open("scp -t " + remoteDir);
        try
        {
            InputStream in = channel.getInputStream();
            OutputStream out = channel.getOutputStream();
            channel.connect(m_Parameters.getConnectionTimeout());
            _checkAck(in);
            out.write(("C0644 " + localFile.length() + " " + localFile.getName() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            _checkAck(in);
            try (InputStream fileIn = new FileInputStream(localFile))
            {
                fileIn.transferTo(out);
            }
            _ack(out);
            _checkAck(in);
        }
        catch (JSchException e)
        {
            throw new SshException(e.getMessage(), e);
        }
        finally
        {
            channel.disconnect();
        }
    }

    public void disconnect()
    {
        if (m_Session != null)
        {
            m_Session.disconnect();
            m_Session = null;
        }
    }

    private ChannelExec _open(String command) throws IOException
    {
        if (m_Session == null)
        {
            throw new IOException("scp: not connected");
        }
        try
        {
            ChannelExec channel = (ChannelExec) m_Session.openChannel("exec");
            channel.setCommand(command);
            return channel;
        }
        catch (JSchException e)
        {
            throw new SshException(e.getMessage(), e);
        }
    }

    private static String _join(String dir, String name)
    {
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }

    private static void _ack(OutputStream out) throws IOException
    {
        out.write(0);
        out.flush();
    }

    private static void _checkAck(InputStream in) throws IOException
    {
        int status = in.read();
        if (status != 0)
        {
            throw new IOException("scp: " + (status < 0 ? "connection closed" : _readLine(in)));
        }
    }

    private static String _readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read())
        {
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
