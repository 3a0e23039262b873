package com.api.applications.boxer.config;

import com.api.framework.util.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The application settings, read from application.properties in the configuration folder.
 */
public class BoxerApplicationConfigInfo
{
    public static final String FILE_NAME = "application.properties";

    private Properties m_Settings = new Properties();
    private List<DownloadUrl> m_DownloadUrls = new ArrayList<>();

    public BoxerApplicationConfigInfo(File configFolder)
    {
        File file = new File(configFolder, FILE_NAME);
        try (InputStream in = new FileInputStream(file))
        {
            m_Settings.load(in);
        }
        catch (IOException e)
        {
            Debug.warn(this, "Cannot read the application settings " + file, e);
        }
        for (String name : m_Settings.getProperty("browsers", "").split(","))
        {
            if (!name.isBlank())
            {
                m_DownloadUrls.add(new DownloadUrl(name.trim()));
            }
        }
    }

    /**
     * @return the browsers the download site may be opened with.
     */
    public List<DownloadUrl> getDownloadUrls()
    {
        return m_DownloadUrls;
    }

    /**
     * @return the browser of the given name, or null when the settings do not list it.
     */
    public DownloadUrl getDownloadUrl(String name)
    {
        for (DownloadUrl url : m_DownloadUrls)
        {
            if (url.getName().equals(name))
            {
                return url;
            }
        }
        return null;
    }

    /**
     * Prints the settings.
     */
    public void showInfo()
    {
        m_Settings.forEach((key, value) -> System.out.println(" " + key + " = " + value));
    }
}
