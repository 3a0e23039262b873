/*
 * A JCheckBoxMenuItem made with its text and otherwise the standard Swing item.
 */
package com.api.applications.boxer.ui.lookandfeel;

import javax.swing.JCheckBoxMenuItem;

/**
 * The program's check box menu item.
 */
@SuppressWarnings("serial")
public class IUICheckBoxMenuItem extends JCheckBoxMenuItem
{
    /**
     * @param text the item's text
     */
    public IUICheckBoxMenuItem(String text)
    {
        super(text);
    }
}
