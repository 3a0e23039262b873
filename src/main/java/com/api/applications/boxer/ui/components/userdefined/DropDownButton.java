package com.api.applications.boxer.ui.components.userdefined;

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
    private Point m_Location;
    private JPopupMenu m_OwnMenu;

    /**
     * @param text the button's text
     */
    public DropDownButton(String text)
    {
        this((ImageIcon) null);
        setText(text);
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
        super.setDropDownLocation(location);
        m_Location = location;
    }

    /**
     * @param menu the menu the button drops down instead of its own
     */
    public void setMenu(JPopupMenu menu)
    {
        m_OwnMenu = menu;
    }

    @Override
    public JPopupMenu getMenu()
    {
        return (m_OwnMenu != null) ? m_OwnMenu : super.getMenu();
    }

    /**
     * @param size half the width of the drop-down arrow, in pixels
     */
    public void setTriangleSize(int size)
    {
        setDropDownSize(size);
    }

    /**
     * Opens the menu.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        getMenu().show(this, (m_Location != null) ? m_Location.x : 0, (m_Location != null) ? m_Location.y : getHeight());
    }
}
