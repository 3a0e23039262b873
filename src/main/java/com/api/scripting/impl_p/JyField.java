/*
 * Holds a field's x and y offset for scripts and logs both as a single XML-like element; neither
 * value can change after construction.
 */
package com.api.scripting.impl_p;

import com.api.framework.util.Debug;
import com.api.scripting.IJyField;

/**
 * A field of a well as scripts see it: its offset from the well centre in um.
 */
public class JyField implements IJyField
{
    private final double m_X;
    private final double m_Y;

    public JyField(double x, double y)
    {
        m_X = x;
        m_Y = y;
    }

    @Override
    public void print(int indent)
    {
        Debug.info("<Field x=\"" + m_X + "\" y=\"" + m_Y + "\"/>");
    }
}
