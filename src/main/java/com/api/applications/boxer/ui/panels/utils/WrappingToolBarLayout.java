/*
 * A left-aligned FlowLayout with 2-pixel gaps. FlowLayout already wraps components when it places
 * them; the override here makes the preferred height cover every wrapped row at the container's
 * current width, so parents make room for all rows. The minimum width is 0, so the tool bar can be
 * narrowed and its rows will wrap.
 */
package com.api.applications.boxer.ui.panels.utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * Lays a tool bar's components out from the left in rows, starting a new row when the next one
 * does not fit; its preferred height covers all the rows at the container's current width.
 */
@SuppressWarnings("serial")
public class WrappingToolBarLayout extends FlowLayout
{
    public WrappingToolBarLayout()
    {
        super(FlowLayout.LEFT, 2, 2);
    }

    @Override
    public Dimension preferredLayoutSize(Container target)
    {
        synchronized (target.getTreeLock())
        {
            Insets insets = target.getInsets();
            int width = target.getWidth();
            // Before the container has a width, the available width is taken as unbounded, and
            // everything counts as one row. The insets and a gap on each side are then subtracted.
            int maxWidth = (width > 0 ? width : Integer.MAX_VALUE) - insets.left - insets.right - 2 * getHgap();
            int rowWidth = 0;
            int rowHeight = 0;
            int widest = 0;
            // Starts with one vertical gap for the space above the first row.
            int height = getVgap();
            for (Component component : target.getComponents())
            {
                // Hidden components take no space, as in FlowLayout's own placement.
                if (!component.isVisible())
                {
                    continue;
                }
                Dimension size = component.getPreferredSize();
                // The first component of a row is always placed, even if wider than maxWidth, so
                // an oversized component gets a row to itself and never causes an empty row.
                if (rowWidth > 0 && rowWidth + getHgap() + size.width > maxWidth)
                {
                    // With maxWidth 100, gaps of 2 and three components 40 wide and 20 high, the
                    // third would make the row 82 + 2 + 40 = 124 > 100, so it starts a second row;
                    // the height is then 2 + 22 + 22 = 46.
                    height += rowHeight + getVgap();
                    widest = Math.max(widest, rowWidth);
                    rowWidth = 0;
                    rowHeight = 0;
                }
                rowWidth += (rowWidth > 0 ? getHgap() : 0) + size.width;
                rowHeight = Math.max(rowHeight, size.height);
            }
            // Closes the last row, which the loop never ends itself.
            height += rowHeight + getVgap();
            widest = Math.max(widest, rowWidth);
            return new Dimension(widest + insets.left + insets.right + 2 * getHgap(), height + insets.top + insets.bottom);
        }
    }

    @Override
    public Dimension minimumLayoutSize(Container target)
    {
        Dimension preferred = preferredLayoutSize(target);
        // Width 0 lets a parent squeeze the bar, and the preferred height keeps the wrapped rows
        // from being cut off.
        return new Dimension(0, preferred.height);
    }
}
