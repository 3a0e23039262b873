package com.api.applications.boxer.utils;

import com.api.applications.boxer.config.BoxerConfigConstants;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.framework.util.Debug;
import com.api.iwl.util.IQueueConsumer;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Puts background jobs on a queue so only one runs at a time. Takes jobs from
 * queue and calls consumers in turn. Probably not multi consumer safe.
 * 
 */
public class BackgroundJobQueue implements Runnable
{
    /**
     * The monitor applies the limit only when this is above 0.
     */
    private int                 m_MaxQueueSize = -1;       // unlimited
    private String              mTitle;
    private Vector<Object>       mQueue;
    private Vector<IQueueConsumer>   mConsumers;
    private final Thread        mWorker;
    private double              m_DrainPct = 1.0;
    private int                 m_LastQueueSize = 0;        // Allow Event to be sent when different
    private MonitorThread       mMonitorThread;
    
    public BackgroundJobQueue(String title)
    {
        mTitle = title;
        
        // Create a Vector to hold queue jobs.
        mQueue = new Vector(5000);
        mConsumers = new Vector<IQueueConsumer>(5000);    // Might be overkill
        
        // Create monitor thread
        mMonitorThread = new MonitorThread();
        mMonitorThread.start();
        
        // Create a worker thread to process the background queue
        mWorker = new Thread(this);
        mWorker.setName("BackgroundJobQueueProcessor-"+title);
        mWorker.start();       
    }

