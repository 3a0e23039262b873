/*
 * Holds one pooled block: its fixed-size byte buffer plus identity (owner and key) and state
 * flags. Readers fill the buffer in place and then mark it valid, and the processing attributes
 * record how that data was produced.
 */
package com.api.image.caching;

import com.api.image.processing.dataprocessors.DataProcessingAttributes;

/**
 * A block of pixel data kept in an image's block pool: the bytes of one domain (a band of rows of
 * one plane), who owns them, and whether they are filled and with which processing attributes.
 */
public class PooledDataBlock
{
    private final String m_Owner;
    private final String m_KeyID;
    private final Object m_DataDomain;
    /**
     * Final and sized once at construction; readers write into this same array, so its length must
     * match what the domain needs.
     */
    private final byte[] m_DataBuffer;
    /**
     * Null until setProcessingAttributesObject is called.
     */
    private DataProcessingAttributes m_ProcessingAttributes;
    /**
     * 0 until set.
     */
    private int m_DataPriority;
    /**
     * False from construction until setContainsValidData(true).
     */
    private boolean m_ContainsValidData;

    /**
     * Creates an empty block.
     *
     * @param owner      name of the image that owns the block
     * @param keyID      key of the block within its owner
     * @param dataDomain the part of the image the block holds
     * @param size       size of the data buffer in bytes
     */
    public PooledDataBlock(String owner, String keyID, Object dataDomain, int size)
    {
        m_Owner = owner;
        m_KeyID = keyID;
        m_DataDomain = dataDomain;
        m_DataBuffer = new byte[size];
    }

    /**
     * @return the pixel bytes of the block; readers fill this array in place
     */
    public byte[] getDataBuffer()
    {
        return m_DataBuffer;
    }

    /**
     * @return the part of the image the block holds (a FiveDDataBlockDomain for images)
     */
    public Object getDataDomainObject()
    {
        return m_DataDomain;
    }

    /**
     * @return the attributes the data was processed with, or null before the first processing
     */
    public DataProcessingAttributes getDataProcessingAttributesObject()
    {
        return m_ProcessingAttributes;
    }

    /**
     * @param attributes the attributes the data is processed with
     */
    public void setProcessingAttributesObject(DataProcessingAttributes attributes)
    {
        m_ProcessingAttributes = attributes;
    }

    /**
     * @return the priority of the block; the pool drops lower priorities first when it is full
     */
    public int getDataPriority()
    {
        return m_DataPriority;
    }

    /**
     * @param priority the priority of the block; the pool drops lower priorities first
     */
    public void setDataPriority(int priority)
    {
        m_DataPriority = priority;
    }

    /**
     * @return true when the buffer holds data that was read successfully
     */
    public boolean isContainsValidData()
    {
        return m_ContainsValidData;
    }

    /**
     * @param valid true once the buffer holds data that was read successfully
     */
    public void setContainsValidData(boolean valid)
    {
        m_ContainsValidData = valid;
    }

    /**
     * @return name of the image that owns the block
     */
    public String getOwner()
    {
        return m_Owner;
    }

    /**
     * @return key of the block within its owner
     */
    public String getKeyID()
    {
        return m_KeyID;
    }
}
