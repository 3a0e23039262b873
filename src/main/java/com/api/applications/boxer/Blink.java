/*
 * Defines one launchable application on the BaseApplication framework: the constructor hands a
 * product name and folder name to the base class, stores and parses the command-line arguments,
 * then initialises, and main only runs that constructor. Its overrides report a confocal platform
 * with auto SAC, laser autofocus, plate sensor, plate heater, gas flow and liquid handling, but no
 * polychroic changer. It also supplies an exposure-time tool tip and a three-decimal exposure
 * formatter. usesIncellECStandalone is not overridden, so the base class decides it.
 */
package com.api.applications.boxer;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.framework.applications.BaseApplication;

import java.text.DecimalFormat;

import javax.swing.text.NumberFormatter;

/*
 * A program that is used to analyze and view images that were collected
 * on the IN Cell Analyzer 6000 platform.
 *
 */

public final class Blink extends BaseApplication
{
    /**
     * The parameter hides the inherited m_Args field, hence the this qualifier below.
     */
    public Blink(String[] m_Args)
    {
        // This name and folder pair must match the entries for the same name in
        // IncellStateRecorder and MergeImageStacksTool.
        super("IN Cell Analyzer 6000", "incell_analyzer_6000");
        
        this.m_Args = m_Args;
        
        // Parse the arguments before initializing.
        _parseArgs(m_Args);
        // Runs inside the constructor after parsing, so the application is running once
        // construction returns.
        _init();
    }

    public static void main(String[] args)
    {
        // The instance is not kept; constructing it is the entire start-up.
        new Blink(args);
    }

    @Override
    protected void initScannerConstants()
    {
        // Image modes are registered through ImageModeConfig, the same call the other applications
        // make.
        ImageModeConfig.registerImageModes(this);
    }

    /* (non-Javadoc)
     * @see com.api.framework.applications.BaseApplication#isINCell()
     */
    @Override
    public boolean isINCell()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.api.framework.applications.BaseApplication#isCytell()
     */
    @Override
    public boolean isCytell()
    {
        // Always false here, because isINCell returns true.
        return !isINCell();
    }

    /* (non-Javadoc)
     * @see com.api.framework.applications.BaseApplication#hasAutoSAC()
     */
    @Override
    public boolean hasAutoSAC()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.api.framework.applications.BaseApplication#hasPolychroicChanger()
     */
    @Override
    public boolean hasPolychroicChanger()
    {
        // Among the hardware flags from hasAutoSAC to hasPlateHeater, this is the only one that
        // returns false in this class.
        return false;
    }

    /* (non-Javadoc)
     * @see com.api.framework.applications.BaseApplication#isConfocal()
     */
    @Override
    public boolean isConfocal()
    {
        return true;
    }

    @Override
    public String getExpTimeToolTip()
    {
        // The <HTML> prefix makes Swing render the text as HTML, so <BR> splits it into two lines.
        return "<HTML>The time needed for the line scan to cover all rows of the sensor."
            + "<BR>Smaller images with fewer rows will take less time. A 0.06 second exposure will use ~28 usecs/row.";
    }

    /* (non-Javadoc)
     * @see com.api.framework.applications.BaseApplication#hasLaserAF()
     */
    @Override
    public boolean hasLaserAF()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.api.framework.applications.BaseApplication#hasPlateSensor()
     */
    @Override
    public boolean hasPlateSensor()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.api.framework.applications.BaseApplication#mayHaveGasFlowControl()
     */
    @Override
    public boolean mayHaveGasFlowControl()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.api.framework.applications.BaseApplication#mayHaveLiquidHandling()
     */
    @Override
    public boolean mayHaveLiquidHandling()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.api.framework.applications.BaseApplication#hasPlateHeater()
     */
    @Override
    public boolean hasPlateHeater()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.api.framework.applications.BaseApplication#getExpTimeFormatter()
     */
    @Override
    public NumberFormatter getExpTimeFormatter()
    {
    	// Three fraction digits, one fewer than the four-digit formatters elsewhere in this
    	// package: 0.06 shows as 0.060 and 0.0004 shows as 0.000.
    	NumberFormatter result = new NumberFormatter(new DecimalFormat("###########0.000"));
    	// Parsed text becomes a Double rather than the Long that DecimalFormat can return for
    	// whole numbers.
    	result.setValueClass(Double.class);
        // Each call builds a fresh formatter, so no instance is shared between fields.
        return result;
    }

}
