/*
 * Carries a single long stamp and judges equality on that stamp alone. Two attribute objects match
 * only when both are of this class and their stamps are identical.
 */
package com.api.image.processing.dataprocessors;

/**
 * Processing attributes of a FiveDImage: the time its data source last changed. A data block whose
 * stamp differs from its image's stamp must be read again.
 */
public class FiveDImageProcessingAttributes extends DataProcessingAttributes
{
    private long m_LastModified;

    /**
     * @param lastModified the modification stamp
     */
    public FiveDImageProcessingAttributes(long lastModified)
    {
        m_LastModified = lastModified;
    }

    /**
     * @return the modification stamp
     */
    public long getLastModified()
    {
        return m_LastModified;
    }

    /**
     * @param lastModified the new modification stamp
     */
    public void setLastModified(long lastModified)
    {
        m_LastModified = lastModified;
    }

    @Override
    public boolean isEqual(DataProcessingAttributes other)
    {
        // The instanceof test also rejects null, so isEqual(null) returns false rather than
        // throwing.
        return (other instanceof FiveDImageProcessingAttributes)
            && (((FiveDImageProcessingAttributes) other).m_LastModified == m_LastModified);
    }
}
