/*
 * A thin ActionButton whose three constructors start the button with no icon, with an icon, or
 * with text.
 */
package com.api.applications.boxer.ui.lookandfeel;

import com.api.applications.boxer.ui.components.userdefined.ActionButton;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * An action button that shows only an icon, as used in the toolbars.
 */
public class IUIActionButton extends ActionButton
{
    /**
     * Creates a button whose icon is set later.
     */
    public IUIActionButton()
    {
        // The cast picks the superclass constructor that takes an icon rather than the one that
        // takes text, so the button starts with no icon.
        super((Icon) null);
    }

    /**
     * Creates a button that shows the given icon.
     */
    public IUIActionButton(ImageIcon icon)
    {
        super(icon);
    }

    /**
     * Creates a button that shows the given text.
     */
    public IUIActionButton(String text)
    {
        super(text);
    }
}
