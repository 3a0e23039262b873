package com.api.applications.boxer.ui.components.userdefined;

import java.awt.Component;
import java.awt.Point;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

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

    /**
     * @param size the size of the drop-down triangle, in pixels
     */
    public void setTriangleSize(int size)
    {
        setDropDownSize(size);
    }

    /**
     * Moves the items of the menu into the drop-down menu, after those it holds.
     */
    public void setMenu(JPopupMenu menu)
    {
        for (Component item : menu.getComponents())
        {
            getMenu().add(item);
        }
    }
}
