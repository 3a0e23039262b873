/*
 * Holds the ordered processors of one chain step and a fixed link to the step before it. Only code
 * in this package can create or empty a stage, so stages come from ProcessingChain, which sets the
 * predecessor when it appends the stage. The predecessor never changes afterwards, while the
 * processor list changes in place and is handed out directly.
 */
package com.api.image.processing.chains;

import com.api.image.processing.dataprocessors.DataProcessor;

import java.util.Vector;

/**
 * A named stage of a processing chain: the processors that work at that step, and the stage
 * before it.
 */
public class ProcessingStage
{
    private final String m_Name;
    private final ProcessingStage m_Predecessor;
    /**
     * Order matters: index 0 is the processor that the next stage's processors read from.
     */
    private final Vector<DataProcessor> m_DataProcessors = new Vector<DataProcessor>();

    /**
     * @param name        name of the stage, unique within its chain
     * @param predecessor the stage before it, or null for the first stage
     */
    ProcessingStage(String name, ProcessingStage predecessor)
    {
        m_Name = name;
        m_Predecessor = predecessor;
    }

    /**
     * @return name of the stage
     */
    public String getName()
    {
        return m_Name;
    }

    /**
     * @return the stage before this one, or null for the first stage
     */
    public ProcessingStage getPredecessor()
    {
        return m_Predecessor;
    }

    /**
     * @param processor added after the stage's other processors
     */
    public void addDataProcessor(DataProcessor processor)
    {
        m_DataProcessors.add(processor);
    }

    /**
     * @return the processor at the index, or null when there is none
     */
    public DataProcessor getDataProcessor(int index)
    {
        return ((index >= 0) && (index < m_DataProcessors.size())) ? m_DataProcessors.get(index) : null;
    }

    /**
     * @return the stage's own list of processors, in order
     */
    public Vector<DataProcessor> getDataProcessors()
    {
        return m_DataProcessors;
    }

    /**
     * Removes every processor of the stage.
     */
    void removeDataProcessors()
    {
        m_DataProcessors.clear();
    }
}
