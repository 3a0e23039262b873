/*
 * Base of every processor in a chain: it holds the name, data set key, source link and enabled
 * flag that ProcessingChain sets, and a listener list served by _fireDataProcessingEvent. Static
 * helpers map the pixel data type IDs of FiveDImageConstants to byte sizes and names, which
 * subclasses use to size row buffers. Cloning gives a shallow copy with its own empty listener
 * list, so a subclass with mutable state, as CroppingProcessor has, copies that state itself after
 * calling super.clone.
 */
package com.api.image.processing.dataprocessors;

import com.api.image.FiveDImageConstants;

import java.util.Vector;

/**
 * One step of a processing chain. A processor takes its input from its source processor (the
 * processor of the stage before it, linked by the chain), can be switched off, and tells its
 * listeners about changes.
 */
public abstract class DataProcessor implements Cloneable
{
    /** Name used in log messages. */
    protected String m_Name;

    /** Key of the data set this processor carries, e.g. the reference name of an image. */
    protected String m_DataSetKeyID;

    /** The processor this one reads its input from; set by the chain. */
    protected DataProcessor m_SourceDataProcessor;

    /**
     * Starts true, so a new processor works until switched off.
     */
    private boolean m_ProcessorEnabled = true;
    /**
     * Replaced in clone, never shared between copies; duplicates are kept, so a listener added
     * twice is told twice.
     */
    private Vector<DataProcessingListener> m_Listeners = new Vector<DataProcessingListener>();

    /**
     * @param name name used in log messages
     */
    protected DataProcessor(String name)
    {
        m_Name = name;
    }

    /**
     * @param dataTypeID a pixel data type ID (FiveDImageConstants.DATA_TYPE_...)
     * @return bytes per pixel of the type, 0 for an unknown ID
     */
    public static int getDataTypeByteSize(int dataTypeID)
    {
        // Callers multiply by this to size buffers: a 512-pixel row of unsigned 16-bit data takes
        // 512 * 2 = 1024 bytes; an unknown ID gives 0 and so a zero-length buffer.
        switch (dataTypeID)
        {
            case FiveDImageConstants.DATA_TYPE_UNSIGNED_8BIT:
            case FiveDImageConstants.DATA_TYPE_SIGNED_8BIT:
                return 1;
            case FiveDImageConstants.DATA_TYPE_SIGNED_16BIT:
            case FiveDImageConstants.DATA_TYPE_UNSIGNED_16BIT:
                return 2;
            case FiveDImageConstants.DATA_TYPE_FLOAT:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * @param dataTypeID a pixel data type ID (FiveDImageConstants.DATA_TYPE_...)
     * @return a readable name of the type
     */
    public static String getDataTypeAsString(int dataTypeID)
    {
        switch (dataTypeID)
        {
            case FiveDImageConstants.DATA_TYPE_UNSIGNED_8BIT:
                return "unsigned 8-bit";
            case FiveDImageConstants.DATA_TYPE_SIGNED_8BIT:
                return "signed 8-bit";
            case FiveDImageConstants.DATA_TYPE_SIGNED_16BIT:
                return "signed 16-bit";
            case FiveDImageConstants.DATA_TYPE_UNSIGNED_16BIT:
                return "unsigned 16-bit";
            case FiveDImageConstants.DATA_TYPE_FLOAT:
                return "32-bit float";
            default:
                return "unknown (" + dataTypeID + ")";
        }
    }

    /**
     * @return key of the data set this processor carries, or null
     */
    public String getDataSetKeyID()
    {
        return m_DataSetKeyID;
    }

    /**
     * @param keyID key of the data set this processor carries
     */
    public void setDataSetKeyID(String keyID)
    {
        m_DataSetKeyID = keyID;
    }

    /**
     * @param source the processor this one reads its input from
     */
    public void setSourceDataProcessor(DataProcessor source)
    {
        // Null is allowed; the chain sets it for processors of its first stage.
        m_SourceDataProcessor = source;
    }

    /**
     * @param listener told about this processor's events
     */
    public void addDataProcessingListener(DataProcessingListener listener)
    {
        m_Listeners.add(listener);
    }

    /**
     * @param enabled false to stop this processor producing new output; what it does meanwhile is
     *                up to the processor
     */
    public void setProcessorEnabled(boolean enabled)
    {
        m_ProcessorEnabled = enabled;
    }

    /**
     * @return false while the processor is switched off
     */
    public boolean isProcessorEnabled()
    {
        return m_ProcessorEnabled;
    }

    /**
     * Drops output kept from an earlier run; called by the chain when the input changed.
     */
    public void clearCachedData()
    {
        // nothing kept by default
    }

    /**
     * A copy with no listeners: the listeners belong to whoever built the original.
     */
    @Override
    public Object clone()
    {
        try
        {
            DataProcessor copy = (DataProcessor) super.clone();
            // Without a new list the copy would share the original's listeners and add to them.
            copy.m_Listeners = new Vector<DataProcessingListener>();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            // cannot happen: DataProcessor is Cloneable
            throw new AssertionError(e);
        }
    }

    /**
     * Sends an event to every listener.
     *
     * @param id what happened (DataProcessingEvent constants)
     */
    protected void _fireDataProcessingEvent(int id)
    {
        DataProcessingEvent event = new DataProcessingEvent(this, id);
        // Iterating over a copy lets a listener add listeners while handling the event; those are
        // told from the next event on.
        for (DataProcessingListener listener : new Vector<DataProcessingListener>(m_Listeners))
        {
            listener.handleDataProcessingEvent(event);
        }
    }
}
