/*
 * A JSplitPane with continuous layout, which redraws both sides while the divider is dragged, and
 * a divider with one-touch arrows.
 */
package com.api.applications.boxer.ui.lookandfeel;

import java.awt.Component;

import javax.swing.JSplitPane;

/**
 * The program's split pane: continuous layout and a one-touch-expandable divider.
 */
@SuppressWarnings("serial")
public class IUISplitPane extends JSplitPane
{
    /**
     * @param orientation JSplitPane.VERTICAL_SPLIT or HORIZONTAL_SPLIT.
     */
    public IUISplitPane(int orientation, Component first, Component second)
    {
        super(orientation, true, first, second);
        setOneTouchExpandable(true);
        // With no border, the pane adds no frame of its own around its two components.
        setBorder(null);
    }
}
