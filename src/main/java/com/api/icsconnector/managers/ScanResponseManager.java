package com.api.icsconnector.managers;

/**
 * Counts the image requests sent to the instrument whose answers have not come back yet, and
 * holds back a new request while too many are outstanding. The focus finder waits until none is
 * outstanding before it restores the camera settings.
 */
public class ScanResponseManager
{
    private static ScanResponseManager s_Instance = new ScanResponseManager();

    private int m_MaxOutstanding = 0;
    private int m_Outstanding = 0;

    public static ScanResponseManager getInstance()
    {
        return s_Instance;
    }

    /**
     * Sets how many further requests may be sent while one is outstanding (0: one at a time).
     * @return the manager.
     */
    public static ScanResponseManager getInstance(int maxQueued)
    {
        synchronized (s_Instance)
        {
            s_Instance.m_MaxOutstanding = maxQueued;
            s_Instance.notifyAll();
        }
        return s_Instance;
    }

    /**
     * @return the number of requests whose answers are outstanding.
     */
    public synchronized int count()
    {
        return m_Outstanding;
    }

    /**
     * Records a request about to be sent, waiting while too many are outstanding.
     */
    public synchronized void requestSent() throws InterruptedException
    {
        while (m_Outstanding > m_MaxOutstanding)
        {
            wait();
        }
        m_Outstanding++;
    }

    /**
     * Records that a request's answer came back, or that it failed.
     */
    public synchronized void responseReceived()
    {
        m_Outstanding--;
        notifyAll();
    }
}
