/*
 * Serves color maps to display code from one shared instance. It holds a fixed list of maps looked
 * up by name or display name, the user's preferred default read from the preferences, and
 * per-channel variants of the auto map whose hue comes from the emission a channel label names.
 * Variants are built on first request and cached by trimmed label for the life of the instance,
 * and getColorMapAtIndex puts the current default first for pickers.
 */
package com.api.tools.color;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.framework.applications.BaseApplication;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the display color maps: "Monochrome" (grey ramp) and "Auto Color HDR", which colors each
 * channel after the emission named in its channel label ("excitation | emission", e.g.
 * "DAPI | DAPI"). Shared through getSharedInstance().
 */
public class ColorMapManager
{
    /** Grey ramp. */
    private static final String MONOCHROME = "Monochrome";

    /** Per-channel hue ramp running on to white; the default when the user has chosen none. */
    private static final String AUTO_COLOR_HDR = "Auto Color HDR";

    /** Fraction of the display range at which an HDR map reaches its hue. */
    private static final double HDR_KNEE = 0.75;

    /** Nominal emission peaks (nm) of the dye and filter names found in channel labels. */
    private static final String[][] EMISSION_KEYWORDS =
    {
        { "dapi", "455" }, { "hoechst", "460" }, { "bfp", "450" }, { "cfp", "475" },
        { "gfp", "510" }, { "fitc", "525" }, { "yfp", "530" }, { "cy3", "570" },
        { "tritc", "575" }, { "dsred", "590" }, { "rfp", "590" }, { "mcherry", "610" },
        { "texasred", "615" }, { "texas red", "615" }, { "cy5", "670" }, { "cy7", "775" },
    };

    /** A wavelength written in a label, e.g. "525/36". */
    private static final Pattern WAVELENGTH_PATTERN = Pattern.compile("(?<!\\d)([3-7]\\d\\d)(?!\\d)");

    /**
     * Created on first use under the class lock in getSharedInstance and never replaced
     * afterwards.
     */
    private static ColorMapManager s_SharedInstance = null;

    /** The named maps, in the order they are offered. */
    private final List<ColorMapModel> m_ColorMaps;

    /** Auto Color HDR maps by channel label, built on first request. */
    private final Map<String, ColorMapModel> m_ChannelColorMaps = new HashMap<>();

    /**
     * Private, so getSharedInstance is the only way to obtain a manager.
     */
    private ColorMapManager()
    {
        // Without a channel there is no hue to pick, so the plain auto map is grey too; it differs
        // from Monochrome by name only.
        m_ColorMaps = Collections.unmodifiableList(Arrays.asList(
                new ColorMapModel(MONOCHROME, MONOCHROME, Color.white, 1.0),
                new ColorMapModel(AUTO_COLOR_HDR, AUTO_COLOR_HDR, Color.white, 1.0)));
    }

    /**
     * @return the one manager
     */
    public static synchronized ColorMapManager getSharedInstance()
    {
        if (s_SharedInstance == null)
        {
            s_SharedInstance = new ColorMapManager();
        }
        return s_SharedInstance;
    }

    /**
     * The map named by the user's "Default Display Method" preference. "Auto Color HDR" when no
     * application is running, no name is stored, or the stored name is unknown.
     *
     * @return the default map (shared instance; clone it before keeping a private copy)
     */
    public static ColorMapModel getDefaultColorMap()
    {
        ColorMapManager manager = getSharedInstance();
        // A stored name that matches no map gives null here, and the auto map is used instead.
        ColorMapModel colorMap = manager.getColorMap(_getUserDefaultColorMapName());
        return (colorMap != null) ? colorMap : manager.getColorMap(AUTO_COLOR_HDR);
    }

    /**
     * @return the grey ramp map
     */
    public static ColorMapModel getMonochromeColorMap()
    {
        return getSharedInstance().getColorMap(MONOCHROME);
    }

    /**
     * @param name name or display name of a map, e.g. "Monochrome" or "Auto Color HDR"
     * @return the map, or null if there is none of that name
     */
    public ColorMapModel getColorMap(String name)
    {
        // Null matches nothing, so callers get null instead of a NullPointerException from equals.
        if (name == null)
        {
            return null;
        }
        for (ColorMapModel colorMap : m_ColorMaps)
        {
            // The first map whose name or display name matches is returned; both maps use the same
            // string for name and display name.
            if (name.equals(colorMap.getName()) || name.equals(colorMap.getDisplayName()))
            {
                return colorMap;
            }
        }
        return null;
    }

    /**
     * The map to use for one channel. For "Auto Color HDR" it ramps to the hue of the emission in
     * the channel label, then on to white; a label without a known emission gets the grey auto
     * map. Every other map is the same for all channels.
     *
     * @param name         name or display name of a map
     * @param channelLabel the channel label, e.g. "FITC | FITC"; may be null
     * @return the map, or null if there is none of that name
     */
    public synchronized ColorMapModel getColorMap(String name, String channelLabel)
    {
        ColorMapModel colorMap = getColorMap(name);
        // Only the auto map varies by channel; any other name, an unknown name or a blank label
        // returns the plain lookup unchanged.
        if (colorMap == null || !AUTO_COLOR_HDR.equals(colorMap.getName())
                || channelLabel == null || channelLabel.trim().isEmpty())
        {
            return colorMap;
        }
        String label = channelLabel.trim();
        // The method is synchronized because this HashMap is shared by every caller of the single
        // instance.
        ColorMapModel channelMap = m_ChannelColorMaps.get(label);
        if (channelMap == null)
        {
            Color hue = _getChannelColor(label);
            // The name carries the label so that maps of different channels differ by name.
            channelMap = (hue == null) ? colorMap
                    : new ColorMapModel(AUTO_COLOR_HDR + ": " + label, AUTO_COLOR_HDR, hue, HDR_KNEE);
            // A label with no hue caches the plain auto map itself, so a later call for that label
            // skips the parsing; e.g. "Brightfield" gets the grey auto map.
            m_ChannelColorMaps.put(label, channelMap);
        }
        return channelMap;
    }

