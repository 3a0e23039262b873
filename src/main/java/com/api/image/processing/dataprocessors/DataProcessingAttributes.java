package com.api.image.processing.dataprocessors;

/**
 * The settings a piece of data was processed with. Data processed with attributes equal to the
 * current ones is up to date.
 */
public abstract class DataProcessingAttributes
{
    /**
     * @param other attributes to compare with
     * @return true when data processed with the other attributes equals data processed with these
     */
    public abstract boolean isEqual(DataProcessingAttributes other);
}
