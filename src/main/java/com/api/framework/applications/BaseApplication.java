package com.api.framework.applications;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.framework.util.Debug;
import com.api.icsconnector.managers.ScanManager;
import com.api.image.formats.JpegImage;
import com.api.image.formats.TiffImage;

import java.io.IOException;
import java.text.DecimalFormat;

import javax.swing.SwingUtilities;
import javax.swing.text.NumberFormatter;

/**
 * Base of every program: holds the program's name and folder, answers the product flags that
 * the products override, and starts the program.
 */
public class BaseApplication
{
    /**
     * Prefix of the system properties that start arguments become.
     */
    public static final String PROPERTY_PREFIX = "boxer.";

    private static BaseApplication s_Instance = null;

    protected String[] m_Args = new String[0];
    private String m_ApplicationName;
    private String m_ApplicationFolderName;

    /**
     * Creates the program; from here on getInstance() answers this object.
     * @param appName the product name shown to the user.
     * @param appFolderName the folder name of the product's user data.
     */
    public BaseApplication(String appName, String appFolderName)
    {
        m_ApplicationName = appName;
        m_ApplicationFolderName = appFolderName;
        s_Instance = this;
    }

    /**
     * @return the running program, or null before one is created.
     */
    public static BaseApplication getInstance()
    {
        return s_Instance;
    }

    /**
     * @return true when the running program is Boxer.
     */
    public static boolean isBoxer()
    {
        return _isRunning("Boxer");
    }

    /**
     * @return true when the running program is BlueFin.
     */
    public static boolean isBlueFin()
    {
        return _isRunning("BlueFin");
    }

    /**
     * @return true when the running program is Mahi.
     */
    public static boolean isMahi()
    {
        return _isRunning("Mahi");
    }

    private static boolean _isRunning(String className)
    {
        return s_Instance != null && className.equals(s_Instance.getClass().getSimpleName());
    }

    /**
     * Each argument of the form name=value (leading dashes are dropped) becomes the system
     * property boxer.name, where the settings that read it find it.
     */
    protected void _parseArgs(String[] args)
    {
        if (args == null)
        {
            return;
        }
        for (String arg : args)
        {
            String option = arg.replaceFirst("^-+", "");
            int equals = option.indexOf('=');
            if (equals > 0)
            {
                System.setProperty(PROPERTY_PREFIX + option.substring(0, equals), option.substring(equals + 1));
            }
            else
            {
                Debug.warn(this, "Ignoring argument " + arg);
            }
        }
    }

    /**
     * Registers the scanner constants and the image file formats, loads the configuration and
     * connects to the scanner, then
     * applies the user's color scheme and shows the main window on the event thread.
     */
    protected void _init()
    {
        Debug.info(this, "Starting " + m_ApplicationName);
        initScannerConstants();
        TiffImage.registerFileFormat();
        JpegImage.registerFileFormat();
        BoxerConfigEngine.getSharedInstance().updateUserDefinedWavelengths();
        try
        {
            ScanManager.getSharedInstance().reconnectScanner();
        }
        catch (IOException e)
        {
            Debug.warn(this, "Scanner offline", e);
        }
        RoboticsServerSocketManager.getSharedInstance().start();
        SwingUtilities.invokeLater(() ->
        {
            IUIResources.chooseLookAndFeel(null);
            BoxerAppWindow.createSharedInstance(this).setVisible(true);
        });
    }

    /**
     * Registers the product's scanner constants; products with a scanner override it.
     */
    protected void initScannerConstants()
    {
    }

    public String getApplicationName()
    {
        return m_ApplicationName;
    }

    /**
     * @return the folder name of the product's user data.
     */
    public String getApplicationFolderName()
    {
        return m_ApplicationFolderName;
    }

    public boolean isINCell()
    {
        return false;
    }

    public boolean isCytell()
    {
        return !isINCell();
    }

    public boolean hasAutoSAC()
    {
        return false;
    }

    public boolean hasPolychroicChanger()
    {
        return false;
    }

    public boolean isConfocal()
    {
        return false;
    }

    public boolean hasLaserAF()
    {
        return false;
    }

    public boolean hasPlateSensor()
    {
        return false;
    }

    public boolean mayHaveGasFlowControl()
    {
        return false;
    }

    public boolean mayHaveLiquidHandling()
    {
        return false;
    }

    public boolean hasPlateHeater()
    {
        return false;
    }

    public boolean usesIncellECStandalone()
    {
        return false;
    }

    /**
     * @return the formatter of exposure times, in seconds.
     */
    public NumberFormatter getExpTimeFormatter()
    {
        NumberFormatter result = new NumberFormatter(new DecimalFormat("###########0.000"));
        result.setValueClass(Double.class);
        return result;
    }

    /**
     * @return the tooltip of exposure time fields; confocal products describe the line scan.
     */
    public String getExpTimeToolTip()
    {
        return "The time, in seconds, that the camera is exposed for each image.";
    }
}
