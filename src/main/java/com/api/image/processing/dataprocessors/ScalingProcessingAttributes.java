/*
 * Stores one channel's display minimum, maximum and gamma, which default to 0, 65535 and 1, and
 * maps a value to a grey level with them. isEqual matches only when all three floats are exactly
 * equal.
 */
package com.api.image.processing.dataprocessors;

/**
 * How one channel's pixel values are scaled to grey levels: values from the display minimum to
 * the display maximum map onto 0..255 along a gamma curve.
 */
public class ScalingProcessingAttributes extends DataProcessingAttributes
{
    private float m_DisplayMin;
    private float m_DisplayMax = 65535;
    private float m_DisplayGamma = 1;

    public float getDisplayMin()
    {
        return m_DisplayMin;
    }

    public void setDisplayMin(float displayMin)
    {
        m_DisplayMin = displayMin;
    }

    public float getDisplayMax()
    {
        return m_DisplayMax;
    }

    public void setDisplayMax(float displayMax)
    {
        m_DisplayMax = displayMax;
    }

    public float getDisplayGamma()
    {
        return m_DisplayGamma;
    }

    public void setDisplayGamma(float displayGamma)
    {
        m_DisplayGamma = displayGamma;
    }

    /**
     * @return the grey level, 0..255, of a pixel value
     */
    public int scale(float value)
    {
        // The range is floored at 1e-6, so a max at or below min cannot divide by zero. Values
        // then land at 0 or 255 depending on their side of min.
        float range = Math.max(1e-6f, m_DisplayMax - m_DisplayMin);
        float fraction = Math.max(0, Math.min(1, (value - m_DisplayMin) / range));
        // A gamma of 0 or below is treated as 1. For example, min 0, max 1000, gamma 2 and value
        // 250 give fraction 0.25, then 0.25^0.5 = 0.5, and round(127.5) = 128.
        return Math.round(255 * (float) Math.pow(fraction, 1 / ((m_DisplayGamma > 0) ? m_DisplayGamma : 1)));
    }

    @Override
    public boolean isEqual(DataProcessingAttributes other)
    {
        return (other instanceof ScalingProcessingAttributes) && ((ScalingProcessingAttributes) other).m_DisplayMin == m_DisplayMin
            && ((ScalingProcessingAttributes) other).m_DisplayMax == m_DisplayMax
            && ((ScalingProcessingAttributes) other).m_DisplayGamma == m_DisplayGamma;
    }
}
