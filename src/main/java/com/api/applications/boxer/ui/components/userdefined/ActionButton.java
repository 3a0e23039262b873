/*
 * Wraps JButton with two constructors: a public one for text buttons, and a protected one for icon
 * buttons.
 */
package com.api.applications.boxer.ui.components.userdefined;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * The program's push button that runs an action when clicked.
 */
public class ActionButton extends JButton
{
    /**
     * Creates a button that shows the given text.
     */
    public ActionButton(String text)
    {
        super(text);
    }


    /**
     * Creates a button that shows the given icon, for the icon buttons that extend this one.
     */
    protected ActionButton(Icon icon)
    {
        // Protected, so an icon button can only be made through a subclass.
        super(icon);
    }
}
