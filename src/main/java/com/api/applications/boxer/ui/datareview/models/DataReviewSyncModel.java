/*
 * Holds one process-wide sync flag in an eagerly created singleton; the private constructor keeps
 * it the only instance.
 */
package com.api.applications.boxer.ui.datareview.models;

/**
 * Whether the data-review viewers are synced: when they are, a viewer moved to another well,
 * field, z-section or time point takes the others with it.
 */
public class DataReviewSyncModel
{
    private static final DataReviewSyncModel s_Instance = new DataReviewSyncModel();

    /**
     * volatile, so a change made on one thread is seen by readers on any other thread without
     * locking.
     */
    private volatile boolean m_Synced;

    private DataReviewSyncModel()
    {
    }

    /**
     * @return the one sync model
     */
    public static DataReviewSyncModel getInstance()
    {
        return s_Instance;
    }

    /**
     * @return true when the viewers are synced; false at start
     */
    public boolean isSynced()
    {
        return m_Synced;
    }

    /**
     * @param synced true to sync the viewers
     */
    public void setSynced(boolean synced)
    {
        m_Synced = synced;
    }
}
