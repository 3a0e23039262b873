/*
 * Pairs a combo box entry's text with an enabled flag. The flag takes no part in equality, so an
 * enabled item and a disabled item with the same text are equal and hash alike.
 */
package com.api.ui.components;

/**
 * An item of a combo box: the text shown and whether it may be chosen. Two items are equal when
 * their texts are.
 */
public class ComboBoxItem
{
    private String m_Name;
    private boolean m_Enabled;

    /**
     * Creates an item that may be chosen.
     */
    public ComboBoxItem(String name)
    {
        this(name, true);
    }

    /**
     * Creates an item; a disabled one is listed but may not be chosen.
     */
    public ComboBoxItem(String name, boolean enabled)
    {
        m_Name = name;
        m_Enabled = enabled;
    }

    /**
     * @return true when the item may be chosen.
     */
    public boolean isEnabled()
    {
        return m_Enabled;
    }

    @Override
    public boolean equals(Object other)
    {
        // String.valueOf turns a null name into the text "null", so items with null names compare
        // without a NullPointerException and are equal to each other.
        return (other instanceof ComboBoxItem) && String.valueOf(m_Name).equals(String.valueOf(((ComboBoxItem) other).m_Name));
    }

    @Override
    public int hashCode()
    {
        return String.valueOf(m_Name).hashCode();
    }

    @Override
    public String toString()
    {
        return m_Name;
    }
}
