/*
 * A JTextField whose preferred size is 200 pixels wide and as tall as UIUtility's standard widget
 * height.
 */
package com.api.applications.boxer.ui.lookandfeel;

import com.api.ui.UIUtility;

import java.awt.Dimension;

import javax.swing.JTextField;

/**
 * The program's text field, of the standard widget height.
 */
@SuppressWarnings("serial")
public class IUITextField extends JTextField
{
    public IUITextField()
    {
        setPreferredSize(new Dimension(200, UIUtility.getDefaultWidgetHeight()));
    }
}
