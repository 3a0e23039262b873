/*
 * Defines one launchable application on the BaseApplication framework: the constructor passes a
 * product name and folder name to the base class, stores the command-line arguments, parses them
 * and then initialises, and main only runs that constructor. The other overrides answer the
 * framework's capability questions with fixed values, each flag from hasAutoSAC to hasPlateHeater
 * returning false. initScannerConstants registers image modes and getExpTimeFormatter supplies a
 * four-decimal exposure format. isCytell is always the negation of isINCell, so only isINCell
 * decides the platform kind.
 */
package com.api.applications.boxer;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.framework.applications.BaseApplication;

import java.text.DecimalFormat;

import javax.swing.text.NumberFormatter;

/*
 * A program that is used to analyze and view images that were collected
 * on the Cytell platform.
 *
 */

public final class BearCub extends BaseApplication
{
    /**
     * The parameter hides the inherited m_Args field, which is why the assignment below needs the
     * this qualifier.
     */
    public BearCub(String[] m_Args)
    {
        // This name and folder pair must match the pair listed for the same name in
        // IncellStateRecorder and MergeImageStacksTool, which map names to folders on their own.
        super("Cytell Analyzer", "cytell_analyzer");

        // Assigned before the two calls below so that m_Args already holds these arguments while
        // they run.
        this.m_Args = m_Args;

        // Parse the arguments before initializing.
        _parseArgs(m_Args);
        // Initialisation runs inside the constructor, so an instance is fully started as soon as
        // it is created; main depends on this.
        _init();
    }

    /**
     * Creating the instance is the whole start-up; the reference is dropped because the
     * constructor has already parsed and initialised.
     */
    public static void main(String[] args)
    {
        new BearCub(args);
    }

    /**
     * Hook the base class calls to register this application's image modes; the modes themselves
     * come from ImageModeConfig.
     */
    @Override
    protected void initScannerConstants()
    {
        ImageModeConfig.registerImageModes(this);
    }

    /* (non-Javadoc)
     * @see com.api.framework.applications.BaseApplication#isINCell()
     */
    @Override
    public boolean isINCell()
    {
        // Fixed at false; isCytell below derives its answer from this value.
        return false;
    }

    /* (non-Javadoc)
     * @see com.api.framework.applications.BaseApplication#isCytell()
     */
    @Override
    public boolean isCytell()
    {
        // Negating isINCell keeps the two flags from ever being both true or both false.
        return !isINCell();
    }

    /* (non-Javadoc)
     * @see com.api.framework.applications.BaseApplication#hasAutoSAC()
     */
    @Override
    public boolean hasAutoSAC()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.api.framework.applications.BaseApplication#hasPolychroicChanger()
     */
    @Override
    public boolean hasPolychroicChanger()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.api.framework.applications.BaseApplication#isConfocal()
     */
    @Override
    public boolean isConfocal()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.api.framework.applications.BaseApplication#hasLaserAF()
     */
    @Override
    public boolean hasLaserAF()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.api.framework.applications.BaseApplication#hasPlateSensor()
     */
    @Override
    public boolean hasPlateSensor()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.api.framework.applications.BaseApplication#mayHaveGasFlowControl()
     */
    @Override
    public boolean mayHaveGasFlowControl()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.api.framework.applications.BaseApplication#mayHaveLiquidHandling()
     */
    @Override
    public boolean mayHaveLiquidHandling()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.api.framework.applications.BaseApplication#hasPlateHeater()
     */
    @Override
    public boolean hasPlateHeater()
    {
        return false;
    }

    /**
     * Returns true, unlike every capability flag above it.
     */
    @Override
    public boolean usesIncellECStandalone()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.api.framework.applications.BaseApplication#getExpTimeFormatter()
     */
    @Override
    public NumberFormatter getExpTimeFormatter()
    {
    	// The pattern gives at least one integer digit and exactly four fraction digits; the
    	// leading # signs add no digits, so 0.06 shows as 0.0600 and 12 as 12.0000.
    	NumberFormatter result = new NumberFormatter(new DecimalFormat("###########0.0000"));
    	// Makes parsed text come back as a Double; DecimalFormat alone can return a Long for whole
    	// numbers such as 2.
    	result.setValueClass(Double.class);
        // A new formatter is built on each call, so changes one caller makes to its copy do not
        // reach other callers.
        return result;
    }

}
