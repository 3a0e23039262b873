/*
 * Keeps an ordered list of named stages and connects their processors into a pipeline. Stages are
 * only appended, through createAndAddProcessingStage, which fixes each stage's predecessor;
 * processors can be added or removed through the chain or the stage at any time. Nothing is linked
 * until initializeProcessingChain sets each processor's source to the first processor of the stage
 * before and passes on the data set key. Cloning rebuilds the stages, clones the processors,
 * optionally sharing one, and links the copy.
 */
package com.api.image.processing.chains;

import com.api.image.processing.dataprocessors.DataProcessor;

import java.util.Vector;

/**
 * A series of named stages, each holding data processors. Data flows from the first stage to the
 * last: initializeProcessingChain links every processor to the first processor of the stage
 * before it, its source.
 */
public class ProcessingChain implements Cloneable
{
    /** Name used in log messages. */
    protected final String m_DebugTag;

    /**
     * Index 0 is the first stage, whose processors get a null source. _copy replaces this list so
     * a clone does not share it.
     */
    private Vector<ProcessingStage> m_ProcessingStages = new Vector<ProcessingStage>();
    /**
     * Null until setDataSetKeyID; handed out only by initializeProcessingChain, so a new key
     * reaches the processors at the next initialization.
     */
    private String m_DataSetKeyID;

    /**
     * @param debugTag name used in log messages
     */
    public ProcessingChain(String debugTag)
    {
        m_DebugTag = debugTag;
    }

    /**
     * Adds a new, empty stage after the last one.
     *
     * @return the new stage
     */
    public ProcessingStage createAndAddProcessingStage(String name)
    {
        // The new stage keeps the current last stage as its predecessor for good; the first stage
        // gets null.
        ProcessingStage last = m_ProcessingStages.isEmpty() ? null : m_ProcessingStages.lastElement();
        ProcessingStage stage = new ProcessingStage(name, last);
        m_ProcessingStages.add(stage);
        return stage;
    }

    /**
     * @return the stage with the name, or null
     */
    public ProcessingStage getProcessingStage(String name)
    {
        for (ProcessingStage stage : m_ProcessingStages)
        {
            // With two stages of the same name the earliest one is returned.
            if (stage.getName().equals(name))
            {
                return stage;
            }
        }
        return null;
    }

    /**
     * @return the stage at the index, or null
     */
    public ProcessingStage getProcessingStage(int index)
    {
        // Out-of-range indices, negative ones included, give null instead of an exception.
        return ((index >= 0) && (index < m_ProcessingStages.size())) ? m_ProcessingStages.get(index) : null;
    }

    /**
     * @return the chain's own list of stages, in order
     */
    public Vector<ProcessingStage> getProcessingStages()
    {
        return m_ProcessingStages;
    }

    /**
     * Removes every processor of the stage.
     */
    public void removeStageDataProcessors(ProcessingStage stage)
    {
        stage.removeDataProcessors();
    }

    /**
     * Removes every processor of the named stage; nothing happens when there is no such stage.
     */
    public void removeStageDataProcessors(String stageName)
    {
        ProcessingStage stage = getProcessingStage(stageName);
        if (stage != null)
        {
            removeStageDataProcessors(stage);
        }
    }

    /**
     * Adds a processor to a stage. Call initializeProcessingChain to link it.
     */
    public void addDataProcessor(DataProcessor processor, ProcessingStage stage)
    {
        stage.addDataProcessor(processor);
    }

    /**
     * Adds a processor to the named stage; nothing happens when there is no such stage.
     */
    public void addDataProcessor(DataProcessor processor, String stageName)
    {
        ProcessingStage stage = getProcessingStage(stageName);
        if (stage != null)
        {
            addDataProcessor(processor, stage);
        }
    }

    /**
     * Links every stage; see initializeProcessingChain(int, boolean).
     */
    public void initializeProcessingChain(boolean clearCachedData)
    {
        initializeProcessingChain(0, clearCachedData);
    }

