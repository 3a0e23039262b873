package com.api.applications.boxer.ui.components.userdefined;

import java.awt.Point;

import javax.swing.ImageIcon;

/**
 * A tool bar button whose whole face opens its drop-down menu, which holds panels of settings.
 */
@SuppressWarnings("serial")
public class DropDownButton extends SplitToolbarButton
{
    private Point m_Location;

    /**
     * @param text the button's text
     */
    public DropDownButton(String text)
    {
        super((ImageIcon) null);
        setText(text);
        addActionListener(e -> getMenu().show(this, (m_Location != null) ? m_Location.x : 0, (m_Location != null) ? m_Location.y : getHeight()));
    }

    @Override
    public void setDropDownLocation(Point location)
    {
        super.setDropDownLocation(location);
        m_Location = location;
    }
}
