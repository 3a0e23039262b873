package com.api.applications.boxer.ui.components.userdefined;

import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A button with a small triangle that opens its menu, below it, when clicked.
 */
@SuppressWarnings("serial")
public class DropDownButton extends JButton
{
    private JPopupMenu m_Menu = null;
    private Point m_DropDownLocation = new Point(0, 0);
    private int m_TriangleSize = 5;

    public DropDownButton(String text)
    {
        super(text);
        setHorizontalAlignment(LEFT);
        addActionListener(e ->
        {
            if (m_Menu != null)
            {
                m_Menu.show(this, m_DropDownLocation.x, m_DropDownLocation.y);
            }
        });
    }

    /**
     * @param location where the menu opens, relative to the button.
     */
    public void setDropDownLocation(Point location)
    {
        m_DropDownLocation = location;
    }

    /**
     * @param size the height of the triangle, in pixels.
     */
    public void setTriangleSize(int size)
    {
        m_TriangleSize = size;
    }

    public void setMenu(JPopupMenu menu)
    {
        m_Menu = menu;
    }

    public JPopupMenu getMenu()
    {
        return m_Menu;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        int x = getWidth() - getInsets().right - 2 * m_TriangleSize;
        int y = (getHeight() - m_TriangleSize) / 2;
        g.setColor(isEnabled() ? getForeground() : getBackground().darker());
        g.fillPolygon(new int[] { x, x + 2 * m_TriangleSize, x + m_TriangleSize }, new int[] { y, y, y + m_TriangleSize }, 3);
    }
}
