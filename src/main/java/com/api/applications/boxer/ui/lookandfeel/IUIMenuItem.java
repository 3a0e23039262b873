/*
 * A JMenuItem made with its text and otherwise unchanged from the standard Swing item.
 */
package com.api.applications.boxer.ui.lookandfeel;

import javax.swing.JMenuItem;

/**
 * The program's menu item.
 */
@SuppressWarnings("serial")
public class IUIMenuItem extends JMenuItem
{
    /**
     * @param text the item's text
     */
    public IUIMenuItem(String text)
    {
        super(text);
    }
}
