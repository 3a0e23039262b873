package com.api.applications.boxer.utils;

import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Platform;

import java.io.File;

/**
 * The user's data folders and the log file of the running program.
 */
public class BoxerUtil
{
    private static BoxerUtil s_Instance = new BoxerUtil();

    public static BoxerUtil getSharedInstance()
    {
        return s_Instance;
    }

    /**
     * @return the running product's data folder, under the start argument datadir or else the
     *         folder .boxer in the user's home.
     */
    private File _getProductDataDir()
    {
        File root = new File(System.getProperty("boxer.datadir", Platform.getHomeDir() + File.separator + ".boxer"));
        return new File(root, BaseApplication.getInstance().getApplicationFolderName());
    }

    /**
     * @return the folder shared by every user of this product, created when missing.
     */
    public String getUserAppDataDir_shared()
    {
        return _mkdirs(new File(_getProductDataDir(), "shared"));
    }

    /**
     * @return the current user's own folder of this product, created when missing.
     */
    public String getUserAppDataDir_personal()
    {
        return _mkdirs(new File(_getProductDataDir(), System.getProperty("user.name")));
    }

    /**
     * @return the log file that Debug writes to.
     */
    public String getFullLogFileName()
    {
        return new File(getUserAppDataDir_personal(), BaseApplication.getInstance().getApplicationFolderName() + ".log").getAbsolutePath();
    }

    private String _mkdirs(File folder)
    {
        folder.mkdirs();
        return folder.getAbsolutePath();
    }
}
