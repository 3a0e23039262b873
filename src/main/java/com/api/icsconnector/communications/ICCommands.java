/*
 * Talks to the instrument over one TCP socket in a line-based text protocol. Each wrapper builds a
 * command line; command sends it and parses the key=value words of the OK reply, and image also
 * reads meta lines and a raw pixel block. _request writes the line and checks the first reply
 * line, and _readLine collects bytes up to a newline. Both command and image are synchronized, so
 * one thread's request and its reply never interleave with another's. The static clip helpers need
 * no connection.
 */
package com.api.icsconnector.communications;

import com.api.applications.boxer.data.GalvoCoords;
import com.api.framework.util.Debug;
import com.api.icsconnector.events.ICScannerEvent;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICLiquidHandling;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.hardware.ICSlide;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The instrument's command set, over one TCP connection. A request is one text line
 * "COMMAND arg ..."; the answer is one line "OK key=value ..." or "ERR message"; an image answer
 * "OK image" is followed by meta lines "tag:value", a line ".", and Size bytes of pixels.
 */
public class ICCommands
{
    /**
     * One connection, owned by this object for its whole life; close() ends it.
     */
    private Socket m_Socket;
    /**
     * A DataInputStream, so that the pixel block can be read with readFully.
     */
    private DataInputStream m_In;
    private OutputStream m_Out;

    /**
     * Connects to the instrument.
     */
    public ICCommands(String host, int port) throws IOException
    {
        // Connects in the constructor, so an unreachable host throws here and no half-built object
        // is left.
        m_Socket = new Socket(host, port);
        m_In = new DataInputStream(m_Socket.getInputStream());
        m_Out = m_Socket.getOutputStream();
    }

    /**
     * Clips a Z position to the stage's scannable range for the lens, in client coordinates.
     */
    public static double clipZCoord_cc(double z_cc, ICSlide slide, ICLen lens)
    {
        // Uses the slide's bounds for this lens: with a range of 0 to 50, 60 becomes 50 and -3
        // becomes 0.
        return Math.max(slide.getScanBoundMinZ_cc(lens), Math.min(slide.getScanBoundMaxZ_cc(lens), z_cc));
    }

    /**
     * Clips a Z position, in client coordinates, to limits in instrument coordinates.
     * @param zShift the lens Z shift, instrument minus client coordinates
     * @param axis the axis name told when the position is clipped
     * @param tell whether a clipped position is logged
     * @return the clipped position, in client coordinates.
     */
    public static double clipZCoord_cc(double z_cc, double min_sc, double max_sc, double zShift, String axis, boolean tell)
    {
        // Clipping happens in instrument coordinates: z_cc 10 with shift 5 and max_sc 12 gives
        // z_sc 12, and 7 is returned and logged.
        double z_sc = Math.max(min_sc, Math.min(max_sc, z_cc + zShift));
        // The exact compare works because an unclipped value is the same double it was computed
        // from.
        if (tell && z_sc != z_cc + zShift)
        {
            Debug.debug(axis + " " + z_cc + " clipped to " + (z_sc - zShift));
        }
        return z_sc - zShift;
    }

    /**
     * Sends a command and answers the values of its reply.
     * @throws IOException when the connection fails or the instrument refuses the command.
     */
    public synchronized Map<String, String> command(String line) throws IOException
    {
        // _request has already thrown unless the reply starts with OK, so the reply has at least
        // two characters.
        String reply = _request(line);
        Map<String, String> values = new LinkedHashMap<>();
        // Drops the OK and splits the rest on whitespace: "OK hours=12.5 ready" yields
        // {hours=12.5}.
        for (String word : reply.substring(2).trim().split("\\s+"))
        {
            int equals = word.indexOf('=');
            // Words with no '=', or starting with one, are skipped. A repeated key keeps its last
            // value, and LinkedHashMap keeps the reply's order.
            if (equals > 0)
            {
                values.put(word.substring(0, equals), word.substring(equals + 1));
            }
        }
        return values;
    }

