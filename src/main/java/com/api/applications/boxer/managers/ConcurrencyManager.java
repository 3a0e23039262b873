/*
 * Static holder of two named reentrant locks and one shared daemon thread pool; a lock taken with
 * lock(owner) must be released by unlock(owner) on the same thread, and both steps are logged with
 * the lock's name.
 */
package com.api.applications.boxer.managers;

import com.api.framework.util.Debug;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The program's shared locks: held by the focus finder while it drives the camera, and by the
 * background queue while TIFF saving must wait.
 */
public class ConcurrencyManager
{
    public static final NamedLock s_FocusFinderLock = new NamedLock("FocusFinder");
    public static final NamedLock s_TiffSaveLock = new NamedLock("TiffSave");

    /**
     * The program's pool of worker threads. It grows as needed, so a task may wait on tasks it
     * submits; its threads do not keep the program running.
     */
    public static final ExecutorService s_ThreadPool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ConcurrencyManager pool");
        // Daemon threads let the program exit while pool tasks are still running or idle.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * A reentrant lock that logs who takes and releases it.
     */
    @SuppressWarnings("serial")
    public static class NamedLock extends ReentrantLock
    {
        private final String m_Name;

        public NamedLock(String name)
        {
            m_Name = name;
        }

        /**
         * Takes the lock for the named owner, waiting while another thread holds it.
         */
        public void lock(String owner)
        {
            // Logged only once the lock is held, so a waiting thread logs nothing.
            lock();
            Debug.debug(m_Name + " lock taken by " + owner);
        }

        /**
         * Releases the lock the named owner took.
         */
        public void unlock(String owner)
        {
            // ReentrantLock throws IllegalMonitorStateException here if this thread does not hold
            // the lock, and then nothing is logged.
            unlock();
            Debug.debug(m_Name + " lock released by " + owner);
        }
    }
}
