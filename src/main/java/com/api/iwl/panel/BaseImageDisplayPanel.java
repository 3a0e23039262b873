/*
 * Keeps one drawing switch shared by every image panel, plus a weak registry of the panels
 * themselves. Each constructor registers its panel, and switching drawing back on repaints every
 * registered panel. The weak keys let a panel that nothing else references be collected without
 * being unregistered.
 */
package com.api.iwl.panel;

import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JPanel;

/**
 * Base of the panels that show images. Drawing of new image frames can be switched off for all of
 * them at once, so that a run of display changes (such as rescaling every channel) is drawn once,
 * when drawing is switched on again, rather than after each change.
 */
@SuppressWarnings("serial")
public abstract class BaseImageDisplayPanel extends JPanel
{
    /** False while drawing of new frames is held off; shared by all image panels. */
    private static volatile boolean s_IsDrawing = true;

    /** The image panels that exist, redrawn when drawing is switched on again. */
    private static final Map<BaseImageDisplayPanel, Boolean> s_Panels =
        Collections.synchronizedMap(new WeakHashMap<BaseImageDisplayPanel, Boolean>());

    /**
     * @param layout the panel's layout manager
     */
    protected BaseImageDisplayPanel(LayoutManager layout)
    {
        super(layout);
        // The map holds the panel only as a weak key, so registration never keeps a panel alive.
        s_Panels.put(this, Boolean.TRUE);
    }

    /**
     * Switches drawing of new image frames on or off for all image panels. While it is off the
     * panels show the frames they drew last; switching it on redraws them all.
     *
     * @param isDrawing false to hold drawing off, true to let it go on
     */
    public static void setIsDrawing(boolean isDrawing)
    {
        // Only an off-to-on change repaints; switching on while already on, or switching off, just
        // sets the flag.
        boolean resumed = isDrawing && !s_IsDrawing;
        s_IsDrawing = isDrawing;
        if (resumed)
        {
            ArrayList<BaseImageDisplayPanel> panels;
            synchronized (s_Panels)
            {
                // Iterating a synchronized map's key set requires holding the map's lock. The keys
                // are therefore copied under the lock, and repaint runs outside it.
                panels = new ArrayList<BaseImageDisplayPanel>(s_Panels.keySet());
            }
            for (BaseImageDisplayPanel panel : panels)
            {
                panel.repaint();
            }
        }
    }

    /**
     * @return false while drawing of new image frames is held off
     */
    public static boolean isDrawing()
    {
        return s_IsDrawing;
    }
}
