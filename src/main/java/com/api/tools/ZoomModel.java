/*
 * Holds an image view's zoom as a percentage and steps it up or down through a fixed ascending
 * list of levels. Any value set directly is clamped to the range of that list.
 */
package com.api.tools;

/**
 * The zoom of an image view, in percent, stepped through fixed levels.
 */
public class ZoomModel
{
    private static final int[] s_Levels = {10, 25, 50, 75, 100, 150, 200, 300, 400, 600, 800, 1600};

    private int m_Zoom = 100;

    /**
     * @return the zoom in percent; 100 shows the image to fit
     */
    public int getZoom()
    {
        return m_Zoom;
    }

    /**
     * @param zoom the zoom in percent, held within the lowest and highest level
     */
    public void setZoom(int zoom)
    {
        // e.g. 5 becomes 10 and 2000 becomes 1600, while a value between levels, such as 120, is
        // kept as given.
        m_Zoom = Math.max(s_Levels[0], Math.min(s_Levels[s_Levels.length - 1], zoom));
    }

    /**
     * Zooms in to the next level above the current zoom.
     */
    public void increaseZoom()
    {
        // The first level above wins, so 120 goes to 150; at 1600 no level is higher, and the zoom
        // stays.
        for (int level : s_Levels)
        {
            if (level > m_Zoom)
            {
                m_Zoom = level;
                return;
            }
        }
    }

    /**
     * Zooms out to the next level below the current zoom.
     */
    public void decreaseZoom()
    {
        // Searches from the top, so the nearest lower level wins: 120 goes to 100, and at 10 the
        // zoom stays.
        for (int i = s_Levels.length - 1; i >= 0; i--)
        {
            if (s_Levels[i] < m_Zoom)
            {
                m_Zoom = s_Levels[i];
                return;
            }
        }
    }
}
