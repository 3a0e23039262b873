/*
 * Builds a tool bar button on SplitToolbarButton whose whole face opens its drop-down menu. The
 * button listens to its own clicks. A click shows the menu at the spot last set by
 * setDropDownLocation, or just below the button's left edge. setMenu moves another menu's items
 * into this button's menu. A caller that wants another action removes the button as a listener and
 * adds its own.
 */
package com.api.applications.boxer.ui.components.userdefined;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

/**
 * A tool bar button whose whole face opens its drop-down menu, which holds panels of settings.
 * The button is its own action listener for that; a caller that opens something else instead
 * removes it and adds its own.
 */
@SuppressWarnings("serial")
public class DropDownButton extends SplitToolbarButton implements ActionListener
{
    /**
     * The spot from setDropDownLocation, kept so actionPerformed can open the menu there.
     */
    private Point m_Location;

    /**
     * @param text the button's text
     */
    public DropDownButton(String text)
    {
        // No icon goes to the base class; the text is set on its own.
        super(null);
        setText(text);
        addActionListener(this);
    }

    /**
     * @param icon the button's icon
     */
    public DropDownButton(ImageIcon icon)
    {
        super(icon);
        addActionListener(this);
    }

    @Override
    public void setDropDownLocation(Point location)
    {
        // Passed to the base class as well as kept here, so both places use the same spot.
        super.setDropDownLocation(location);
        m_Location = location;
    }

    /**
     * @param size half the width of the drop-down arrow, in pixels
     */
    public void setTriangleSize(int size)
    {
        // Passes the size straight to the base class's setDropDownSize.
        setDropDownSize(size);
    }

    /**
     * Moves the items of the menu into the drop-down menu, after those it holds.
     */
    public void setMenu(JPopupMenu menu)
    {
        // getComponents returns an array, and adding each item to this menu takes it out of the
        // other menu without disturbing the loop.
        for (Component item : menu.getComponents())
        {
            getMenu().add(item);
        }
    }

    /**
     * Opens the menu.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // With no location set the menu opens at x 0 and y equal to the button's height, just
        // below the button.
        getMenu().show(this, (m_Location != null) ? m_Location.x : 0, (m_Location != null) ? m_Location.y : getHeight());
    }
}
