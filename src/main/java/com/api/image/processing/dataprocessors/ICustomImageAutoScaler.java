package com.api.image.processing.dataprocessors;

import com.api.image.FiveDImage;

/**
 * Computes display scaling for the channels of an image, replacing the file minimum and maximum
 * when an image is auto-scaled.
 */
public interface ICustomImageAutoScaler
{
    /**
     * @return the display minimum for the channel
     */
    float getScalingMin(FiveDImage image, int channel);

    /**
     * @return the display maximum for the channel
     */
    float getScalingMax(FiveDImage image, int channel);

    /**
     * @return the display gamma for the channel
     */
    float getScalingGamma(FiveDImage image, int channel);
}
