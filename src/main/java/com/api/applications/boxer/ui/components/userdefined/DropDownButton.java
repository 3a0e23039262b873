package com.api.applications.boxer.ui.components.userdefined;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A button that drops its menu down below itself when pressed.
 */
@SuppressWarnings("serial")
public class DropDownButton extends JButton
{
    private JPopupMenu m_Menu;

    /**
     * @param text the button's text
     */
    public DropDownButton(String text)
    {
        super(text);
        addActionListener(e -> _showMenu());
    }

    /**
     * @param icon the button's icon
     */
    public DropDownButton(Icon icon)
    {
        super(icon);
        addActionListener(e -> _showMenu());
    }

    /**
     * @param menu the menu the button drops down
     */
    public void setMenu(JPopupMenu menu)
    {
        m_Menu = menu;
    }

    /**
     * @return the menu the button drops down, or null
     */
    public JPopupMenu getMenu()
    {
        return m_Menu;
    }

    private void _showMenu()
    {
        if (m_Menu != null)
        {
            m_Menu.show(this, 0, getHeight());
        }
    }
}
