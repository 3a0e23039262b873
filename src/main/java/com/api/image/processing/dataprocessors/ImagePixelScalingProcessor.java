/*
 * Pulls one plane of raw pixels from a FiveDImageDataProcessor source, resolves the channel's min,
 * max and gamma, and writes one display byte per pixel. Per-channel settings sit in three arrays
 * sized to the maximum channel count and indexed directly by channel number. Every setter rejects
 * out-of-range channels. Float images are scaled pixel by pixel. Integer images first fill a
 * lookup table over the whole type range and then index it, so each possible value is scaled only
 * once per plane.
 */
package com.api.image.processing.dataprocessors;

import com.api.image.FiveDImage;
import com.api.image.FiveDImageConstants;

import java.awt.Rectangle;
import java.util.Arrays;

/**
 * Turns the pixel values of its source's output into display values from floor to ceiling (0 to
 * 255 by default), per channel: values at or below the channel's minimum give the floor, at or
 * above its maximum the ceiling, and between them x = (value - min) / (max - min) gives
 * floor + x^(1/gamma) * (ceiling - floor). A gamma above 1 brightens the middle tones. A channel
 * without a minimum or maximum of its own uses the image's file minimum or maximum, and failing
 * that the range of the pixel data type.
 */
public class ImagePixelScalingProcessor extends DataProcessor
{
    /**
     * NaN in the min or max arrays means the channel has no value of its own, and _effectiveLimit
     * then falls back to the file value and the type limit.
     */
    private float[] m_ScalingMin = new float[FiveDImageConstants.MAX_CHANNELS];
    private float[] m_ScalingMax = new float[FiveDImageConstants.MAX_CHANNELS];
    private float[] m_ScalingGamma = new float[FiveDImageConstants.MAX_CHANNELS];
    /**
     * These are the ends of the display range used by _scale, which clamps every result to 0..255
     * after mapping, so settings outside that span saturate.
     */
    private float m_Floor = 0;
    private float m_Ceiling = 255;

    /**
     * Creates a processor with no minimum or maximum set and gamma 1 for every channel.
     */
    public ImagePixelScalingProcessor()
    {
        super("ImagePixelScalingProcessor");
        Arrays.fill(m_ScalingMin, Float.NaN);
        Arrays.fill(m_ScalingMax, Float.NaN);
        Arrays.fill(m_ScalingGamma, 1);
    }

    /**
     * @return the channel's minimum, NaN when none is set
     */
    public float getScalingMin(int channel)
    {
        return _isChannel(channel) ? m_ScalingMin[channel] : Float.NaN;
    }

    /**
     * @return false when the channel is out of range
     */
    public boolean setScalingMin(int channel, float min)
    {
        if (!_isChannel(channel))
        {
            return false;
        }
        m_ScalingMin[channel] = min;
        return true;
    }

    /**
     * @return the channel's maximum, NaN when none is set
     */
    public float getScalingMax(int channel)
    {
        return _isChannel(channel) ? m_ScalingMax[channel] : Float.NaN;
    }

    /**
     * @return false when the channel is out of range
     */
    public boolean setScalingMax(int channel, float max)
    {
        if (!_isChannel(channel))
        {
            return false;
        }
        m_ScalingMax[channel] = max;
        return true;
    }

    /**
     * @return the channel's gamma
     */
    public float getScalingGamma(int channel)
    {
        return _isChannel(channel) ? m_ScalingGamma[channel] : Float.NaN;
    }

    /**
     * @return false when the channel is out of range or gamma is not above 0
     */
    public boolean setScalingGamma(int channel, float gamma)
    {
        // !(gamma > 0) also rejects NaN, since every comparison with NaN is false. Without it, a
        // gamma of 0 would make the inverse gamma in readScaledPlane infinite.
        if (!_isChannel(channel) || !(gamma > 0))
        {
            return false;
        }
        m_ScalingGamma[channel] = gamma;
        return true;
    }

