package com.api.iwl.util;

/**
 * A consumer of the jobs of a background job queue: the queue hands it each job in turn, on the
 * queue's worker thread.
 */
public interface IQueueConsumer
{
    /**
     * Does the work of one job. It should not throw; an exception is ignored by the queue.
     *
     * @param job the job taken from the queue
     */
    void process(Object job);
}
