/*
 * Gives scripts the shared scanner's camera sensor, fetched again on every call. It logs the
 * sensor's columns, rows and pixel size as one XML-like element.
 */
package com.api.scripting.impl_p;

import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICScanner;
import com.api.scripting.IJyScanner;

/**
 * The scanner as scripts see it.
 */
public class JyScanner implements IJyScanner
{
    @Override
    public ICCamera getCameraCCD()
    {
        return ICScanner.getSharedInstance().getCamera();
    }

    @Override
    public void print(int indent)
    {
        ICCamera ccd = getCameraCCD();
        Debug.info("<Scanner ccdColumns=\"" + ccd.getColumns() + "\" ccdRows=\"" + ccd.getRows() + "\" ccdPixelSize=\"" + ccd.getCCDPixelSizeX_um() + "\"/>");
    }
}