    /**
     * Sends a command whose reply is an image.
     * @return the meta lines, and the pixels as the last element's bytes.
     */
    public synchronized ScanResponse image(String line) throws IOException
    {
        _request(line);
        List<String> meta = new ArrayList<>();
        int size = 0;
        // Meta lines run up to a line holding only a dot, which is not stored; if the dot never
        // comes, _readLine throws when the connection closes.
        for (String metaLine = _readLine(); !metaLine.equals("."); metaLine = _readLine())
        {
            meta.add(metaLine);
            if (metaLine.startsWith("Size:"))
            {
                // The Size line also stays among the meta lines; with no Size line, the pixel
                // array is empty.
                size = Integer.parseInt(metaLine.substring(5).trim());
            }
        }
        byte[] pixels = new byte[size];
        // readFully blocks until all size bytes arrive, and throws EOFException if the stream ends
        // first.
        m_In.readFully(pixels);
        return new ScanResponse(meta.toArray(new String[0]), pixels);
    }

    /**
     * Moves the named excitation and emission filters into the light path.
     */
    public void setFilters(String exFilterName, String emFilterName) throws IOException
    {
        command("FILTERS " + exFilterName + " " + emFilterName);
    }

    /**
     * @return how long the laser's driver electronics have been enabled, in seconds.
     * @param laser the laser's index, 0 to 3.
     */
    public double getLaserEnabledTime_sec(int laser) throws IOException
    {
        // A reply without seconds makes parseDouble throw NullPointerException; a value that is
        // not a number gives NumberFormatException.
        return Double.parseDouble(command("LASERTIME " + laser).get("seconds"));
    }

    /**
     * Moves the beams of the lasers to their last known home positions.
     * @param laserMask one bit per laser; 0xFFFFFFFF (-1) homes them all.
     */
    public void homeExLaser(int laserMask) throws IOException
    {
        // The mask goes out as a signed decimal, so all bits set is sent as -1.
        command("HOMELASER " + laserMask);
    }

    /**
     * @return how long the lamp has been on, in hours.
     */
    public double getBulbAge_hours() throws IOException
    {
        return Double.parseDouble(command("BULB").get("hours"));
    }

    /**
     * Sets the volume of fluid in a bottle (ICLiquidHandling.LIQUID_HANDLING_SOURCE_*), as it was
     * just filled: its initial and current volumes become the given one.
     */
    public void liquidHandlingSetVolume(int bottle, int volume_ul) throws IOException
    {
        command("LHSETVOLUME " + bottle + " " + volume_ul);
    }

    /**
     * Reads a bottle's initial and current volumes into the shared ICLiquidHandling.
     * @param notify when true, scanner event 11 tells the listeners, with the bottle as source.
     */
    public void liquidHandlingGetVolume(int bottle, boolean notify) throws IOException
    {
        Map<String, String> volumes = command("LHGETVOLUME " + bottle);
        // Both keys must be in the reply; a missing one makes parseInt throw NumberFormatException
        // before anything is stored.
        int initial_ul = Integer.parseInt(volumes.get("initial"));
        int current_ul = Integer.parseInt(volumes.get("current"));
        ICLiquidHandling liquidHandling = ICScanner.getSharedInstance().getICLiquidHandling();
        // Any bottle other than the wash bottle updates the reagent bottle's volumes.
        if (bottle == ICLiquidHandling.LIQUID_HANDLING_SOURCE_WASH_BOTTLE)
        {
            liquidHandling.setWashBottleInitialVol_ul(initial_ul);
            liquidHandling.setWashBottleCurrentVol_ul(current_ul);
        }
        else
        {
            liquidHandling.setReagentBottleInitialVol_ul(initial_ul);
            liquidHandling.setReagentBottleCurrentVol_ul(current_ul);
        }
        // The event fires after both volumes are stored, so listeners read the new values.
        if (notify)
        {
            ICScanner.getSharedInstance().fireScannerEvent(Integer.valueOf(bottle), ICScannerEvent.EID_BOTTLE_VOLUME);
        }
    }

    /**
     * Pumps the fluid from the bottle to the needle, plus the extra volume; the needle must be over
     * the waste port or the wash station.
     */
    public void liquidHandlingPrime(int bottle, int extraVolume_ul) throws IOException
    {
        command("LHPRIME " + bottle + " " + extraVolume_ul);
    }

    /**
     * Pumps the fluid from the selection valve to the needle, plus the extra volume; the needle must
     * be over the waste port or the wash station.
     */
    public void liquidHandlingPump(int bottle, int extraVolume_ul) throws IOException
    {
        command("LHPUMP " + bottle + " " + extraVolume_ul);
    }

