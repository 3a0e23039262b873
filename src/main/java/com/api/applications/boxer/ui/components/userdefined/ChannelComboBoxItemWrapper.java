/*
 * Wraps a Wavelength as a channel combo box item with its own enabled flag. Equality and hash code
 * follow the wrapped object's identity, so two wrappers match only when they hold the very same
 * Wavelength. The shown text is the channel's label followed by its filter pair in parentheses.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.data.protocoldesign.Wavelength;

/**
 * A channel as the channel box lists it: by label (or name) and filters, as the Microscopy card
 * lists it, and enabled only when it may be chosen.
 */
public class ChannelComboBoxItemWrapper
{
    private Wavelength m_Wavelength;
    /**
     * New items may be chosen until setEnabled(false) is called.
     */
    private boolean m_IsEnabled = true;

    public ChannelComboBoxItemWrapper(Wavelength wavelength)
    {
        m_Wavelength = wavelength;
    }

    public Wavelength getWavelength()
    {
        return m_Wavelength;
    }

    public boolean isEnabled()
    {
        return m_IsEnabled;
    }

    public void setEnabled(boolean enabled)
    {
        m_IsEnabled = enabled;
    }

    /**
     * Two items are equal when they list the same channel.
     */
    @Override
    public boolean equals(Object obj)
    {
        // Compared by reference, so two different Wavelength objects with equal values still give
        // unequal items.
        return obj instanceof ChannelComboBoxItemWrapper && ((ChannelComboBoxItemWrapper) obj).m_Wavelength == m_Wavelength;
    }

    @Override
    public int hashCode()
    {
        // An identity hash, to agree with equals' reference comparison.
        return System.identityHashCode(m_Wavelength);
    }

    @Override
    public String toString()
    {
        return m_Wavelength.getLabel(true) + " (" + m_Wavelength.wavelengthPairAsStrings1(false) + ")";
    }
}