    /**
     * Index 0 is the user's default map (what a new viewer shows); the other maps follow in their
     * fixed order.
     *
     * @param index position of the map
     * @return the map at index
     * @throws IndexOutOfBoundsException if there is no map at index
     */
    public ColorMapModel getColorMapAtIndex(int index)
    {
        // Rebuilt on every call because the default follows the preference; with "Monochrome"
        // stored, index 0 is Monochrome and index 1 is Auto Color HDR.
        List<ColorMapModel> ordered = new ArrayList<>(m_ColorMaps);
        ColorMapModel defaultMap = getDefaultColorMap();
        ordered.remove(defaultMap);
        ordered.add(0, defaultMap);
        return ordered.get(index);
    }

    /**
     * The stored preference, read only while an application runs: PreferenceConfigInfo builds its
     * file paths from the running application.
     */
    private static String _getUserDefaultColorMapName()
    {
        if (BaseApplication.getInstance() == null)
        {
            return AUTO_COLOR_HDR;
        }
        String name = PreferenceConfigInfo.getSharedInstance().getUserDefaultColorMapName();
        // A blank stored name counts as none, and surrounding spaces are trimmed before the name
        // is looked up.
        return (name == null || name.trim().isEmpty()) ? AUTO_COLOR_HDR : name.trim();
    }

    /**
     * Hue for a channel label: from the emission part (after the last "|") if it names a known
     * dye or a wavelength, else from the whole label. Null when neither does (e.g. Brightfield).
     */
    private static Color _getChannelColor(String label)
    {
        int bar = label.lastIndexOf('|');
        // The emission part is tried first, so "DAPI | FITC" gets FITC's 525 nm; the whole label
        // is the fallback, e.g. for a label with no bar.
        int nm = (bar >= 0) ? _getEmissionWavelength(label.substring(bar + 1)) : -1;
        if (nm < 0)
        {
            nm = _getEmissionWavelength(label);
        }
        return (nm < 0) ? null : _wavelengthToColor(nm);
    }

    /**
     * Emission wavelength in nm named by the text, or -1. Known names win over numbers, so
     * "Cy5 705" is read as Cy5.
     */
    private static int _getEmissionWavelength(String text)
    {
        String lower = text.toLowerCase(Locale.ROOT);
        // Keywords are matched as substrings in table order, and the first one found decides; e.g.
        // "EGFP" matches the gfp entry.
        for (String[] entry : EMISSION_KEYWORDS)
        {
            if (lower.contains(entry[0]))
            {
                return Integer.parseInt(entry[1]);
            }
        }
        Matcher matcher = WAVELENGTH_PATTERN.matcher(lower);
        // The pattern takes only three-digit numbers from 300 to 799 that are not part of a longer
        // number, so "525/36" yields 525 and "1525" yields nothing. Values outside 380 to 780 are
        // skipped, and the next number is tried.
        while (matcher.find())
        {
            int nm = Integer.parseInt(matcher.group(1));
            if (nm >= 380 && nm <= 780)
            {
                return nm;
            }
        }
        return -1;
    }

    /**
     * Full-brightness display color of a wavelength. Piecewise linear like the visible spectrum,
     * but with the yellow-to-red stretch moved towards blue so dyes get their usual
     * pseudo-colors (Cy3 amber, dsRed orange-red, Texas Red red, rather than yellow). Far red and
     * beyond have no usable visible hue; they get magenta so that they stay apart from red
     * channels.
     */
    private static Color _wavelengthToColor(int nm)
    {
        float r;
        float g;
        float b;
        // In each band one component is held at full and another ramps linearly, so neighbouring
        // bands meet in the same colour; e.g. 475 nm gives green 0.7 with full blue, and 510 nm
        // gives pure green.
        if (nm < 440)
        {
            // The clamp keeps r within 0 to 1, because below 380 nm it would pass 1, which
            // Color(float, float, float) rejects.
            r = Math.max(0f, Math.min(1f, (440 - nm) / 60f));
            g = 0f;
            b = 1f;
        }
        else if (nm < 490)
        {
            r = 0f;
            g = (nm - 440) / 50f;
            b = 1f;
        }
        else if (nm < 500)
        {
            r = 0f;
            g = 1f;
            b = (500 - nm) / 10f;
        }
        else if (nm < 530)
        {
            r = 0f;
            g = 1f;
            b = 0f;
        }
        else if (nm < 565)
        {
            r = (nm - 530) / 35f;
            g = 1f;
            b = 0f;
        }
        else if (nm < 600)
        {
            // e.g. Cy3 at 570 nm gives red 1 and green (600 - 570) / 35 ≈ 0.86, an amber.
            r = 1f;
            g = (600 - nm) / 35f;
            b = 0f;
        }
        else if (nm <= 660)
        {
            // mCherry at 610 nm and Texas Red at 615 nm land here as pure red.
            r = 1f;
            g = 0f;
            b = 0f;
        }
        else
        {
            // Above 660 nm, e.g. Cy5 at 670, red and blue are both full.
            r = 1f;
            g = 0f;
            b = 1f;
        }
        return new Color(r, g, b);
    }
}
