/*
 * Computes per-channel minimum, maximum and mean pixel values and stores them by channel index,
 * with NaN meaning not computed. A single plane buffer is refilled for every z-section and time
 * point within the limits set at construction, and the results are folded into running values. The
 * values are read back through the getters after a compute call.
 */
package com.api.image.analysis;

import com.api.framework.geometry.Region5D;
import com.api.image.FiveDImage;
import com.api.image.FiveDImageConstants;
import com.api.image.exception.ErrorProcessingFileException;

import java.util.Arrays;

/**
 * Computes the minimum, maximum and mean pixel value of image channels, over the first
 * z-sections and time points of the image.
 */
public class MinMaxMean
{
    private final int m_NumChannels;
    private final int m_NumZSections;
    private final int m_NumTimePoints;
    /**
     * The arrays are sized by MAX_CHANNELS, so a channel index of 15 or more throws an
     * ArrayIndexOutOfBoundsException.
     */
    private final float[] m_Min = new float[FiveDImageConstants.MAX_CHANNELS];
    private final float[] m_Max = new float[FiveDImageConstants.MAX_CHANNELS];
    private final float[] m_Mean = new float[FiveDImageConstants.MAX_CHANNELS];

    /**
     * @param numChannels   how many channels, from channel 0, computeMinMaxMeanValues(image)
     *                      covers
     * @param numZSections  how many z-sections, from 0, are examined
     * @param numTimePoints how many time points, from 0, are examined
     */
    public MinMaxMean(int numChannels, int numZSections, int numTimePoints)
    {
        m_NumChannels = numChannels;
        m_NumZSections = numZSections;
        m_NumTimePoints = numTimePoints;
        Arrays.fill(m_Min, Float.NaN);
        Arrays.fill(m_Max, Float.NaN);
        Arrays.fill(m_Mean, Float.NaN);
    }

    /**
     * Computes the values of the first channels of the image (as many as given at construction).
     *
     * @throws ErrorProcessingFileException when pixels cannot be read
     */
    public void computeMinMaxMeanValues(FiveDImage image) throws ErrorProcessingFileException
    {
        // Limited by both the constructor's count and the image's own channel count.
        for (int c = 0; c < Math.min(m_NumChannels, image.getNumChannels()); c++)
        {
            computeMinMaxMeanValues(image, c);
        }
    }

    /**
     * Computes the values of one channel of the image. NaN pixels are skipped.
     *
     * @throws ErrorProcessingFileException when pixels cannot be read
     */
    public void computeMinMaxMeanValues(FiveDImage image, int channel) throws ErrorProcessingFileException
    {
        int width = image.getImageWidth();
        int height = image.getImageHeight();
        // One buffer, reused for every plane read below.
        byte[] plane = new byte[width * height * image.getDestinationDataTypeByteSize()];
        float min = Float.NaN;
        float max = Float.NaN;
        // The sum is kept as a double and the count as a long across all planes, so the mean is
        // only divided out at the end.
        double sum = 0;
        long count = 0;
        for (int t = 0; t < Math.min(m_NumTimePoints, image.getNumTimePoints()); t++)
        {
            for (int z = 0; z < Math.min(m_NumZSections, image.getNumZSections()); z++)
            {
                if (!image.getDataAtDomain(new Region5D(channel, z, t, 0, height - 1), this, 0, plane))
                {
                    throw new ErrorProcessingFileException("Cannot read C:" + channel + " Z:" + z + " T:" + t + " of "
                        + image.getReferenceName());
                }
                for (int i = 0; i < width * height; i++)
                {
                    float value = image.readPixelValue(plane, i);
                    if (!Float.isNaN(value))
                    {
                        // NaN seeds the running values, so the first real pixel becomes both
                        // minimum and maximum; for pixels 2, NaN and 4 the result is min 2, max 4
                        // and mean 3.
                        min = (Float.isNaN(min) || (value < min)) ? value : min;
                        max = (Float.isNaN(max) || (value > max)) ? value : max;
                        sum += value;
                        count++;
                    }
                }
            }
        }
        m_Min[channel] = min;
        m_Max[channel] = max;
        // When there are no non-NaN pixels, or no plane is examined, all three values stay NaN.
        m_Mean[channel] = (count > 0) ? (float) (sum / count) : Float.NaN;
    }

    /**
     * @return the channel's minimum, NaN when not computed
     */
    public float getChannelMin(int channel)
    {
        return m_Min[channel];
    }

    /**
     * @return the channel's maximum, NaN when not computed
     */
    public float getChannelMax(int channel)
    {
        return m_Max[channel];
    }

    /**
     * @return the channel's mean, NaN when not computed
     */
    public float getChannelMean(int channel)
    {
        return m_Mean[channel];
    }
}
