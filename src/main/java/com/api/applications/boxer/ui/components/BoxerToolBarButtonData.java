package com.api.applications.boxer.ui.components;

import com.api.ui.UIUtility;

/**
 * The sizes of the main toolbar's run buttons.
 */
public class BoxerToolBarButtonData
{
    /**
     * The width of a run button, in pixels.
     */
    public static final int defWidth = 100;

    /**
     * The height of a run button, in pixels: the program's button height.
     */
    public static final int defHeight = UIUtility.getDefaultButtonHeight();

    /**
     * The diameter, in pixels, of the arcs at a run button's corners.
     */
    public static final int defRoundRadius = 10;


    /**
     * Only sizes; no instances.
     */
    private BoxerToolBarButtonData()
    {
    }
}
