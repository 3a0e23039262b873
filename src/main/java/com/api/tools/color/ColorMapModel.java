/*
 * Builds one 256-entry display lookup table per named map and only reads it afterwards. The
 * constructor checks the hue and knee and computes the ramp once through _buildRamp. getColorMap
 * and clone both copy the array, so no caller can alter the stored table. equals and hashCode
 * compare the names and the table contents together, so two maps built separately from the same
 * inputs are equal.
 */
package com.api.tools.color;

import java.awt.Color;
import java.util.Arrays;
import java.util.Objects;

/**
 * A named display color lookup table: one opaque RGB entry for each of the 256 display values
 * that a scaled 16-bit image is reduced to. The table is a ramp from black to a hue, optionally
 * running on to white above a knee so the brightest values stay apart (the "HDR" maps).
 * Instances are not changed after they are built, so the manager may hand out shared ones.
 */
public class ColorMapModel implements Cloneable
{
    /** Entries in every lookup table, one per 8-bit display value. */
    static final int MAP_SIZE = 256;

    /** Unique name; DisplayScalingModel compares it to tell maps apart. */
    private String m_Name;

    /** Name shown to the user and stored as the default map preference. */
    private String m_DisplayName;

    /** Packed 0xAARRGGBB entries, alpha always 0xFF. */
    private int[] m_ColorMap;

    /**
     * Builds the ramp for a hue.
     *
     * @param name        unique name of the map
     * @param displayName name shown to the user
     * @param hue         color reached at the knee
     * @param knee        fraction (0 to 1] of the range at which the hue is reached; above it the
     *                    entries run on to white. 1 gives a plain black-to-hue ramp.
     */
    ColorMapModel(String name, String displayName, Color hue, double knee)
    {
        m_Name = name;
        m_DisplayName = displayName;
        // The ramp is computed here, so a null hue or a knee outside (0, 1] makes construction
        // fail with IllegalArgumentException.
        m_ColorMap = _buildRamp(hue, knee);
    }

    /**
     * @return the unique name of this map
     */
    public String getName()
    {
        return m_Name;
    }

    /**
     * @return the name shown to the user, shared by all channel variants of one map
     */
    public String getDisplayName()
    {
        return m_DisplayName;
    }

    /**
     * @return a copy of the lookup table: 256 packed 0xAARRGGBB entries, index = display value
     */
    public int[] getColorMap()
    {
        // A copy, because canvases keep the array they are given.
        return m_ColorMap.clone();
    }

    /**
     * @return an independent copy of this map
     */
    @Override
    public ColorMapModel clone()
    {
        try
        {
            ColorMapModel copy = (ColorMapModel) super.clone();
            // super.clone copies only the array reference; without this line the copy and the
            // original would share one table.
            copy.m_ColorMap = m_ColorMap.clone();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot happen: this class is Cloneable.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two maps are equal when their names, display names and tables are equal.
     *
     * @param obj the object to compare with
     * @return true if obj is an equal ColorMapModel
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        ColorMapModel other = (ColorMapModel) obj;
        return Objects.equals(m_Name, other.m_Name)
                && Objects.equals(m_DisplayName, other.m_DisplayName)
                && Arrays.equals(m_ColorMap, other.m_ColorMap);
    }

    /**
     * @return a hash consistent with equals
     */
    @Override
    public int hashCode()
    {
        // Arrays.hashCode hashes the table contents, which matches the Arrays.equals test in
        // equals.
        return 31 * Objects.hash(m_Name, m_DisplayName) + Arrays.hashCode(m_ColorMap);
    }

    /**
     * @return the display name, as combo boxes and lists show it
     */
    @Override
    public String toString()
    {
        return m_DisplayName;
    }

    /**
     * Each component rises linearly from 0 to the hue's value at the knee, then linearly to full
     * at the top entry. With knee 1 and a white hue, entry i is grey (i, i, i).
     */
    private static int[] _buildRamp(Color hue, double knee)
    {
        if (hue == null)
        {
            throw new IllegalArgumentException("A color map needs a hue");
        }
        // The range test is negated so that a NaN knee is rejected too, since every comparison
        // with NaN is false.
        if (!(knee > 0.0 && knee <= 1.0))
        {
            throw new IllegalArgumentException("Knee must be in (0, 1]: " + knee);
        }
        float[] rgb = hue.getRGBColorComponents(null);
        int[] map = new int[MAP_SIZE];
        for (int i = 0; i < MAP_SIZE; i++)
        {
            // t runs from 0 at entry 0 to exactly 1 at entry 255, so the top entry is always
            // reached. The else branch runs only when t exceeds the knee, so there the knee is
            // below 1 and 1 - knee is never zero.
            double t = i / (double) (MAP_SIZE - 1);
            int packed = 0xFF000000;
            for (int c = 0; c < 3; c++)
            {
                double value;
                if (t <= knee)
                {
                    // Example: a component of 1.0 with knee 0.5 gives, at entry 64, t of about
                    // 0.251 and value of about 0.502, which becomes level 128.
                    value = rgb[c] * t / knee;
                }
                else
                {
                    // Above the knee the value climbs from the hue component to 1. With knee 0.5
                    // and a component of 0, entry 255 gives 0 + 1 * 0.5 / 0.5 = 1, so every map
                    // with a knee below 1 ends in white.
                    value = rgb[c] + (1.0 - rgb[c]) * (t - knee) / (1.0 - knee);
                }
                // The clamp keeps a rounding slip from giving a level outside 0 to 255, which
                // would spill into the neighbouring byte when shifted.
                int level = (int) Math.round(Math.max(0.0, Math.min(1.0, value)) * 255.0);
                // c = 0, 1 and 2 shift by 16, 8 and 0, which places red, green and blue under the
                // fixed 0xFF alpha.
                packed |= level << (16 - 8 * c);
            }
            map[i] = packed;
        }
        return map;
    }
}
