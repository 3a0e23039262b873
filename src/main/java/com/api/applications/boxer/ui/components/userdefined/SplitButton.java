/*
 * Turns the icon split button into a text one: it is built without an icon and given the text, and
 * the button itself is the main part that getMainButton returns.
 */
package com.api.applications.boxer.ui.components.userdefined;

import javax.swing.JButton;

/**
 * A split button with a text: a click on its main part does its action, a press on the arrow at
 * its right edge opens its menu.
 */
@SuppressWarnings("serial")
public class SplitButton extends SplitToolbarButton
{
    /**
     * @param text the text of the main part
     */
    public SplitButton(String text)
    {
        super(null);
        setText(text);
    }

    /**
     * @return the main part, whose text may be changed
     */
    public JButton getMainButton()
    {
        return this;
    }
}
