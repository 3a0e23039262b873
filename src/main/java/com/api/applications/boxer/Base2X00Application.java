/*
 * Shared base for products whose scanner constants are the registered image modes; the constructor
 * passes the name and folder to BaseApplication unchanged.
 */
package com.api.applications.boxer;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.framework.applications.BaseApplication;

/**
 * Base of the 2000-series products (2000, 2200, 2500), which share their scanner constants.
 */
public abstract class Base2X00Application extends BaseApplication
{
    public Base2X00Application(String appName, String appFolderName)
    {
        super(appName, appFolderName);
    }

    @Override
    protected void initScannerConstants()
    {
        ImageModeConfig.registerImageModes(this);
    }
}
