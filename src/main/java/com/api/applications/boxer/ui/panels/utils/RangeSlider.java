/*
 * Holds whole numbers from m_Min to m_Max and keeps m_Min <= m_CurrentMin <= m_CurrentMax <=
 * m_Max. A press picks the thumb nearer the pointer, and dragging converts the pointer's x to a
 * value with _valueAt. The clamping setters notify listeners only when a value really changes.
 * paintComponent maps values back to pixels with _xOf. setRange resets both thumbs to the full
 * range without notifying anyone.
 */
package com.api.applications.boxer.ui.panels.utils;

import com.api.applications.boxer.events.RangeSliderEvent;
import com.api.applications.boxer.listeners.RangeSliderEventListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * A slider with two thumbs that choose a range of whole numbers between its minimum and maximum
 * value: the thumb nearer to a press is dragged. Listeners hear each change of the range.
 */
@SuppressWarnings("serial")
public class RangeSlider extends JComponent
{
    /**
     * Pixel inset of the track from each side; _xOf, _valueAt and painting all use it, so the
     * value m_Min sits 8 pixels from the left edge.
     */
    private static final int MARGIN = 8;
    private int m_Min;
    private int m_Max;
    private int m_CurrentMin;
    private int m_CurrentMax;
    private final Color m_TrackColor;
    private final Color m_ThumbColor;
    private final int m_Ticks;
    private final List<RangeSliderEventListener> m_Listeners = new ArrayList<RangeSliderEventListener>();

