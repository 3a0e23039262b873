/*
 * Holds one browser name from the settings' comma list. toString returns that name, so list
 * widgets show it as is.
 */
package com.api.applications.boxer.config;

/**
 * A browser the user may open the download site with, as the application settings list it.
 */
public class DownloadUrl
{
    private String m_Name;

    /**
     * @param name the browser's name.
     */
    public DownloadUrl(String name)
    {
        m_Name = name;
    }

    public String getName()
    {
        return m_Name;
    }

    @Override
    public String toString()
    {
        return m_Name;
    }
}
