/*
 * Wraps a look-and-feel class name so it can sit in a color scheme box, where it shows a short
 * name and compares equal by class name.
 */
package com.api.applications.boxer.ui.dialogs;

/**
 * A color scheme the user can choose: the look-and-feel class that draws it.
 */
public class ColorSchemeEntry
{
    /**
     * Must not be null, because equals, hashCode and toString all call it.
     */
    private String m_ClassName;

    public ColorSchemeEntry(String className)
    {
        m_ClassName = className;
    }

    public String getClassName()
    {
        return m_ClassName;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Two entries for the same class are equal, so a box can find the entry it already holds.
        return obj instanceof ColorSchemeEntry && m_ClassName.equals(((ColorSchemeEntry) obj).m_ClassName);
    }

    @Override
    public int hashCode()
    {
        return m_ClassName.hashCode();
    }

    /**
     * @return the scheme's name as the color scheme box shows it.
     */
    @Override
    public String toString()
    {
        // Drops the package and the word "LookAndFeel", so javax.swing.plaf.metal.MetalLookAndFeel
        // shows as "Metal".
        return m_ClassName.substring(m_ClassName.lastIndexOf('.') + 1).replace("LookAndFeel", "");
    }
}
