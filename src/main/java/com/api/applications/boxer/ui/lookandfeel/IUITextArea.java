/*
 * A JTextArea that asks for four rows of height by default.
 */
package com.api.applications.boxer.ui.lookandfeel;

import javax.swing.JTextArea;

/**
 * The program's text area.
 */
@SuppressWarnings("serial")
public class IUITextArea extends JTextArea
{
    public IUITextArea()
    {
        setRows(4);
    }
}