    @Override
    public void run()
    {
        Object job = null;
        try
        {
            // mWorker is final and set before start, so this loop never ends normally.
            while (mWorker != null)
            {
                
                synchronized(this)  // Start synchronized(this) block for mQueue access
                {
                    // Try to get a job from the queue.
                    while (mQueue.size() == 0)
                    {
                        try
                        {
                            // No jobs in the queue so wait
                            Debug.debug("BackgroundJobQueue waiting");
                            // Re-checked by the while loop, because flushQueue also calls
                            // notifyAll with an empty queue.
                            wait();
                        }
                        catch (InterruptedException ex)
                        {
                            // Interrupted....
                        }
                    }

                    // Get next job from the queue.
                    Debug.debug("Taking background job from queue");
                    // Taken from the front. A job put with forceAtFront comes next, the most
                    // recent one first.
                    job = mQueue.remove(0);
                    Debug.debug("Took background job from queue, queue size = " + mQueue.size());
                    mMonitorThread.check();               
                    // Check for Queue Event
                    if( (mQueue.size() % 25 == 0) && (mQueue.size() != m_LastQueueSize))
                    {
                        // Reported when the size lands on a multiple of 25 that differs from the
                        // last report, e.g. 50, then 25, then empty.
                        m_LastQueueSize = mQueue.size();
                        String message = String.format("%s queue contains %d entries", mTitle, mQueue.size());
                        if (mQueue.size() == 0) {message = String.format("%s queue is empty", mTitle);}
                        EventNotifier.notifyMainFrameRequest(2, message, null);
                    }
                }

                // Quickly clone the consumer list
                if (mConsumers.size() != 0)
                {
                    Vector<IQueueConsumer> consumers = null;
                    synchronized(this)
                    {
                        // Cloned under the same lock that addConsumer and removeConsumer use.
                        // Consumers run outside the lock, so put() is not held up by a slow
                        // consumer, and consumer changes take effect from the next job.
                        consumers = (Vector) mConsumers.clone();
                    }

                    // Inform all consumers about the background job
                    for (Enumeration<IQueueConsumer> e = consumers.elements(); e.hasMoreElements();)
                    {
                        IQueueConsumer mConsumer = e.nextElement();

                        try
                        {
                            // Consumer should not throw an exception out of process but there is no knowing what some might do   
                            // Give each entry its own process method
                            mConsumer.process(job);
                        }
                        catch (Exception ex)
                        {
                            // We don't know what the exception might be or how to handle it so do nothing
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            Debug.warn("Background job queue error", t);
        }
    }

    // non-priority job
    public void put(Object job)
    {
        // Add an item to the queue and notify any waiting thread.
        put(job, false);
    }
    
    // priority job if forceAtFront = true
    @SuppressWarnings("SleepWhileInLoop")
    public void put(Object job, boolean forceAtFront)
    {
        if (job == null)
            return;
        
        // lock mQueue
        synchronized(this)
        {
            if (!forceAtFront)
            {
                mQueue.addElement(job);
            }
            else
            {
                // Goes ahead of everything queued, including earlier priority jobs.
                mQueue.insertElementAt(job, 0);     // at front
            }
            
            Debug.debug("BackgroundJobQueue added, size = " + mQueue.size());
            
            // Wake the worker and monitor threads
            if(mQueue.size() > 0)
            {
                notifyAll();
                
                mMonitorThread.check();
            }
            // Check Queue Event
            if( (mQueue.size() % 25 == 0) && (mQueue.size() != m_LastQueueSize))
            {
                m_LastQueueSize = mQueue.size();
                String message = String.format("%s queue contains %d entries", mTitle, mQueue.size());
                if (mQueue.size() == 0) {message = String.format("%s queue is empty", mTitle);}
                EventNotifier.notifyMainFrameRequest(2, message, null);
            }
        }
    }
    
    public void flushQueue()
    {
        synchronized(this)  // Start synchronized(this) block for mQueue access
        {
            // The queue is replaced with an empty one. A job the worker has already removed still
            // reaches the consumers.
            mQueue = new Vector();     
            notifyAll();
            
            mMonitorThread.check();
        }           
    }
    
    public void addConsumer(IQueueConsumer consumer)
    {
        if (consumer == null)
            return ;
            
        // add consumer
        synchronized(this)
        {
            mConsumers.addElement(consumer);
        }
    }

    public void removeConsumer(IQueueConsumer consumer)
    {
        if (consumer == null)
            return ;

        // remove consumer
        synchronized(this)
        {
            mConsumers.removeElement(consumer);
        }
    }
    
    public int getQueueSize()
    {
        return mQueue.size();
    }
    
    public Vector<Object> getClonedQueue()
    {
        // Return a copy of the queue
        Vector<Object> ob = null;
        synchronized(this)
        {
            // A shallow snapshot taken under the lock. Later queue changes do not show in it, but
            // the job objects are shared.
            ob = (Vector) mQueue.clone();
        }
        return ob;
    }
    
    private class MonitorThread extends Thread
    {
        public MonitorThread()
        {
            setName("BackgroundJobMonitorThread");
        }
        
        public void run()
        {
            synchronized(this)
            {
                while(true)
                {
                    try
                    {
                        // Wait until the queue changes
                        Debug.debug("BackgroundJobMonitorThread waiting");
                        // run holds this lock except while waiting here. So check() can only enter
                        // during this wait, and its caller blocks until the current pass finishes.
                        wait();
                    }
                    catch (InterruptedException ex)
                    {
                        // Interrupted....
                    }
                    
                    // Only take the tiff save lock for protocols without analysis whose delete policy is not delete on plate completion
                    BoxerConfigConstants.SaveToNetworkDeletePolicy deletePolicy = BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo().getDeletePolicy();
                    
                    if (ProtocolConfig.getCurrentProtocol().protocolHasAnalysis() ||
                        deletePolicy == BoxerConfigConstants.SaveToNetworkDeletePolicy.DELETE_ON_PLATE_COMPLETION)
                    {
                        if (ConcurrencyManager.s_TiffSaveLock.isHeldByCurrentThread())
                        {
                            EventNotifier.notifyMainFrameRequest(2,"","");
                            ConcurrencyManager.s_TiffSaveLock.unlock(this.getClass().getName() + ".run");
                        }
                        continue;
                    }
                    
                    Debug.debug("BackgroundJobQueue queue size = " + mQueue.size());
                    
                    // Check Maximum Queue Size and limit number of background jobs in queue
                    if (m_MaxQueueSize > 0 && mQueue.size() >= m_MaxQueueSize)
                    {
                        Debug.debug("BackgroundJobQueue is getting tiffsavelock");
                        EventNotifier.notifyMainFrameRequest(2,
                                                             "Background job maximum queue size reached. Waiting for background job to process...",
                                                             "");
                        // Taken on the monitor thread, so only this thread can release it in the
                        // branch below.
                        ConcurrencyManager.s_TiffSaveLock.lock(this.getClass().getName() + ".run");
                    }
                    // Check if we can let the background jobs Queue catch up
                    else if (ConcurrencyManager.s_TiffSaveLock.isHeldByCurrentThread() && mQueue.size() < (m_DrainPct * m_MaxQueueSize))
                    {
                        Debug.debug("BackgroundJobQueue is releasing tiffsavelock");
                        EventNotifier.notifyMainFrameRequest(2,"","");
                        ConcurrencyManager.s_TiffSaveLock.unlock(this.getClass().getName() + ".run");
                    }
                }//end of while
            }
        }

        public void check()
        {
            synchronized(this)
            {
                notifyAll();
            }
        }
    }
    
    public void setQueueParams(int maxQueueSize, int drainPercent)
    {
        m_MaxQueueSize = maxQueueSize;
        if (drainPercent >= 0 && drainPercent <= 100)
        {
            // drainPercent is the share to drain before release; 20 gives 0.8. Values outside
            // 0..100 keep the previous setting, which defaults to 1.0 (release as soon as the size
            // is below the maximum).
            m_DrainPct = (1 - (0.01*drainPercent));
        }
    }
   
}//end of class
