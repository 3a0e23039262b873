/*
 * A grid picker for a layout of rows x columns viewers. Mouse moves only mark a size and update
 * the tool tip, with no event. A click, or a call to select, clamps the size to the panel's range
 * and sends an ImageViewLayoutSetupEvent to every listener. Listeners therefore hear only of
 * chosen sizes, never of sizes merely passed over.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.events.ImageViewLayoutSetupEvent;
import com.api.applications.boxer.listeners.ImageViewLayoutSetupEventListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * A table of cells, up to the rows and columns it is made with, to choose a layout of viewers:
 * moving the mouse over it marks the rows x columns from the top left corner to the cell under
 * the mouse, and a click chooses them.
 */
@SuppressWarnings("serial")
public class ImageViewLayoutSetupPanel extends JPanel
{
    /**
     * Pixels per cell, including the 2-pixel gap between the drawn squares.
     */
    private static final int CELL = 14;
    private final int m_MaxRows;
    private final int m_MaxCols;
    private int m_Rows = 1;
    private int m_Cols = 1;
    private final List<ImageViewLayoutSetupEventListener> m_Listeners = new ArrayList<ImageViewLayoutSetupEventListener>();

    /**
     * @param maxRows the most rows offered
     * @param maxCols the most columns offered
     */
    public ImageViewLayoutSetupPanel(int maxRows, int maxCols)
    {
        m_MaxRows = maxRows;
        m_MaxCols = maxCols;
        // This leaves room for every cell plus a margin; for example, 4 x 6 cells ask for 87 x 59
        // pixels.
        setPreferredSize(new Dimension(maxCols * CELL + 3, maxRows * CELL + 3));
        setToolTipText("1 x 1");
        MouseAdapter mouse = new MouseAdapter()
        {
            @Override
            public void mouseMoved(MouseEvent event)
            {
                _mark(event);
            }

            @Override
            public void mouseClicked(MouseEvent event)
            {
                _mark(event);
                // The click marks its own cell first, so a click with no mouse move before it
                // still chooses the cell under the mouse.
                select(m_Rows, m_Cols);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /**
     * Chooses rows x columns, as a click on that cell does, and tells the listeners.
     */
    public void select(int rows, int cols)
    {
        // Sizes are clamped to the range from 1 to the maximum, so select(0, 99) on a 4 x 6 panel
        // chooses 1 x 6.
        m_Rows = Math.max(1, Math.min(m_MaxRows, rows));
        m_Cols = Math.max(1, Math.min(m_MaxCols, cols));
        repaint();
        ImageViewLayoutSetupEvent event = new ImageViewLayoutSetupEvent(this, m_Rows, m_Cols);
        // The listener list is copied, so a listener may add more listeners while being told,
        // without breaking the loop.
        for (ImageViewLayoutSetupEventListener listener : new ArrayList<ImageViewLayoutSetupEventListener>(m_Listeners))
        {
            listener.layoutChanged(event);
        }
    }

    /**
     * @param listener told of each choice
     */
    public void addImageViewLayoutSetupEventListener(ImageViewLayoutSetupEventListener listener)
    {
        m_Listeners.add(listener);
    }

    private void _mark(MouseEvent event)
    {
        // Example: y = 30 gives 30 / 14 + 1 = 3 rows. Positions past the last cell, such as the
        // margin, stay at the maximum.
        m_Rows = Math.max(1, Math.min(m_MaxRows, event.getY() / CELL + 1));
        m_Cols = Math.max(1, Math.min(m_MaxCols, event.getX() / CELL + 1));
        setToolTipText(m_Rows + " x " + m_Cols);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        for (int r = 0; r < m_MaxRows; r++)
        {
            for (int c = 0; c < m_MaxCols; c++)
            {
                g.setColor((r < m_Rows && c < m_Cols) ? new Color(120, 160, 220) : Color.white);
                // Each square is 12 pixels wide, offset 2 pixels from the edge. Squares inside the
                // marked rows and columns are filled blue.
                g.fillRect(2 + c * CELL, 2 + r * CELL, CELL - 2, CELL - 2);
                g.setColor(Color.gray);
                g.drawRect(2 + c * CELL, 2 + r * CELL, CELL - 2, CELL - 2);
            }
        }
    }
}
