package com.api.applications.boxer.ui.components.userdefined;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A button that drops its menu down below itself when pressed. The button is its own action
 * listener for that; a caller that wants another pop-up removes it and adds its own. A small
 * triangle in the lower right corner shows that the button drops something down.
 */
@SuppressWarnings("serial")
public class DropDownButton extends JButton implements ActionListener
{
    private JPopupMenu m_Menu = new JPopupMenu();
    private Point m_DropDownLocation;
    private int m_TriangleSize = 0;

    /**
     * @param text the button's text
     */
    public DropDownButton(String text)
    {
        super(text);
        addActionListener(this);
    }

    /**
     * @param icon the button's icon
     */
    public DropDownButton(Icon icon)
    {
        super(icon);
        addActionListener(this);
    }

    /**
     * @param menu the menu the button drops down
     */
    public void setMenu(JPopupMenu menu)
    {
        m_Menu = menu;
    }

    /**
     * @return the menu the button drops down
     */
    public JPopupMenu getMenu()
    {
        return m_Menu;
    }

    /**
     * @param location where the menu's top left corner goes, relative to the button; by default
     *                 its bottom left corner
     */
    public void setDropDownLocation(Point location)
    {
        m_DropDownLocation = location;
    }

    /**
     * @param size the side of the triangle drawn in the lower right corner, 0 for none
     */
    public void setTriangleSize(int size)
    {
        m_TriangleSize = size;
        repaint();
    }

    /**
     * @param size half the width of the triangle drawn in the lower right corner
     */
    public void setDropDownSize(int size)
    {
        setTriangleSize(2 * size);
    }

    /**
     * Drops the menu down.
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        if (m_Menu != null)
        {
            Point at = (m_DropDownLocation != null) ? m_DropDownLocation : new Point(0, getHeight());
            m_Menu.show(this, at.x, at.y);
        }
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if (m_TriangleSize > 0)
        {
            int x = getWidth() - m_TriangleSize - 4;
            int y = getHeight() - m_TriangleSize - 4;
            g.setColor(isEnabled() ? getForeground() : getBackground().darker());
            g.fillPolygon(new int[] {x, x + m_TriangleSize, x + m_TriangleSize / 2}, new int[] {y, y, y + m_TriangleSize / 2 + 1}, 3);
        }
    }
}
