/*
 * Caches the most recent rendered picture. While enabled, each getBufferedImage call replaces the
 * cache with a fresh _render result; while disabled, it hands back the cache unchanged. Both
 * methods that touch the cache are synchronized, so a render and a clear cannot interleave.
 */
package com.api.image.processing.dataprocessors;

import java.awt.image.BufferedImage;

/**
 * The last step of a display chain: turns the display values of its source into a picture.
 * While the processor is switched off it answers the picture it made last, without rendering.
 */
public abstract class FiveDImageToImageProcessor extends DataProcessor
{
    private BufferedImage m_LastImage;

    /**
     * @param name name used in log messages
     */
    protected FiveDImageToImageProcessor(String name)
    {
        super(name);
    }

    /**
     * @return the picture rendered now from the source, or while switched off the last one; null
     *         when there is nothing to render
     */
    public synchronized BufferedImage getBufferedImage()
    {
        if (isProcessorEnabled())
        {
            // A null render also overwrites the cache, so switching off right after one answers
            // null.
            m_LastImage = _render();
        }
        return m_LastImage;
    }

    /**
     * Forgets the last picture.
     */
    @Override
    public synchronized void clearCachedData()
    {
        m_LastImage = null;
    }

    @Override
    public Object clone()
    {
        FiveDImageToImageProcessor copy = (FiveDImageToImageProcessor) super.clone();
        // The copy starts with no picture of its own, so a disabled copy answers null until it has
        // rendered once.
        copy.m_LastImage = null;
        return copy;
    }

    /**
     * @return a picture rendered from the source, or null when there is nothing to render
     */
    protected abstract BufferedImage _render();
}