    /**
     * Links the processors of each stage from the given one on to the first processor of the stage
     * before (the first stage's to none), and gives the processors after the first stage the
     * chain's data set key.
     *
     * @param firstStage      index of the first stage to link
     * @param clearCachedData true to make the linked processors drop output kept from their old
     *                        input
     */
    public void initializeProcessingChain(int firstStage, boolean clearCachedData)
    {
        // A negative start counts as 0; firstStage 2 relinks stages 2 onward and leaves the links
        // of stages 0 and 1 as they were.
        for (int i = Math.max(0, firstStage); i < m_ProcessingStages.size(); i++)
        {
            ProcessingStage predecessor = m_ProcessingStages.get(i).getPredecessor();
            // An empty previous stage gives every processor here a null source, since
            // getDataProcessor(0) returns null.
            DataProcessor source = (predecessor != null) ? predecessor.getDataProcessor(0) : null;
            for (DataProcessor processor : m_ProcessingStages.get(i).getDataProcessors())
            {
                processor.setSourceDataProcessor(source);
                // Processors of the first stage keep whatever key they already hold.
                if (i > 0)
                {
                    processor.setDataSetKeyID(m_DataSetKeyID);
                }
                // Clearing comes after relinking, so the processors drop output kept from their
                // previous source.
                if (clearCachedData)
                {
                    processor.clearCachedData();
                }
            }
        }
    }

    /**
     * @param keyID key of the data set the chain processes, e.g. the reference name of its image;
     *              given to the processors after the first stage when the chain is initialized
     */
    public void setDataSetKeyID(String keyID)
    {
        m_DataSetKeyID = keyID;
    }

    /**
     * @return a copy of the chain with copies of all its processors, linked among themselves
     */
    @Override
    public Object clone()
    {
        // -1 matches no stage, so every processor is cloned.
        return _copy(-1, -1);
    }

    /**
     * A copy of the chain with copies of all its processors except one, which the copy shares:
     * typically the file source, so that both chains read the same image.
     *
     * @param sourceStageIndex       stage of the shared processor
     * @param fileDataProcessorIndex index of the shared processor in its stage
     * @return the copy, its processors linked among themselves
     */
    public Object clone(int sourceStageIndex, int fileDataProcessorIndex)
    {
        return _copy(sourceStageIndex, fileDataProcessorIndex);
    }

    /**
     * The copy made by both clone methods; separate so that an override of one does not run
     * inside the other.
     */
    private ProcessingChain _copy(int sourceStageIndex, int fileDataProcessorIndex)
    {
        ProcessingChain copy;
        try
        {
            // Object.clone copies m_DebugTag and m_DataSetKeyID; the stage list is replaced next
            // because a shallow copy would share it.
            copy = (ProcessingChain) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // cannot happen: ProcessingChain is Cloneable
            throw new AssertionError(e);
        }
        copy.m_ProcessingStages = new Vector<ProcessingStage>();
        for (int s = 0; s < m_ProcessingStages.size(); s++)
        {
            // Rebuilt through createAndAddProcessingStage so each new stage points to the copy's
            // previous stage, not the original's.
            ProcessingStage stage = copy.createAndAddProcessingStage(m_ProcessingStages.get(s).getName());
            Vector<DataProcessor> processors = m_ProcessingStages.get(s).getDataProcessors();
            for (int p = 0; p < processors.size(); p++)
            {
                // With sourceStageIndex 0 and fileDataProcessorIndex 0, the first processor of the
                // first stage is the same object in both chains; all others are clones.
                boolean shared = (s == sourceStageIndex) && (p == fileDataProcessorIndex);
                stage.addDataProcessor(shared ? processors.get(p) : (DataProcessor) processors.get(p).clone());
            }
        }
        // Relinking makes the cloned processors read from the copy's processors instead of the
        // original's and gives them the copied key; false leaves cached output alone.
        copy.initializeProcessingChain(false);
        return copy;
    }
}
