/*
 * Reads one properties file from the configuration folder, once, in the constructor, and answers
 * typed lookups over it. Every getter parses its key on each call and falls back to a built-in
 * default when the key is absent. Scanner host, port and program folders also let a JVM system
 * property override the file. The comma list of browsers becomes DownloadUrl objects at
 * construction and is kept. A missing or unreadable file leaves the settings empty, so every
 * getter then returns its default.
 */
package com.api.applications.boxer.config;

import com.api.framework.util.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The application settings, read from application.properties in the configuration folder.
 */
public class BoxerApplicationConfigInfo
{
    public static final String FILE_NAME = "application.properties";

    /**
     * Stays empty when the file cannot be read. It is loaded only once, so later edits to the file
     * need a new instance.
     */
    private Properties m_Settings = new Properties();
    /**
     * Filled once by the constructor from the browsers setting, in the order listed.
     */
    private List<DownloadUrl> m_DownloadUrls = new ArrayList<>();

    public BoxerApplicationConfigInfo(File configFolder)
    {
        File file = new File(configFolder, FILE_NAME);
        // try-with-resources closes the stream even when load fails.
        try (InputStream in = new FileInputStream(file))
        {
            m_Settings.load(in);
        }
        catch (IOException e)
        {
            Debug.warn(this, "Cannot read the application settings " + file, e);
        }
        // An absent key splits into one empty name, which the blank test skips. A list such as "a,
        // ,b" yields a and b, trimmed.
        for (String name : m_Settings.getProperty("browsers", "").split(","))
        {
            if (!name.isBlank())
            {
                m_DownloadUrls.add(new DownloadUrl(name.trim()));
            }
        }
    }

    /**
     * @return the browsers the download site may be opened with.
     */
    public List<DownloadUrl> getDownloadUrls()
    {
        // Returns the instance's own list, so changes a caller makes to it show up in
        // getDownloadUrl.
        return m_DownloadUrls;
    }

    /**
     * @return the browser of the given name, or null when the settings do not list it.
     */
    public DownloadUrl getDownloadUrl(String name)
    {
        for (DownloadUrl url : m_DownloadUrls)
        {
            // The comparison is exact and case-sensitive, and the first match wins, so of two
            // entries with one name only the earlier is ever returned.
            if (url.getName().equals(name))
            {
                return url;
            }
        }
        return null;
    }

    /**
     * @return the scanner's host: the start argument scannerhost, else the setting scanner.host.
     */
    public String getScannerHostname()
    {
        // Precedence is the system property, then the file's setting, then localhost.
        return System.getProperty("boxer.scannerhost", m_Settings.getProperty("scanner.host", "localhost"));
    }

    /**
     * @return the scanner's port: the start argument scannerport, else the setting scanner.port.
     */
    public int getScannerPort()
    {
        // Same precedence as the host, with default 4500. A value Integer.parseInt cannot read
        // throws NumberFormatException here, not at construction.
        return Integer.parseInt(System.getProperty("boxer.scannerport", m_Settings.getProperty("scanner.port", "4500")));
    }

    /**
     * @return the shortest exposure, in seconds.
     */
    public double getMinExposureTime_secs()
    {
        return _double("exposure.min", 0.001);
    }

    /**
     * @return the shortest exposure for the excitation filter (setting exposure.min.FILTER), in
     *         seconds.
     */
    public double getMinExposureTime_secs(String exFilterName)
    {
        // With filter name X the key is exposure.min.X. If it is absent, the general minimum is
        // used, which itself falls back to 0.001.
        return _double("exposure.min." + exFilterName, getMinExposureTime_secs());
    }

    /**
     * @return the bottom height of slide holders that give none (setting slideholder.bottomheight),
     *         in micrometres.
     */
    public double getSlideHolderBottomHeight()
    {
        return _double("slideholder.bottomheight", 1000.0);
    }

    /**
     * @return the exposure of autofocus images, in seconds.
     */
    public double getMinAutoFocusExposureTime_secs()
    {
        return _double("autofocus.exposure", 0.01);
    }

    /**
     * @return the longest exposure, in seconds.
     */
    public double getMaxExposureTime_secs()
    {
        return _double("exposure.max", 10.0);
    }

    /**
     * @return the exposure spinner's step, in seconds.
     */
    public double getStepExposureTime_secs()
    {
        return _double("exposure.step", 0.01);
    }

    /**
     * @return the lowest channel focus offset, in micrometres.
     */
    public double getMinZOffset()
    {
        return _double("zoffset.min", -500.0);
    }

    /**
     * @return the highest channel focus offset, in micrometres.
     */
    public double getMaxZOffset()
    {
        return _double("zoffset.max", 500.0);
    }

    /**
     * @return the focus offset spinner's step, in micrometres.
     */
    public double getZOffsetIncreaseStep()
    {
        return _double("zoffset.step", 0.5);
    }

    /**
     * @return the fewest Z slices of a channel's stack.
     */
    public int getMinZScan()
    {
        // Integer settings go through _double and a cast, so "50.0" is accepted and "50.9"
        // truncates to 50.
        return (int) _double("zscan.min", 1);
    }

