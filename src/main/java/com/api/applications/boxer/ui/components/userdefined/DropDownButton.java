package com.api.applications.boxer.ui.components.userdefined;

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
        addActionListener(e -> getMenu().show(this, (m_Location != null) ? m_Location.x : 0, (m_Location != null) ? m_Location.y : getHeight()));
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
}
