package stubs.ssh;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * STAND-IN for the instrument's controller computer as an SSH host, which these machines lack. An
 * SSH server (the served Apache MINA sshd) on this machine that logs in root with either of the
 * passwords the client code uses and serves its own folder as the file system root:
 * <ul>
 * <li>a shell that prompts with "# " and runs one command a line: ap_scanner_snapshot.sh writes a
 * zip of the folder's files to /root/scanner_snapshot_TIME.zip and prints its name; icrestart
 * (also as "nohup icrestart &amp;") restarts the scanner stand-in's state through its RESTART
 * command; any other command runs in a plain shell (sh -c) in the folder;</li>
 * <li>SCP from and to the folder (the controller's config file, its template and its logs, under
 * /usr/local/ics, as the start below creates them when missing).</li>
 * </ul>
 * Start: java stubs.ssh.SshStandIn [port] [folder] [scanner port]  (default 4600, ./ssh-standin,
 * 4500). Each command it runs is printed.
 */
public class SshStandIn
{
    /** The passwords of root: the ones the client code logs in with. */
    private static final Set<String> PASSWORDS = Set.of("SCANNER_PASSWORD", "<ssh-password>");

    private final SshServer m_Server;
    private final Path m_Folder;
    private final int m_ScannerPort;
    private final List<String> m_Commands = new CopyOnWriteArrayList<>();

    /**
     * Starts serving on the port of this machine (0 picks a free one).
     * @param folder the file system root, filled with a config file, its template and logs when
     *        missing.
     * @param scannerPort the scanner stand-in's port, which icrestart restarts.
     */
    public SshStandIn(int port, Path folder, int scannerPort) throws IOException
    {
        m_Folder = folder.toAbsolutePath();
        m_ScannerPort = scannerPort;
        _fill();
        m_Server = SshServer.setUpDefaultServer();
        m_Server.setHost(InetAddress.getLoopbackAddress().getHostAddress());
        m_Server.setPort(port);
        m_Server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        m_Server.setPasswordAuthenticator((user, password, session) -> "root".equals(user) && PASSWORDS.contains(password));
        m_Server.setFileSystemFactory(new VirtualFileSystemFactory(m_Folder));
        m_Server.setShellFactory(channel -> new Shell());
        m_Server.setCommandFactory(new ScpCommandFactory());
        m_Server.start();
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4600;
        Path folder = Paths.get(args.length > 1 ? args[1] : "ssh-standin");
        int scannerPort = args.length > 2 ? Integer.parseInt(args[2]) : 4500;
        SshStandIn standIn = new SshStandIn(port, folder, scannerPort);
        System.out.println("SSH stand-in listening on port " + standIn.getPort() + ", folder " + standIn.m_Folder
            + ", restarting the scanner stand-in on port " + scannerPort);
        Thread.currentThread().join();
    }

    public int getPort()
    {
        return m_Server.getPort();
    }

    /**
     * @return the shell commands run so far, in order.
     */
    public List<String> getCommands()
    {
        return m_Commands;
    }

    public void close() throws IOException
    {
        m_Server.stop(true);
    }

    private void _fill() throws IOException
    {
        Path config = m_Folder.resolve("usr/local/ics/config");
        Path log = m_Folder.resolve("usr/local/ics/log");
        Files.createDirectories(config);
        Files.createDirectories(log);
        Files.createDirectories(m_Folder.resolve("root"));
        if (!Files.exists(config.resolve("ics.cfg")))
        {
            String settings = "# Instrument controller settings\nscanner.name=stand-in\ncamera.rows=512\ncamera.cols=512\nlaser.count=4\n";
            Files.writeString(config.resolve("ics.cfg"), settings);
            Files.writeString(config.resolve("ics.cfg.template"), settings.replace("stand-in", "NAME"));
            Files.writeString(log.resolve("ics.log"), "ICS started\n");
            Files.writeString(log.resolve("ics.log.1"), "ICS started\nICS stopped\n");
        }
    }

    /**
     * Writes a zip of the folder's files, the earlier snapshots aside.
     * @return its path on the host.
     */
    private String _snapshot() throws IOException
    {
        String name = "scanner_snapshot_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".zip";
        Path zip = m_Folder.resolve("root").resolve(name);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)); Stream<Path> files = Files.walk(m_Folder))
        {
            for (Path file : (Iterable<Path>) files::iterator)
            {
                if (Files.isRegularFile(file) && !file.startsWith(m_Folder.resolve("root")))
                {
                    out.putNextEntry(new ZipEntry(m_Folder.relativize(file).toString()));
                    Files.copy(file, out);
                    out.closeEntry();
                }
            }
        }
        return "/root/" + name;
    }

    /**
     * Tells the scanner stand-in to restart.
     */
    private String _restart() throws IOException
    {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), m_ScannerPort))
        {
            socket.getOutputStream().write("RESTART\n".getBytes(StandardCharsets.UTF_8));
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    /**
     * The root shell: a "# " prompt, then one command a line.
     */
    private class Shell implements Command, Runnable
    {
        private InputStream m_In;
        private OutputStream m_Out;
        private ExitCallback m_Exit;

        @Override
        public void setInputStream(InputStream in)
        {
            m_In = in;
        }

        @Override
        public void setOutputStream(OutputStream out)
        {
            m_Out = out;
        }

        @Override
        public void setErrorStream(OutputStream err)
        {
        }

        @Override
        public void setExitCallback(ExitCallback callback)
        {
            m_Exit = callback;
        }

        @Override
        public void start(ChannelSession channel, Environment env)
        {
            Thread thread = new Thread(this, "SshStandIn-shell");
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void destroy(ChannelSession channel)
        {
        }

        @Override
        public void run()
        {
            PrintWriter out = new PrintWriter(m_Out, true, StandardCharsets.UTF_8);
            try
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(m_In, StandardCharsets.UTF_8));
                out.print("# ");
                out.flush();
                for (String line = in.readLine(); line != null && !line.trim().equals("exit"); line = in.readLine())
                {
                    // A leading nohup and a trailing & are stripped, so the command runs in the
                    // foreground and the prompt comes back only after it ends. In a real shell,
                    // nohup ... & returns at once and leaves the command running in the
                    // background.
                    String command = line.trim().replaceFirst("^nohup\\s+", "").replaceFirst("\\s*&$", "");
                    if (!command.isEmpty())
                    {
                        m_Commands.add(command);
                        System.out.println("SSH stand-in runs: " + command);
                        out.print(_run(command));
                    }
                    out.print("# ");
                    out.flush();
                }
            }
            catch (IOException e)
            {
                // The client went away.
            }
            m_Exit.onExit(0);
        }

        private String _run(String command)
        {
            try
            {
                if (command.equals("ap_scanner_snapshot.sh"))
                {
                    return "Instrument status snapshot saved to " + _snapshot() + "\n";
                }
                if (command.equals("icrestart"))
                {
                    return "Restarting the instrument controller: " + _restart() + "\n";
                }
                Process process = new ProcessBuilder("sh", "-c", command).directory(m_Folder.toFile()).redirectErrorStream(true)
                    .redirectInput(new File("/dev/null")).start();
                return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            }
            catch (IOException e)
            {
                return command + ": " + e.getMessage() + "\n";
            }
        }
    }
}