    /**
     * Sets minimum, maximum and gamma of a channel together.
     *
     * @return false, changing nothing, when the channel is out of range or gamma is not above 0
     */
    public boolean setScalingMinMaxGamma(int channel, float min, float max, float gamma)
    {
        if (!_isChannel(channel) || !(gamma > 0))
        {
            return false;
        }
        m_ScalingMin[channel] = min;
        m_ScalingMax[channel] = max;
        m_ScalingGamma[channel] = gamma;
        return true;
    }

    /**
     * @param floor the display value for pixels at or below the minimum, 0 to 255
     */
    public void setFloor(float floor)
    {
        m_Floor = floor;
    }

    /**
     * @param ceiling the display value for pixels at or above the maximum, 0 to 255
     */
    public void setCeiling(float ceiling)
    {
        m_Ceiling = ceiling;
    }

    /**
     * @return the image whose values are scaled, or null when the processor has no source
     */
    public FiveDImage getSourceImage()
    {
        // Only a FiveDImageDataProcessor source supplies an image. Any other kind of source, or
        // none, gives null, which readScaledPlane treats as failure.
        return (m_SourceDataProcessor instanceof FiveDImageDataProcessor)
            ? ((FiveDImageDataProcessor) m_SourceDataProcessor).getDestinationImage() : null;
    }

    /**
     * @return the part of the image the scaled output covers, or null when there is no source
     */
    public Rectangle getOutputBounds()
    {
        return (m_SourceDataProcessor instanceof FiveDImageDataProcessor)
            ? ((FiveDImageDataProcessor) m_SourceDataProcessor).getOutputBounds() : null;
    }

    /**
     * Reads the source's output of one plane and scales it.
     *
     * @param output receives one display value (0 to 255, as an unsigned byte) per pixel of the
     *               output bounds, row by row
     * @return true when the plane was read
     */
    public boolean readScaledPlane(int channel, int zSection, int timePoint, byte[] output)
    {
        FiveDImage image = getSourceImage();
        Rectangle bounds = getOutputBounds();
        if ((image == null) || (bounds == null) || bounds.isEmpty() || !_isChannel(channel))
        {
            return false;
        }
        // With a byte size of 2, bounds of 100x50 give 5000 pixels and 10000 raw bytes. The output
        // array must hold at least one byte per pixel.
        int pixels = bounds.width * bounds.height;
        byte[] raw = new byte[pixels * image.getDestinationDataTypeByteSize()];
        // Rows 0 to height-1, counted from the bounds, request the whole plane in one read. The
        // cast cannot fail here, because a non-null image came from this source type.
        if (!((FiveDImageDataProcessor) m_SourceDataProcessor).readOutputRows(channel, zSection, timePoint, 0, bounds.height - 1, raw))
        {
            return false;
        }

        // Each limit resolves in the order own setting, file value, type range. For example, a
        // signed 16-bit channel with no own maximum and a NaN file maximum scales up to 32767.
        float min = _effectiveLimit(m_ScalingMin[channel], image.getFileChannelMinValue(channel), getTypeMinimum(image));
        float max = _effectiveLimit(m_ScalingMax[channel], image.getFileChannelMaxValue(channel), getTypeMaximum(image));
        // Gamma is inverted once per plane, so _scale raises to 1/gamma. For example, gamma 2
        // gives exponent 0.5, and x = 0.25 maps to 0.5, halfway up the display range.
        float inverseGamma = 1.0f / m_ScalingGamma[channel];
        int dataType = image.getDestinationDataType();
        // Float values cannot be tabulated, so each one is scaled directly. With nothing set, the
        // type limits for float are 0 and 1.
        if (dataType == FiveDImageConstants.DATA_TYPE_FLOAT)
        {
            for (int i = 0; i < pixels; i++)
            {
                output[i] = _scale(image.readPixelValue(raw, i), min, max, inverseGamma);
            }
            return true;
        }

        // integer pixels: one table entry per possible value, offset so the smallest is 0
        int typeMin = (int) getTypeMinimum(image);
        // Entry k holds the display value of pixel value k + typeMin. Signed 8-bit needs 256
        // entries (-128..127) and signed 16-bit needs 65536.
        byte[] table = new byte[(int) getTypeMaximum(image) - typeMin + 1];
        for (int value = 0; value < table.length; value++)
        {
            table[value] = _scale(value + typeMin, min, max, inverseGamma);
        }
        for (int i = 0; i < pixels; i++)
        {
            // Subtracting typeMin turns a pixel value into its table index, so -128 in signed
            // 8-bit reads entry 0. The index is valid only for values inside the type's range.
            output[i] = table[(int) image.readPixelValue(raw, i) - typeMin];
        }
        return true;
    }

