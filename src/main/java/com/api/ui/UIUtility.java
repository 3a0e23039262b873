/*
 * Gives fixed pixel heights for controls through static getters, so every control of a kind shares
 * one value; buttons are two pixels taller than fields.
 */
package com.api.ui;

/**
 * Sizes shared by the program's controls.
 */
public class UIUtility
{
    private static final int DEFAULT_WIDGET_HEIGHT = 24;
    private static final int DEFAULT_BUTTON_HEIGHT = 26;

    /**
     * @return the height, in pixels, of text fields, combo boxes and spinners.
     */
    public static int getDefaultWidgetHeight()
    {
        return DEFAULT_WIDGET_HEIGHT;
    }

    /**
     * @return the height, in pixels, of buttons.
     */
    public static int getDefaultButtonHeight()
    {
        return DEFAULT_BUTTON_HEIGHT;
    }
}
