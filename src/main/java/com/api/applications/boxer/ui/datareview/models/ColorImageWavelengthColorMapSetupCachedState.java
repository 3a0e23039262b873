/*
 * Pairs a changeable shown flag with a fixed color for one channel. Equality and hash code cover
 * both, so changing the flag of a state held in a hash set changes its hash.
 */
package com.api.applications.boxer.ui.datareview.models;

import java.awt.Color;
import java.util.Objects;

/**
 * The remembered state of one channel of a color image: whether it is shown, and its color.
 */
public class ColorImageWavelengthColorMapSetupCachedState
{
    private boolean m_Enabled;
    private final Color m_Color;

    /**
     * @param enabled whether the channel is shown
     * @param color   the channel's color
     */
    public ColorImageWavelengthColorMapSetupCachedState(boolean enabled, Color color)
    {
        m_Enabled = enabled;
        m_Color = color;
    }

    /**
     * @return whether the channel is shown
     */
    public boolean getEnabled()
    {
        return m_Enabled;
    }

    /**
     * @param enabled whether the channel is shown
     */
    public void setEnabled(boolean enabled)
    {
        m_Enabled = enabled;
    }

    /**
     * @return the channel's color
     */
    public Color getColor()
    {
        return m_Color;
    }

    @Override
    public boolean equals(Object other)
    {
        // Tests instanceof rather than the exact class, so an instance of a subclass may equal
        // this one.
        if (!(other instanceof ColorImageWavelengthColorMapSetupCachedState))
        {
            return false;
        }
        ColorImageWavelengthColorMapSetupCachedState state = (ColorImageWavelengthColorMapSetupCachedState) other;
        // Objects.equals lets a null color equal another null color.
        return (m_Enabled == state.m_Enabled) && Objects.equals(m_Color, state.m_Color);
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, keeping the two consistent.
        return Objects.hash(m_Enabled, m_Color);
    }
}
