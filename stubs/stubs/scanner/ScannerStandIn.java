package stubs.scanner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * STAND-IN for the scanner instrument (its controller software, ICS), which these machines lack.
 * A small TCP server on this machine that holds the instrument's state (stage X/Y/Z, door and
 * plate, filter wheels, lens turret, polychroic, camera, the liquid handler's two bottles, needle
 * and the immersion fluid on the lens) and computes synthetic
 * 16-bit images from that state. The client's own scanner layer (ScanManager, ICCommands) talks to
 * it over the plain text protocol below; nothing of the real instrument is reproduced.
 *
 * Protocol: one request line "COMMAND arg ..." per request, UTF-8, ending in a newline. The answer
 * is one line "OK key=value ..." or "ERR message". An image answer is "OK image", then meta lines
 * "tag:value", then a line ".", then Size bytes of unsigned 16-bit little-endian pixels, row by
 * row. Positions are in the instrument's own coordinates, in micrometres.
 *
 * Commands: VERSION, CONFIG [widefield|confocal|confocal-nm], STATUS, MOVEZ z, MOVEXY x y, FILTERS ex em, LENS id,
 * POLYCHROIC name, COLLAR lensId setting, EXPOSURE exposure_sec, EJECT, LOAD x y z, SNAP exposure_sec binning, LAF (moves Z to the plate bottom),
 * IMAGEAF range_um exposure_sec (moves Z to the excitation filter's focus within the range),
 * LICENSE feature, GALVOLIST, GALVOUSE true|false, GALVOCAL, GALVOREMOVE key; liquid handling
 * (bottle 0 wash, 1 reagent; volumes in microlitres): LHSETVOLUME bottle ul, LHGETVOLUME bottle,
 * LHMOVEFLUSH, LHMOVEWASH, LHMOVESAFE, LHPRIME bottle extra_ul, LHPUMP bottle extra_ul (both need
 * the needle over the waste port or the wash station), LHAPPLYIMMERSION bottle ul,
 * LHREMOVEIMMERSION ul; LASERTIME index (seconds laser 0..3 has been enabled), HOMELASER mask
 * (homes the lasers of the bit mask), BULB (hours the lamp has been on), DARK exposure_sec binning
 * (an image with the shutter closed: the camera's offset and noise), RESTART (the controller
 * restarts: the state goes back to the start's and every connection is closed).
 *
 * CONFIG's argument fits the stand-in to the program that connects: a confocal instrument names
 * its four lasers by colour (UV, Blue, Green, Red), or by wavelength with confocal-nm (405, 488,
 * 561, 642), and keeps the widefield filters behind them, so protocols of the shared wavelength
 * list still image; the default is the widefield filter set. The aperture (galvo) calibrations are kept
 * by the key "lensId.exFilterIndex" with the epoch second they were made: GALVOCAL makes one for
 * the lens and excitation filter in the light path, while the galvo is held fixed (GALVOUSE
 * false). The 10X lens's calibration with the second (blue) laser is there from the start.
 *
 * Camera and autofocus: BINNING n, ROI rows cols (0 0 for the whole sensor); SNAP takes an
 * optional ROI after its binning and leaves the camera with the binning and ROI it used. LAF with
 * arguments "startZ endZ zOffset expectedPeak numPeaks power" scans the Z range for the two
 * reflections of the plate bottom (its outer and inner surface) and moves to the expected one plus
 * the offset; it refuses a range whose start is above its end, no laser power, or fewer
 * reflections than expected.
 *
 * Start: java stubs.scanner.ScannerStandIn [port] [version]  (default port 4500, version 26500).
 * Edge confocal is reported as not licensed; only a test's own call to setEdgeConfocalLicensed
 * changes that.
 */
public class ScannerStandIn
{
    private static final String[][] EX_FILTERS = { { "DAPI", "390" }, { "FITC", "475" }, { "Cy3", "542" }, { "Cy5", "632" } };
    private static final String[][] EM_FILTERS = { { "DAPI", "455" }, { "FITC", "525" }, { "Cy3", "597" }, { "Cy5", "685" } };
    /** The four lasers of a confocal instrument ahead of the widefield filters, and their emission filters. */
    private static final String[][] LASERS = { { "UV", "405" }, { "Blue", "488" }, { "Green", "561" }, { "Red", "642" }, EX_FILTERS[0],
        EX_FILTERS[1], EX_FILTERS[2], EX_FILTERS[3] };
    private static final String[][] LASER_EM_FILTERS = { EM_FILTERS[0], EM_FILTERS[1], EM_FILTERS[2], EM_FILTERS[3], { "dsRed", "605" } };
    private static final String[][] LASERS_NM = { { "405", "405" }, { "488", "488" }, { "561", "561" }, { "642", "642" }, EX_FILTERS[0],
        EX_FILTERS[1], EX_FILTERS[2], EX_FILTERS[3] };
    private static final String[][] LASER_NM_EM_FILTERS = { EM_FILTERS[0], EM_FILTERS[1], EM_FILTERS[2], EM_FILTERS[3], { "Blue", "452" },
        { "Green", "525" }, { "Orange", "600" }, { "FarRed", "705" } };
    private static final int[] LENSES = { 12101, 12102, 12111, 12120, 12140, 12160, 12162 };
    private static final String[] POLYCHROICS = { "QUAD1", "QUAD2" };
    /** The lenses with a correction collar: "id:min:max:unitMultiplier", settings in mm. */
    private static final String COLLARS = "12120:0.0:2.0:1000,12160:0.1:1.3:1000";
    private static final int ROWS = 512;
    private static final int COLUMNS = 512;
    private static final double X_MIN = 0;
    private static final double X_MAX = 127760;
    private static final double Y_MIN = 0;
    private static final double Y_MAX = 85480;
    private static final double Z_MIN = 0;
    private static final double Z_MAX = 10000;
    /** The Z at which the plate bottom is in focus. */
    private static final double FOCUS_Z = 2525;
    /** How far above the plate bottom each excitation filter's light is in focus, in micrometres. */
    private static final double[] FOCUS_SHIFTS = { 0.0, 1.0, 1.5, 2.5 };
    /** How far below the inner surface of the plate bottom its outer surface reflects, in micrometres. */
    private static final double BOTTOM_OPTICAL_THICKNESS = 80;
    private static final int MAX_BINNING = 8;
    /** The fluid a prime moves from each bottle to the needle, and a pump from the valve, in microlitres. */
    private static final int[] PRIME_UL = { 2000, 2500 };
    private static final int PUMP_UL = 500;

    private final int m_Version;
    private final ServerSocket m_Server;
    private volatile boolean m_EdgeConfocalLicensed = false;
    private final java.util.Set<Socket> m_Sessions = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Hours each laser has been enabled. */
    private final double[] m_LaserHours = { 1520.5, 1288.25, 960.0, 407.75 };
    private int m_LaserHomings = 0;
    private int m_Restarts = 0;

    private double m_X = X_MIN;
    private double m_Y = Y_MIN;
    private double m_Z = Z_MIN;
    private boolean m_DoorOpen = true;
    private String[][] m_ExFilters = EX_FILTERS;
    private String[][] m_EmFilters = EM_FILTERS;
    private String m_Ex = EX_FILTERS[0][0];
    private String m_Em = EM_FILTERS[0][0];
    /** Aperture calibrations: epoch seconds by "lensId.exFilterIndex". */
    private final Map<String, Long> m_Galvo = new LinkedHashMap<>();
    private boolean m_GalvoInUse = true;
    private int m_Lens = LENSES[2];
    private String m_Polychroic = POLYCHROICS[0];
    private double m_Exposure = 0.1;
    private int m_Binning = 1;
    private int m_RoiRows = 0;
    private int m_RoiColumns = 0;
    private double m_Collar = 0;
    private final int[] m_InitialVolume_ul = { 500000, 250000 };
    private final int[] m_Volume_ul = { 500000, 250000 };
    private String m_Needle = "safe";
    private int m_ImmersionFluid_ul = 0;
    private final java.util.List<String> m_LiquidHandlingCommands = new java.util.ArrayList<>();
    private double m_BulbHours = 1250;

    /**
     * Starts serving on the port of this machine (0 picks a free one).
     */
    public ScannerStandIn(int port, int version) throws IOException
    {
        m_Version = version;
        m_Server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        m_Galvo.put(LENSES[2] + ".1", System.currentTimeMillis() / 1000 - 30 * 86400);
        Thread acceptor = new Thread(this::_accept, "ScannerStandIn");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4500;
        int version = args.length > 1 ? Integer.parseInt(args[1]) : 26500;
        ScannerStandIn standIn = new ScannerStandIn(port, version);
        System.out.println("Scanner stand-in listening on port " + standIn.getPort() + ", ICS version " + version);
        Thread.currentThread().join();
    }

    public int getPort()
    {
        return m_Server.getLocalPort();
    }

    /**
     * For tests only: whether edge confocal is licensed.
     */
    public void setEdgeConfocalLicensed(boolean licensed)
    {
        m_EdgeConfocalLicensed = licensed;
    }

    /**
     * @return the stand-in's state, by the keys of the STATUS answer.
     */
    public synchronized Map<String, String> getState()
    {
        Map<String, String> state = new LinkedHashMap<>();
        for (String pair : _status().split(" "))
        {
            int equals = pair.indexOf('=');
            state.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
        return state;
    }

    /**
     * @return how often the lasers were homed, and the controller restarted.
     */
    public synchronized int[] getLaserHomingsAndRestarts()
    {
        return new int[] { m_LaserHomings, m_Restarts };
    }

    /**
     * @return the liquid-handling commands received so far, in order.
     */
    public synchronized java.util.List<String> getLiquidHandlingCommands()
    {
        return new java.util.ArrayList<>(m_LiquidHandlingCommands);
    }

    public void close() throws IOException
    {
        m_Server.close();
    }

    private void _accept()
    {
        while (!m_Server.isClosed())
        {
            try
            {
                Socket socket = m_Server.accept();
                m_Sessions.add(socket);
                Thread session = new Thread(() -> _serve(socket), "ScannerStandIn-session");
                session.setDaemon(true);
                session.start();
            }
            catch (IOException e)
            {
                return;
            }
        }
    }

    private void _serve(Socket socket)
    {
        try (socket)
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = in.readLine()) != null)
            {
                System.out.println("> " + line);
                String[] words = line.trim().split("\\s+");
                try
                {
                    _answer(words, out);
                }
                catch (RuntimeException e)
                {
                    out.write(("ERR " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
                }
                out.flush();
            }
        }
        catch (IOException e)
        {
            // The client went away.
        }
        m_Sessions.remove(socket);
    }

    private synchronized void _answer(String[] words, OutputStream out) throws IOException
    {
        String reply;
        switch (words[0].toUpperCase(Locale.ROOT))
        {
            case "VERSION":
                reply = "OK version=" + m_Version;
                break;
            case "CONFIG":
                String optics = words.length > 1 ? words[1] : "widefield";
                m_ExFilters = optics.equals("confocal") ? LASERS : optics.equals("confocal-nm") ? LASERS_NM : EX_FILTERS;
                m_EmFilters = optics.equals("confocal") ? LASER_EM_FILTERS : optics.equals("confocal-nm") ? LASER_NM_EM_FILTERS : EM_FILTERS;
                m_Ex = m_ExFilters[0][0];
                m_Em = m_EmFilters[0][0];
                reply = "OK ex=" + _list(m_ExFilters) + " em=" + _list(m_EmFilters) + " lenses=" + _lenses() + " polychroics="
                    + String.join(",", POLYCHROICS) + " rows=" + ROWS + " cols=" + COLUMNS + " pixel=6.5 maxvalue=65535 xmin=" + X_MIN
                    + " xmax=" + X_MAX + " ymin=" + Y_MIN + " ymax=" + Y_MAX + " zmin=" + Z_MIN + " zmax=" + Z_MAX + " liquid=true maxbinning=" + MAX_BINNING
                    + " sac=" + COLLARS + " immersion=true";
                break;
            case "STATUS":
                reply = "OK " + _status();
                break;
            case "MOVEZ":
                _requirePlate();
                m_Z = _clip(Double.parseDouble(words[1]), Z_MIN, Z_MAX);
                reply = "OK z=" + m_Z;
                break;
            case "MOVEXY":
                _requirePlate();
                m_X = _clip(Double.parseDouble(words[1]), X_MIN, X_MAX);
                m_Y = _clip(Double.parseDouble(words[2]), Y_MIN, Y_MAX);
                reply = "OK x=" + m_X + " y=" + m_Y;
                break;
            case "FILTERS":
                m_Ex = _filter(m_ExFilters, words[1]);
                m_Em = _filter(m_EmFilters, words[2]);
                reply = "OK ex=" + m_Ex + " em=" + m_Em;
                break;
            case "LENS":
                int lens = Integer.parseInt(words[1]);
                if (java.util.Arrays.stream(LENSES).noneMatch(id -> id == lens))
                {
                    throw new IllegalArgumentException("unknown lens " + lens);
                }
                m_Lens = lens;
                reply = "OK lens=" + m_Lens;
                break;
            case "POLYCHROIC":
                m_Polychroic = words[1];
                reply = "OK polychroic=" + m_Polychroic;
                break;
            case "COLLAR":
                if (!COLLARS.contains(words[1] + ":"))
                {
                    throw new IllegalArgumentException("lens " + words[1] + " has no correction collar");
                }
                m_Collar = Double.parseDouble(words[2]);
                reply = "OK collar=" + m_Collar;
                break;
            case "EJECT":
                m_DoorOpen = true;
                m_Z = Z_MIN;
                reply = "OK door=open";
                break;
            case "LOAD":
                m_DoorOpen = false;
                m_X = _clip(Double.parseDouble(words[1]), X_MIN, X_MAX);
                m_Y = _clip(Double.parseDouble(words[2]), Y_MIN, Y_MAX);
                m_Z = _clip(Double.parseDouble(words[3]), Z_MIN, Z_MAX);
                reply = "OK door=closed";
                break;
            case "LAF":
                _requirePlate();
                m_Z = words.length > 6 ? _laserAutoFocus(words) : FOCUS_Z;
                reply = "OK z=" + m_Z;
                break;
            case "BINNING":
                m_Binning = _binning(words[1]);
                reply = "OK binning=" + m_Binning;
                break;
            case "ROI":
                m_RoiRows = Integer.parseInt(words[1]);
                m_RoiColumns = Integer.parseInt(words[2]);
                reply = "OK roi=" + m_RoiRows + "," + m_RoiColumns;
                break;
            case "IMAGEAF":
                _requirePlate();
                double range = Double.parseDouble(words[1]);
                m_Z = _clip(_focusZ(), m_Z - range / 2, m_Z + range / 2);
                reply = "OK z=" + m_Z;
                break;
            case "LICENSE":
                reply = "OK licensed=" + ("edgeconfocal".equalsIgnoreCase(words[1]) && m_EdgeConfocalLicensed);
                break;
            case "LHSETVOLUME":
            case "LHGETVOLUME":
            case "LHMOVEFLUSH":
            case "LHMOVEWASH":
            case "LHMOVESAFE":
            case "LHPRIME":
            case "LHPUMP":
            case "LHAPPLYIMMERSION":
            case "LHREMOVEIMMERSION":
                reply = _liquidHandling(words);
                break;
            case "GALVOLIST":
                StringBuilder list = new StringBuilder("OK");
                m_Galvo.forEach((k, t) -> list.append(' ').append(k).append('=').append(t));
                reply = list.toString();
                break;
            case "GALVOUSE":
                m_GalvoInUse = Boolean.parseBoolean(words[1]);
                reply = "OK galvo=" + m_GalvoInUse;
                break;
            case "GALVOCAL":
                if (m_GalvoInUse)
                {
                    throw new IllegalStateException("the galvo must be fixed to calibrate the aperture");
                }
                String key = m_Lens + "." + _index(m_ExFilters, m_Ex);
                long time = Math.max(System.currentTimeMillis() / 1000, m_Galvo.getOrDefault(key, 0L) + 1);
                m_Galvo.put(key, time);
                reply = "OK key=" + key + " time=" + time;
                break;
            case "GALVOREMOVE":
                if (m_Galvo.remove(words[1]) == null)
                {
                    throw new IllegalArgumentException("no aperture calibration " + words[1]);
                }
                reply = "OK removed=" + words[1];
                break;
            case "EXPOSURE":
                m_Exposure = Double.parseDouble(words[1]);
                reply = "OK exposure=" + m_Exposure;
                break;
            case "SNAP":
                _requirePlate();
                m_Exposure = Double.parseDouble(words[1]);
                m_Binning = _binning(words[2]);
                if (words.length > 4)
                {
                    m_RoiRows = Integer.parseInt(words[3]);
                    m_RoiColumns = Integer.parseInt(words[4]);
                }
                _image(m_Binning, out, false);
                return;
            case "DARK":
                m_Exposure = Double.parseDouble(words[1]);
                _image(_binning(words[2]), out, true);
                return;
            case "LASERTIME":
                reply = "OK seconds=" + m_LaserHours[Integer.parseInt(words[1])] * 3600;
                break;
            case "HOMELASER":
                m_LaserHomings++;
                reply = "OK homed=" + Integer.toHexString(Integer.parseInt(words[1]));
                break;
            case "BULB":
                reply = "OK hours=" + m_BulbHours;
                break;
            case "RESTART":
                out.write("OK restarting\n".getBytes(StandardCharsets.UTF_8));
                _restart();
                return;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
        out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private String _status()
    {
        return "x=" + m_X + " y=" + m_Y + " z=" + m_Z + " door=" + (m_DoorOpen ? "open" : "closed") + " ex=" + m_Ex + " em=" + m_Em
            + " lens=" + m_Lens + " polychroic=" + m_Polychroic + " exposure=" + m_Exposure + " wash=" + m_Volume_ul[0]
            + " reagent=" + m_Volume_ul[1] + " needle=" + m_Needle + " immersion=" + m_ImmersionFluid_ul + " galvo=" + m_GalvoInUse
            + " binning=" + m_Binning + " roi=" + m_RoiRows + "," + m_RoiColumns + " collar=" + m_Collar;
    }

    /**
     * Runs a liquid-handling command on the bottles, the needle and the lens.
     */
    private String _liquidHandling(String[] words)
    {
        String verb = words[0].toUpperCase(Locale.ROOT);
        String command = String.join(" ", words);
        m_LiquidHandlingCommands.add(command);
        int bottle = words.length > 1 && !verb.equals("LHREMOVEIMMERSION") ? Integer.parseInt(words[1]) : 0;
        if (bottle < 0 || bottle > 1)
        {
            throw new IllegalArgumentException("unknown bottle " + bottle);
        }
        switch (verb)
        {
            case "LHSETVOLUME":
                m_InitialVolume_ul[bottle] = Integer.parseInt(words[2]);
                m_Volume_ul[bottle] = m_InitialVolume_ul[bottle];
                break;
            case "LHGETVOLUME":
                return "OK bottle=" + bottle + " initial=" + m_InitialVolume_ul[bottle] + " current=" + m_Volume_ul[bottle];
            case "LHMOVEFLUSH":
                m_Needle = "flush";
                break;
            case "LHMOVEWASH":
                m_Needle = "wash";
                break;
            case "LHMOVESAFE":
                m_Needle = "safe";
                break;
            case "LHPRIME":
            case "LHPUMP":
                if (m_Needle.equals("safe") || m_Needle.equals("lens"))
                {
                    throw new IllegalStateException("the needle is not over the waste port or the wash station");
                }
                _take(bottle, (verb.equals("LHPRIME") ? PRIME_UL[bottle] : PUMP_UL) + Integer.parseInt(words[2]));
                break;
            case "LHAPPLYIMMERSION":
                m_Needle = "lens";
                m_ImmersionFluid_ul += _take(bottle, Integer.parseInt(words[2]));
                break;
            default:
                m_Needle = "lens";
                m_ImmersionFluid_ul = Math.max(0, m_ImmersionFluid_ul - Integer.parseInt(words[1]));
                break;
        }
        return "OK needle=" + m_Needle + " wash=" + m_Volume_ul[0] + " reagent=" + m_Volume_ul[1] + " immersion=" + m_ImmersionFluid_ul;
    }

    /**
     * Takes the volume from the bottle, or what is left in it.
     * @return the volume taken.
     */
    private int _take(int bottle, int volume_ul)
    {
        int taken = Math.min(volume_ul, m_Volume_ul[bottle]);
        m_Volume_ul[bottle] -= taken;
        return taken;
    }

    /**
     * Back to the state of the start; every connection is closed, as when the controller stops.
     */
    private void _restart() throws IOException
    {
        m_Restarts++;
        m_X = X_MIN;
        m_Y = Y_MIN;
        m_Z = Z_MIN;
        m_DoorOpen = true;
        m_Ex = m_ExFilters[0][0];
        m_Em = m_EmFilters[0][0];
        m_Lens = LENSES[2];
        m_Polychroic = POLYCHROICS[0];
        m_Exposure = 0.1;
        for (Socket session : m_Sessions)
        {
            session.getOutputStream().flush();
            session.close();
        }
    }

    /**
     * Writes a synthetic image: spots on a dim background, as bright as the exposure and the
     * excitation filter make them and as sharp as the distance from focus lets them be; a
     * dark image is the background alone, as with the shutter closed.
     */
    private void _image(int binning, OutputStream out, boolean dark) throws IOException
    {
        int width = (m_RoiColumns > 0 ? Math.min(m_RoiColumns, COLUMNS) : COLUMNS) / binning;
        int height = (m_RoiRows > 0 ? Math.min(m_RoiRows, ROWS) : ROWS) / binning;
        double blur = 1 + Math.abs(m_Z - _focusZ()) / 10.0;
        double brightness = Math.min(1.0, m_Exposure / 0.5) * (1 + _index(m_ExFilters, m_Ex)) / m_ExFilters.length;
        byte[] pixels = new byte[width * height * 2];
        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col++)
            {
                double sx = (col * binning + m_X) % 64 - 32;
                double sy = (row * binning + m_Y) % 64 - 32;
                double spot = Math.exp(-(sx * sx + sy * sy) / (2 * 16 * blur * blur)) / blur;
                int value = (int) Math.min(65535, 200 + (dark ? (row * 31 + col * 17) % 7 : 60000 * brightness * spot));
                int offset = 2 * (row * width + col);
                pixels[offset] = (byte) value;
                pixels[offset + 1] = (byte) (value >> 8);
            }
        }
        String meta = "OK image\nZ:" + m_Z + "\nAcquisitionTime:" + m_Exposure + "\nTimeStampSecs:" + System.currentTimeMillis() / 1000.0
            + "\nWidth:" + width + "\nHeight:" + height + "\nSize:" + pixels.length + "\n.\n";
        out.write(meta.getBytes(StandardCharsets.UTF_8));
        out.write(pixels);
    }

    /**
     * Scans the range for the reflections of the plate bottom, the outer surface first.
     * @return the Z of the expected reflection plus the offset.
     */
    private double _laserAutoFocus(String[] words)
    {
        double start = Double.parseDouble(words[1]);
        double end = Double.parseDouble(words[2]);
        double offset = Double.parseDouble(words[3]);
        int expectedPeak = Integer.parseInt(words[4]);
        int numPeaks = Integer.parseInt(words[5]);
        double power = Double.parseDouble(words[6]);
        if (start > end)
        {
            throw new IllegalArgumentException("laser autofocus start Z " + start + " is above end Z " + end);
        }
        if (power <= 0)
        {
            throw new IllegalStateException("no reflection found: the laser power is 0");
        }
        java.util.List<Double> peaks = new java.util.ArrayList<>();
        for (double surface : new double[] { FOCUS_Z - BOTTOM_OPTICAL_THICKNESS, FOCUS_Z })
        {
            if (surface >= start && surface <= end)
            {
                peaks.add(surface);
            }
        }
        if (peaks.size() < numPeaks || expectedPeak < 0 || expectedPeak >= peaks.size())
        {
            throw new IllegalStateException("found " + peaks.size() + " reflections between " + start + " and " + end + ", expected "
                + numPeaks);
        }
        return _clip(peaks.get(expectedPeak) + offset, Z_MIN, Z_MAX);
    }

    private static int _binning(String value)
    {
        int binning = Integer.parseInt(value);
        if (binning < 1 || binning > MAX_BINNING)
        {
            throw new IllegalArgumentException("binning " + binning + " is not between 1 and " + MAX_BINNING);
        }
        return binning;
    }

    private double _focusZ()
    {
        return FOCUS_Z + FOCUS_SHIFTS[_index(m_ExFilters, m_Ex) % FOCUS_SHIFTS.length];
    }

    private void _requirePlate()
    {
        if (m_DoorOpen)
        {
            throw new IllegalStateException("no plate is loaded");
        }
    }

    private static double _clip(double value, double min, double max)
    {
        return Math.max(min, Math.min(max, value));
    }

    private static String _filter(String[][] wheel, String name)
    {
        if (_index(wheel, name) < 0)
        {
            throw new IllegalArgumentException("unknown filter " + name);
        }
        return name;
    }

    private static int _index(String[][] wheel, String name)
    {
        for (int i = 0; i < wheel.length; i++)
        {
            if (wheel[i][0].equals(name))
            {
                return i;
            }
        }
        return -1;
    }

    private static String _list(String[][] wheel)
    {
        StringBuilder list = new StringBuilder();
        for (String[] filter : wheel)
        {
            list.append(list.length() > 0 ? "," : "").append(filter[0]).append(':').append(filter[1]);
        }
        return list.toString();
    }

    private static String _lenses()
    {
        StringBuilder list = new StringBuilder();
        for (int id : LENSES)
        {
            list.append(list.length() > 0 ? "," : "").append(id);
        }
        return list.toString();
    }
}
