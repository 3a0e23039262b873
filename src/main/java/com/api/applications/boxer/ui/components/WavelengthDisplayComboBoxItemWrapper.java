/*
 * Wraps a filter pair name so a combo box can hold it as an item and show the name unchanged as
 * its text.
 */
package com.api.applications.boxer.ui.components;

/**
 * A channel's filter pair name as an item of the wavelength display combo box.
 */
public class WavelengthDisplayComboBoxItemWrapper
{
    private final String m_FilterPairName;

    /**
     * @param filterPairName the name shown, e.g. "FITC - FITC"
     */
    public WavelengthDisplayComboBoxItemWrapper(String filterPairName)
    {
        m_FilterPairName = filterPairName;
    }

    /**
     * The combo box draws toString, so the item shows exactly the name given to the constructor.
     */
    @Override
    public String toString()
    {
        return m_FilterPairName;
    }
}