    /**
     * @param min        the smallest value
     * @param max        the largest value
     * @param trackColor the colour of the track and the chosen range
     * @param thumbColor the colour of the thumbs
     * @param ticks      the most tick marks drawn along the track
     */
    public RangeSlider(int min, int max, Color trackColor, Color thumbColor, int ticks)
    {
        m_TrackColor = trackColor;
        m_ThumbColor = thumbColor;
        m_Ticks = ticks;
        setRange(min, max);
        setPreferredSize(new Dimension(150, 40));
        MouseAdapter mouse = new MouseAdapter()
        {
            // Set on each press and kept for the whole drag, so the same thumb moves even when the
            // pointer passes the other one.
            private boolean m_DraggingMin;

            @Override
            public void mousePressed(MouseEvent event)
            {
                int value = _valueAt(event.getX());
                // With the range at 2..8, a press at 4 gives distances 2 and 4 and picks the lower
                // thumb; a press at 5 ties at 3 and 3 and picks the upper one. When both thumbs
                // sit at 5, a press at 5 or below takes the lower one and a press at 6 takes the
                // upper one, so merged thumbs can be pulled apart.
                m_DraggingMin = Math.abs(value - m_CurrentMin) < Math.abs(value - m_CurrentMax)
                    || (value < m_CurrentMin) || ((m_CurrentMin == m_CurrentMax) && (value <= m_CurrentMin));
                // The press also drags, so a single click makes the chosen thumb jump to the
                // pointer.
                mouseDragged(event);
            }

            @Override
            public void mouseDragged(MouseEvent event)
            {
                // A disabled slider ignores drags and the drag step of a press, although the press
                // still chooses a thumb.
                if (!isEnabled())
                {
                    return;
                }
                int value = _valueAt(event.getX());
                if (m_DraggingMin)
                {
                    // Capped at the other thumb so the thumbs never cross; the setter clamps again
                    // to the slider's limits.
                    setCurrentMinValue(Math.min(value, m_CurrentMax));
                }
                else
                {
                    setCurrentMaxValue(Math.max(value, m_CurrentMin));
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /**
     * Sets the smallest and largest value and chooses the whole range; listeners are not told.
     */
    public void setRange(int min, int max)
    {
        m_Min = min;
        // A max below min collapses the slider to one value: setRange(5, 3) gives 5..5.
        m_Max = Math.max(min, max);
        m_CurrentMin = m_Min;
        m_CurrentMax = m_Max;
        // Repaints without _fire, so listeners are not told about the new range or the reset
        // thumbs.
        repaint();
    }

    public int getMaxValue()
    {
        return m_Max;
    }

    public int getCurrentMinValue()
    {
        return m_CurrentMin;
    }

    public int getCurrentMaxValue()
    {
        return m_CurrentMax;
    }

    /**
     * @param value the lower end of the range, held between the minimum and the upper end
     */
    public void setCurrentMinValue(int value)
    {
        // Clamps between the minimum and the upper thumb: with min 0 and the upper thumb at 10, a
        // value of 15 becomes 10 and -3 becomes 0.
        int v = Math.max(m_Min, Math.min(value, m_CurrentMax));
        // Fires only on a real change, so drag steps that land on the same whole number notify no
        // one.
        if (v != m_CurrentMin)
        {
            m_CurrentMin = v;
            _fire();
        }
    }

    /**
     * @param value the upper end of the range, held between the lower end and the maximum
     */
    public void setCurrentMaxValue(int value)
    {
        int v = Math.min(m_Max, Math.max(value, m_CurrentMin));
        if (v != m_CurrentMax)
        {
            m_CurrentMax = v;
            _fire();
        }
    }

    /**
     * @param listener told of each change of the range
     */
    public void addRangeSliderEventListener(RangeSliderEventListener listener)
    {
        m_Listeners.add(listener);
    }

    private void _fire()
    {
        repaint();
        RangeSliderEvent event = new RangeSliderEvent(this, m_CurrentMin, m_CurrentMax);
        // Iterates over a copy, so a listener can add listeners during notification without a
        // ConcurrentModificationException.
        for (RangeSliderEventListener listener : new ArrayList<RangeSliderEventListener>(m_Listeners))
        {
            listener.rangeChanged(event);
        }
    }

    private int _xOf(int value)
    {
        // Usable width is at least 1, so a component not yet laid out at zero width causes no
        // division by zero.
        int width = Math.max(1, getWidth() - 2 * MARGIN);
        // With a width of 216 the usable width is 200; on 0..10 the value 5 maps to 8 + 100 = 108.
        // When min equals max, every value is drawn at the margin.
        return MARGIN + ((m_Max == m_Min) ? 0 : (int) Math.round((value - m_Min) * (double) width / (m_Max - m_Min)));
    }

    private int _valueAt(int x)
    {
        int width = Math.max(1, getWidth() - 2 * MARGIN);
        // Inverse of _xOf, rounded and clamped: x = 108 on the slider above gives round(100 × 10 /
        // 200) = 5, and x = 0 gives -0.4, which rounds to 0; any point left of the track clamps to
        // the minimum.
        return Math.max(m_Min, Math.min(m_Max, m_Min + (int) Math.round((x - MARGIN) * (double) (m_Max - m_Min) / width)));
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        // The track sits a third of the way down, with tick marks and labels below it and the
        // thumbs above it, pointing down.
        int y = getHeight() / 3;
        Color track = isEnabled() ? m_TrackColor : Color.lightGray;
        g.setColor(Color.lightGray);
        g.fillRect(MARGIN, y - 2, getWidth() - 2 * MARGIN, 4);
        g.setColor(track);
        // The chosen range is painted over the grey track, in the track colour or in light grey
        // when disabled.
        g.fillRect(_xOf(m_CurrentMin), y - 2, _xOf(m_CurrentMax) - _xOf(m_CurrentMin), 4);
        // Number of intervals between ticks, at most one less than m_Ticks and at most the span: 5
        // ticks on 0..100 give 4 steps and ticks at 0, 25, 50, 75 and 100; 5 ticks on 0..2 give 2
        // steps; an empty span or m_Ticks of 1 or less gives 1 step.
        int steps = Math.max(1, Math.min(m_Ticks - 1, m_Max - m_Min));
        for (int i = 0; i <= steps; i++)
        {
            int value = m_Min + (int) Math.round(i * (double) (m_Max - m_Min) / steps);
            g.drawLine(_xOf(value), y + 6, _xOf(value), y + 9);
            // Only the first and last ticks get labels, the minimum and the maximum.
            if ((i == 0) || (i == steps))
            {
                g.drawString(String.valueOf(value), _xOf(value) - 3, y + 21);
            }
        }
        g.setColor(isEnabled() ? m_ThumbColor : Color.gray);
        for (int value : new int[] {m_CurrentMin, m_CurrentMax})
        {
            int x = _xOf(value);
            // Each thumb is a triangle 10 pixels wide, with its base 8 pixels above the track and
            // its tip on the track's centre line.
            g.fillPolygon(new int[] {x - 5, x + 5, x}, new int[] {y - 8, y - 8, y}, 3);
        }
    }
}