    /**
     * @return the most Z slices of a channel's stack.
     */
    public int getMaxZScan()
    {
        return (int) _double("zscan.max", 100);
    }

    /**
     * @return the smallest step between Z slices, in micrometres.
     */
    public double getMinZStep_um()
    {
        return _double("zstep.min", 0.1);
    }

    /**
     * @return the largest step between Z slices, in micrometres.
     */
    public double getMaxZStep_um()
    {
        return _double("zstep.max", 2.0);
    }

    /**
     * @return the plate temperature a disconnected heater sensor reports, in degrees Celsius.
     */
    public double getPlateHeatingSetPointDisconnectedSignal()
    {
        return _double("plateheating.disconnected", 100.0);
    }

    /**
     * @return the narrowest thumbnail of acquired images offered, in pixels.
     */
    public int getAcqThumbnailMinWidth()
    {
        return (int) _double("acq.thumbnail.min.width", 32);
    }

    /**
     * @return the lowest thumbnail of acquired images offered, in pixels.
     */
    public int getAcqThumbnailMinHeight()
    {
        return (int) _double("acq.thumbnail.min.height", 32);
    }

    /**
     * @return the widest thumbnail of acquired images offered, in pixels.
     */
    public int getAcqThumbnailMaxWidth()
    {
        return (int) _double("acq.thumbnail.max.width", 512);
    }

    /**
     * @return the highest thumbnail of acquired images offered, in pixels.
     */
    public int getAcqThumbnailMaxHeight()
    {
        return (int) _double("acq.thumbnail.max.height", 512);
    }

    /**
     * @return when images saved to the network are deleted here: after each copy, or when the
     *         plate is complete.
     */
    public BoxerConfigConstants.SaveToNetworkDeletePolicy getDeletePolicy()
    {
        // valueOf needs the exact, case-sensitive constant name. Any other text throws
        // IllegalArgumentException on every call.
        return BoxerConfigConstants.SaveToNetworkDeletePolicy.valueOf(m_Settings.getProperty("savetonetwork.deletepolicy", "DELETE_ON_COPY"));
    }

    /**
     * @return the width of the data review thumbnails offered by default, in pixels
     */
    public int getDrThumbnailDefWidth()
    {
        return (int) _double("dr.thumbnail.def.width", 128);
    }

    /**
     * @return the height of the data review thumbnails offered by default, in pixels
     */
    public int getDrThumbnailDefHeight()
    {
        return (int) _double("dr.thumbnail.def.height", 128);
    }

    /**
     * @return the confocal aperture rows of a fully open aperture.
     */
    public int getOpenApertureNumRows()
    {
        return (int) _double("aperture.open.rows", 49);
    }

    /**
     * @return the folders outside programs (the file transfer and terminal programs) are looked
     *         for in: the start argument programspath, else the setting programs.path, a list
     *         separated by the path separator; relative folders are under the application folder.
     */
    public String[] getProgramFolders()
    {
        // The split uses the platform's path separator, colon on Unix and semicolon on Windows.
        // The default yields the single folder bin.
        return System.getProperty("boxer.programspath", m_Settings.getProperty("programs.path", "bin")).split(java.io.File.pathSeparator);
    }

    /**
     * @return the hours a lamp lasts; the user is told to replace one that has been on longer.
     */
    public double getBulbLifetime_hours()
    {
        return _double("bulb.lifetime.hours", 2000);
    }

    /**
     * @return the share of the bottom's optical thickness that two laser autofocus reflections
     *         must at least be apart.
     */
    public double getLAF_MinPeakSeparationFactor()
    {
        // With the default 0.8 and a 300 µm optical bottom, the two reflections must be at least
        // 240 µm apart.
        return _double("laf.minpeakseparation", 0.8);
    }

    /**
     * @return the volume of a full wash bottle, in ml, which Refill sets.
     */
    public float getWashBottleVol_ml()
    {
        return (float) _double("liquidhandling.washbottle.ml", 500.0);
    }

    /**
     * @return the volume of a full reagent bottle, in ml, which Refill sets.
     */
    public float getReagentBottleVol_ml()
    {
        return (float) _double("liquidhandling.reagentbottle.ml", 250.0);
    }

    /**
     * @return the slowest aspiration flow rate, in microlitres per second.
     */
    public double getLiquidHandlingMinFlowRate()
    {
        return _double("liquidhandling.flowrate.min", 10.0);
    }

    /**
     * @return the fastest aspiration flow rate, in microlitres per second.
     */
    public double getLiquidHandlingMaxFlowRate()
    {
        return _double("liquidhandling.flowrate.max", 150.0);
    }

    private double _double(String key, double defaultValue)
    {
        // The default is turned into text and parsed back, which gives the same double. A setting
        // that is not a number throws NumberFormatException from whichever getter asked.
        return Double.parseDouble(m_Settings.getProperty(key, String.valueOf(defaultValue)));
    }

    /**
     * Prints the settings.
     */
    public void showInfo()
    {
        // Properties is a hash table, so entries print in no fixed order, each on its own line
        // indented by one space.
        m_Settings.forEach((key, value) -> System.out.println(" " + key + " = " + value));
    }
}
