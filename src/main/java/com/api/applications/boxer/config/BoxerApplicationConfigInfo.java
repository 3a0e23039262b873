package com.api.applications.boxer.config;

import java.io.File;

/**
 * The application settings, read from the configuration folder.
 */
public class BoxerApplicationConfigInfo
{
    private File m_ConfigFolder;

    public BoxerApplicationConfigInfo(File configFolder)
    {
        m_ConfigFolder = configFolder;
    }

    /**
     * Prints the settings.
     */
    public void showInfo()
    {
        System.out.println("Configuration folder: " + m_ConfigFolder);
    }
}