    @Override
    public Object clone()
    {
        ImagePixelScalingProcessor copy = (ImagePixelScalingProcessor) super.clone();
        // The arrays are copied so the clone's settings can change without affecting the
        // original's.
        copy.m_ScalingMin = m_ScalingMin.clone();
        copy.m_ScalingMax = m_ScalingMax.clone();
        copy.m_ScalingGamma = m_ScalingGamma.clone();
        return copy;
    }

    /**
     * @return the display value of a pixel value
     */
    private byte _scale(float value, float min, float max, float inverseGamma)
    {
        float fraction;
        // The limits are tested before any division, so min equal to max never divides by zero.
        // When min exceeds max, a value at or below min gives 0 and any other value gives 1.
        if (value <= min)
        {
            fraction = 0;
        }
        else if (value >= max)
        {
            fraction = 1;
        }
        else
        {
            fraction = (float) Math.pow((value - min) / (max - min), inverseGamma);
        }
        // With the default floor 0 and ceiling 255, fraction 0.5 gives 127.5, which Math.round
        // makes 128. The clamp keeps out-of-range floor or ceiling settings from wrapping in the
        // byte cast. Results 128..255 are stored as negative bytes that read back as unsigned.
        int display = Math.round(m_Floor + fraction * (m_Ceiling - m_Floor));
        return (byte) Math.max(0, Math.min(255, display));
    }

    private static float _effectiveLimit(float own, float file, float type)
    {
        // NaN is the only value that means unset, so any other own setting, even an infinite one,
        // overrides the file and type limits.
        if (!Float.isNaN(own))
        {
            return own;
        }
        return !Float.isNaN(file) ? file : type;
    }

    /**
     * @return the lowest value the image's pixel type holds.
     */
    public static float getTypeMinimum(FiveDImage image)
    {
        // Only the two signed types have a negative lowest value; every other type, float
        // included, starts at 0.
        switch (image.getDestinationDataType())
        {
            case FiveDImageConstants.DATA_TYPE_SIGNED_8BIT:
                return Byte.MIN_VALUE;
            case FiveDImageConstants.DATA_TYPE_SIGNED_16BIT:
                return Short.MIN_VALUE;
            default:
                return 0;
        }
    }

    /**
     * @return the highest value the image's pixel type holds (1 for float pixels).
     */
    public static float getTypeMaximum(FiveDImage image)
    {
        // Any type not named here gets 65535.
        switch (image.getDestinationDataType())
        {
            case FiveDImageConstants.DATA_TYPE_UNSIGNED_8BIT:
                return 255;
            case FiveDImageConstants.DATA_TYPE_SIGNED_8BIT:
                return Byte.MAX_VALUE;
            case FiveDImageConstants.DATA_TYPE_SIGNED_16BIT:
                return Short.MAX_VALUE;
            case FiveDImageConstants.DATA_TYPE_FLOAT:
                return 1;
            default:
                return 65535;
        }
    }

    private static boolean _isChannel(int channel)
    {
        // MAX_CHANNELS sizes every per-channel array, so this check covers every index into them.
        return (channel >= 0) && (channel < FiveDImageConstants.MAX_CHANNELS);
    }
}
