/*
 * Gives the folders the program uses, read from system properties, with relative paths made
 * absolute against the working folder.
 */
package com.api.framework.util;

import java.io.File;

/**
 * Folders of the machine the program runs on.
 */
public class Platform
{
    /**
     * @return the application folder (settings, tools), from the start argument appdir, else the
     *         app folder under the working folder.
     */
    public static String getApplicationDir()
    {
        // A relative boxer.appdir value, or the default "app", is resolved against the working
        // folder.
        return new File(System.getProperty("boxer.appdir", "app")).getAbsolutePath();
    }

    public static String getHomeDir()
    {
        return System.getProperty("user.home");
    }

    public static String getDesktopDir()
    {
        // Only joins the path; the folder need not exist.
        return new File(getHomeDir(), "Desktop").getAbsolutePath();
    }
}
