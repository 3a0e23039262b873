/*
 * A JButton that reserves a strip at its right edge for a painted arrow. A mouse press there sets
 * m_PressedOnArrow and shows the popup menu, and fireActionPerformed drops the button's action
 * while that flag is set, until the release clears it. paintComponent and the press test both size
 * the strip through _arrowAreaWidth, so a new drop-down size moves the painted arrow and the
 * clickable area together.
 */
package com.api.applications.boxer.ui.components.userdefined;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A tool bar button split in two: a click on its main part does its action, a press on the
 * drop-down arrow at its right edge opens its menu instead.
 */
@SuppressWarnings("serial")
public class SplitToolbarButton extends JButton
{
    /** Space around the arrow, in pixels. */
    private static final int ARROW_MARGIN = 2;

    private final JPopupMenu m_Menu = new JPopupMenu();
    private int m_DropDownSize = 4;
    private Point m_DropDownLocation;
    private boolean m_PressedOnArrow;

    /**
     * @param icon the icon of the main part
     */
    public SplitToolbarButton(ImageIcon icon)
    {
        super(icon);
        // Not focusable, so a click leaves keyboard focus where it was.
        setFocusable(false);
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent event)
            {
                // With the default size of 4 the strip is 12 pixels wide, so on a 40 pixel button
                // a press at x 28 or more hits the arrow.
                m_PressedOnArrow = event.getX() >= getWidth() - _arrowAreaWidth();
                if (m_PressedOnArrow && isEnabled())
                {
                    // By default the menu opens just below the button's left corner.
                    Point location = (m_DropDownLocation != null) ? m_DropDownLocation : new Point(0, getHeight());
                    m_Menu.show(SplitToolbarButton.this, location.x, location.y);
                }
            }

            @Override
            public void mouseReleased(MouseEvent event)
            {
                // the button has fired (or not) by now
                m_PressedOnArrow = false;
            }
        });
    }

    /**
     * @param size half the width of the drop-down arrow, in pixels
     */
    public void setDropDownSize(int size)
    {
        m_DropDownSize = size;
        repaint();
    }

    /**
     * @param location where the menu opens, relative to the button's top left corner
     */
    public void setDropDownLocation(Point location)
    {
        m_DropDownLocation = location;
    }

    /**
     * @return the drop-down menu
     */
    public JPopupMenu getMenu()
    {
        return m_Menu;
    }

    /**
     * A press on the arrow opened the menu, so its click does no action.
     */
    @Override
    protected void fireActionPerformed(ActionEvent event)
    {
        if (!m_PressedOnArrow)
        {
            super.fireActionPerformed(event);
        }
    }

    /**
     * Draws the button and the arrow, pointing down, at its right edge.
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        int left = getWidth() - _arrowAreaWidth() + ARROW_MARGIN;
        // Centres the arrow: on a 40 by 24 button with size 4, left is 30 and top is 10, and the
        // triangle spans x 30 to 38 with its tip at (34, 14).
        int top = (getHeight() - m_DropDownSize) / 2;
        g.setColor(isEnabled() ? Color.darkGray : Color.gray);
        g.fillPolygon(new int[] {left, left + 2 * m_DropDownSize, left + m_DropDownSize}, new int[] {top, top, top + m_DropDownSize}, 3);
    }

    private int _arrowAreaWidth()
    {
        return 2 * m_DropDownSize + 2 * ARROW_MARGIN;
    }
}
