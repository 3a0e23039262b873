package com.api.applications.boxer;

import java.text.DecimalFormat;

import javax.swing.text.NumberFormatter;

/*
 * A program that is used to analyze and view images that were collected
 * on the IN Cell Analyzer 2500 platform.
 *
 */

public final class Mahi extends Base2X00Application 
{
    /**
     * initScannerConstants comes from Base2X00Application. The name and folder must match those
     * used in IncellStateRecorder and MergeImageStacksTool.
     */
    public Mahi(String[] m_Args)
    {
        super("IN Cell Analyzer 2500", "incell_analyzer_2500");
        
        // The parameter shadows the inherited field, so the this. prefix is what stores the
        // arguments before _parseArgs and _init run.
        this.m_Args = m_Args;
        
        // Parse the arguments before initializing.
        _parseArgs(m_Args);
        _init();
    }

    public static void main(String[] args)
    {
        // All start-up work happens in the constructor, and the instance is not kept.
        new Mahi(args);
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
        // Derived from isINCell, so it is false here and exactly one family flag is true.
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
        // True for all three Base2X00Application subclasses.
        return true;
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

    @Override
	public boolean usesIncellECStandalone()
	{
		// Of the Base2X00Application subclasses, only this one overrides this flag.
		return true;
	}

    /* (non-Javadoc)
     * @see com.api.framework.applications.BaseApplication#getExpTimeFormatter()
     */
    @Override
    public NumberFormatter getExpTimeFormatter()
    {
    	// Always five decimal places and at least one integer digit. For example, 0.06 shows as
    	// "0.06000".
    	NumberFormatter result = new NumberFormatter(new DecimalFormat("###########0.00000"));
    	// Typed text is converted to Double rather than Long.
    	result.setValueClass(Double.class);
        return result;
    }

}