    /**
     * Moves the needle over the waste (flush) port.
     */
    public void liquidHandlingMoveFlush() throws IOException
    {
        command("LHMOVEFLUSH");
    }

    /**
     * Moves the needle to the wash station.
     */
    public void liquidHandlingMoveWash() throws IOException
    {
        command("LHMOVEWASH");
    }

    /**
     * Puts the volume of fluid from the bottle on the objective lens.
     */
    public void liquidHandlingApplyImmersion(int bottle, int volume_ul) throws IOException
    {
        command("LHAPPLYIMMERSION " + bottle + " " + volume_ul);
    }

    /**
     * Takes up to the volume of immersion fluid off the objective lens, into the waste.
     */
    public void liquidHandlingRemoveImmersion(int volume_ul) throws IOException
    {
        command("LHREMOVEIMMERSION " + volume_ul);
    }

    /**
     * Parks the needle where the stage can move freely.
     */
    public void moveLiquidHandlingNeedleToSafePosition() throws IOException
    {
        command("LHMOVESAFE");
    }

    /**
     * @return the instrument's aperture (galvo) calibrations, by the GalvoKey string
     *         "lensId.exFilterIndex".
     */
    public HashMap<String, GalvoCoords> galvoGetAgsCoords() throws IOException
    {
        HashMap<String, GalvoCoords> map = new HashMap<>();
        // Each key=value word of the reply becomes one entry with only its time field filled; a
        // value that is not a number throws NumberFormatException.
        for (Map.Entry<String, String> entry : command("GALVOLIST").entrySet())
        {
            GalvoCoords coords = new GalvoCoords();
            coords.time = Double.parseDouble(entry.getValue());
            map.put(entry.getKey(), coords);
        }
        return map;
    }

    /**
     * Deletes the instrument's aperture calibration of the GalvoKey string.
     */
    public void galvoRemoveAgsCoords(String key) throws IOException
    {
        command("GALVOREMOVE " + key);
    }

    /**
     * Lets the galvo sweep the illumination line (true), or holds it fixed (false).
     */
    public void psUseGalvo(boolean useGalvo) throws IOException
    {
        // The boolean is sent as the word true or false.
        command("GALVOUSE " + useGalvo);
    }

    /**
     * Calibrates the aperture for the lens and excitation filter in the light path, while the
     * galvo is held fixed, and stores the result on the instrument.
     * @return the new calibration.
     */
    public GalvoCoords galvoRefreshAgsCoords() throws IOException
    {
        GalvoCoords coords = new GalvoCoords();
        // As in the list, only the time of the new calibration comes from the reply.
        coords.time = Double.parseDouble(command("GALVOCAL").get("time"));
        return coords;
    }

    public void close() throws IOException
    {
        // Closing the socket also closes both of its streams, so later commands throw.
        m_Socket.close();
    }

    private String _request(String line) throws IOException
    {
        // The line goes out as UTF-8 with a bare newline; flush sends the request before the reply
        // is awaited.
        m_Out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        m_Out.flush();
        String reply = _readLine();
        if (!reply.startsWith("OK"))
        {
            // An ERR reply becomes an IOException carrying the instrument's message; any other
            // reply not starting with OK carries the whole line.
            throw new IOException(reply.startsWith("ERR ") ? reply.substring(4) : "Unexpected reply: " + reply);
        }
        return reply;
    }

    private String _readLine() throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads one byte at a time, so no bytes past the newline are taken from m_In; image then
        // reads those bytes as pixels.
        for (int b = m_In.read(); b != '\n'; b = m_In.read())
        {
            if (b < 0)
            {
                // End of stream in the middle of a line is an error rather than a short line.
                throw new IOException("The instrument closed the connection");
            }
            line.write(b);
        }
        // Decoding the collected bytes as a whole keeps multi-byte UTF-8 characters intact; the
        // newline is not included.
        return line.toString(StandardCharsets.UTF_8);
    }

    /**
     * An image answer: its meta lines and its pixels.
     */
    public static class ScanResponse
    {
        private String[] m_Meta;
        private byte[] m_Pixels;

        public ScanResponse(String[] meta, byte[] pixels)
        {
            // Stores the arrays as given; getMeta and getPixels return them without copying.
            m_Meta = meta;
            m_Pixels = pixels;
        }

        public String[] getMeta()
        {
            return m_Meta;
        }

        public byte[] getPixels()
        {
            return m_Pixels;
        }
    }
}
