/*
 * Keeps user preferences in one fixed java.util.prefs node under the user root, through a single
 * lazily created instance, and flushes each write at once.
 */
package com.api.applications.boxer;

import com.api.framework.util.Debug;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The user's preferences, kept through java.util.prefs in the user node that BoxerConfigEngine
 * listens on.
 */
public class BoxerPreferences
{
    private static final String USER_NODE = "incell";

    private static BoxerPreferences s_Instance = null;

    private String m_BaseImageFolderPath = null;

    /**
     * Synchronized so that two threads asking for the first time at the same moment cannot create
     * two instances.
     */
    public static synchronized BoxerPreferences getSharedInstance()
    {
        if (s_Instance == null)
        {
            s_Instance = new BoxerPreferences();
        }
        return s_Instance;
    }

    private BoxerPreferences()
    {
    }

    /**
     * @return the application's preference store, whose user nodes hold the user preferences.
     */
    public BoxerPreferences getApplicationPreferences()
    {
        return this;
    }

    /**
     * @return the user preference node of the given name.
     */
    public Preferences getUserPreferences(String node)
    {
        // Preferences.node creates a missing node, so a first read on a new machine finds an empty
        // node instead of failing.
        return Preferences.userRoot().node(node);
    }

    /**
     * @return the stored value, or null when none is stored.
     */
    public String getUserPreference(String key)
    {
        return getUserPreferences(USER_NODE).get(key, null);
    }

    /**
     * Stores the value, so it holds after a restart.
     */
    public void setUserPreference(String key, String value)
    {
        Preferences node = getUserPreferences(USER_NODE);
        node.put(key, value);
        try
        {
            // Flushing pushes the change to the backing store now. A failure is only logged, so
            // the caller is not told, and the value may be held in memory only.
            node.flush();
        }
        catch (BackingStoreException e)
        {
            Debug.warn(this, "Failed to store preference " + key, e);
        }
    }

    /**
     * Sets the folder under which image stacks are written.
     */
    public void setBaseImageFolderPath(String path)
    {
        m_BaseImageFolderPath = path;
    }
}
