/*
 * Draws a fixed-size rounded toolbar button with its label centered. The button is green, or red
 * when its text is "Stop", and gray when disabled. highlight(true) starts a 200 ms Swing timer
 * whose ticks come back to actionPerformed, which advances m_Count and repaints. paintComponent
 * turns m_Count into the x position of a gray gradient band that sweeps left to right and wraps
 * back. highlight(false) stops the timer and repaints once, so the band disappears because it is
 * drawn only while the timer runs.
 */
package com.api.applications.boxer.ui.components;

import com.api.applications.boxer.ui.components.userdefined.ActionButton;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.iwl.util.GuiUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Timer;

public class BoxerToolBarRunActionButton extends ActionButton implements ActionListener
{
    private static int defWidth      = BoxerToolBarButtonData.defWidth;
    private static int defHeight     = BoxerToolBarButtonData.defHeight;
    private static int defRadius     = BoxerToolBarButtonData.defRoundRadius;
    
    protected static Color activeBackground_blue = new Color(59,115,185);
    protected static Color activeBackground_green = new Color(59,185,115);
    protected static Color activeBackground_red = new Color(185,59,59);
    protected static Color activeForeground = Color.white;
    protected static Color disabledBackground = new Color(43,43,43);
    protected static Color disabledForeground = new Color(119,119,119);
    protected static Color hlBackground = new Color(139,139,139);

    private static int hl_inc = 10;
    private static int hl_wf  = 2;
    /**
     * Band step per timer tick: one tenth of the button width, in whole pixels.
     */
    private static int hl_dx  = BoxerToolBarButtonData.defWidth / hl_inc;
    /**
     * Half the band width, two steps, so the whole band spans four steps.
     */
    private static int hl_halfW = hl_wf * hl_dx;

    private Timer m_Timer;
    private int   m_Count = 0;

    public BoxerToolBarRunActionButton(String text)
    {
        super(text);
        setOpaque(true);
        setContentAreaFilled(true);
        setRolloverEnabled(false);
        setFont(IUIResources.getStandardFont(IUIResources.StandardFont.BOLD_P2));
        // This button is also the timer's listener, so each tick calls actionPerformed on the
        // Swing event thread.
        m_Timer = new HighlighterThread(this,this,200);
    }

    /**
     * Starts a highlighting loop if value is true, stops it otherwise.
     */
    public void highlight(boolean value)
    {
        if(value) {
            // Starting at -4 puts the band's center four steps left of the button, so its right
            // edge is still two steps outside; the band first shows three ticks later, while the
            // wrap in paintComponent restarts from -2.
            m_Count = -4;
            m_Timer.start();
        } else {
            m_Timer.stop();
            repaint();
        }
    }

    /**
     * Every size getter returns the same fixed size, so layout managers can neither stretch nor
     * shrink the button.
     */
    public Dimension getSize()
    {
        return new Dimension(BoxerToolBarButtonData.defWidth,defHeight);
    }
    public Dimension getPreferredSize()
    {
        return new Dimension(defWidth,defHeight);
    }
    public Dimension getMinimumSize()
    {
        return new Dimension(defWidth,defHeight);
    }
    public Dimension getMaximumSize()
    {
        return new Dimension(defWidth,defHeight);
    }
    
    public void actionPerformed(ActionEvent e)
    {
        m_Count++;
        repaint();
    }

    protected Color _foreground()
    {
        return isEnabled() ? activeForeground : disabledForeground;
    }
    
    protected Color _background()
    {
        return isEnabled() ? activeBackground_green : disabledBackground;
    }
    
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        GuiUtil.antiAlias(g);

        Color forground  = _foreground();
        Color background = _background();
        
        // Only the label text decides the red color; any button whose text is exactly "Stop" gets
        // it.
        if(getText().equals("Stop")) {
            background = isEnabled() ? activeBackground_red : disabledBackground;
        }

        FontMetrics fm=g.getFontMetrics();
        int strW = fm.stringWidth(getText());

        g.setColor(background);
        // Width and height minus one keep the outline inside the component bounds.
        g.fillRoundRect(0,0,defWidth-1,defHeight-1,defRadius,defRadius);
        g.setColor(background.darker());
        g.drawRoundRect(0,0,defWidth-1,defHeight-1,defRadius,defRadius);

        if(m_Timer.isRunning()) {
            Graphics2D g2d = (Graphics2D)g;
            Color hi       = hlBackground;
            // Example: with step d and m_Count 5, the center is at 5d; the left half fades from
            // background to gray over 3d to 5d and the right half fades back over 5d to 7d.
            int   x        = m_Count*hl_dx;
            g2d.setPaint(new GradientPaint(x-hl_halfW,0,background,x,0,hi));
            g.fillRect(x-hl_halfW,0,hl_halfW,defHeight);
            g2d.setPaint(new GradientPaint(x,0,hi,x+hl_halfW,0,background));
            g.fillRect(x,0,hl_halfW,defHeight);

            // The wrap happens during painting, once the center is 12 steps in and the band's left
            // edge is 10 steps, about the full width, past the left side; -2 restarts it with its
            // right edge on the left border.
            if(m_Count >= hl_inc+hl_wf) {
                m_Count = -hl_wf;
            }
        }
        
        g.setColor(forground);
        g.drawString(getText(),(defWidth-strW)/2,defHeight/2+fm.getDescent()+2);
    }

    /**
     * The timer used to change visual state.
     */    
    class HighlighterThread extends Timer
    {
        public HighlighterThread(AbstractButton source, ActionListener al, int delay)
        {
            super(delay,al);
        }
    }
}
