/*
 * Carries a numeric event ID from a DataProcessor to its DataProcessingListeners, with the sending
 * processor as the event source; CroppingProcessor sends RENDER_OFF and RENDER_ON around a change
 * of its crop region.
 */
package com.api.image.processing.dataprocessors;

import java.util.EventObject;

/**
 * A notice from a data processor to its listeners.
 */
public class DataProcessingEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    /** The processor's output is about to change; rendering should pause. */
    public static final int RENDER_OFF = 4;
    /** The processor's output has changed; rendering may resume. */
    public static final int RENDER_ON = 5;

    private final int m_ID;

    /**
     * @param source the processor sending the event
     * @param id     one of the constants of this class
     */
    public DataProcessingEvent(DataProcessor source, int id)
    {
        super(source);
        m_ID = id;
    }

    /**
     * @return what happened, one of the constants of this class
     */
    public int getID()
    {
        return m_ID;
    }
}
