/*
 * Plain holder for liquid-handling capability flags and the initial and current fill levels of a
 * wash bottle and a reagent bottle, with getters, setters and a console dump. Nothing here
 * computes or checks values: each setter stores its argument as given, so keeping current volumes
 * within the initial ones is up to the caller.
 */
package com.api.icsconnector.hardware;

public class ICLiquidHandling
{
	/**
	 * Source identifiers 0 and 1 for the wash and reagent bottles; the class itself stores no
	 * selected source.
	 */
	public final static int LIQUID_HANDLING_SOURCE_WASH_BOTTLE = 0;
	public final static int LIQUID_HANDLING_SOURCE_REAGENT_BOTTLE = 1;
	
	/**
	 * The two flags are independent, and setting one changes neither the other nor any volume.
	 */
	private boolean m_HasLiquidHandling;
	private boolean m_HasImmersionAccess;
	private int     m_WashBottleInitialVol_ul;
	private int     m_WashBottleCurrentVol_ul;
	private int     m_ReagentBottleInitialVol_ul;
	private int     m_ReagentBottleCurrentVol_ul;
	
	
	/**
	 * Starts with both capabilities off and all four volumes at zero.
	 */
	public ICLiquidHandling()
	{
		m_HasLiquidHandling = false;
		m_HasImmersionAccess= false;
		m_WashBottleInitialVol_ul    = 0;
		m_WashBottleCurrentVol_ul    = 0;
		m_ReagentBottleInitialVol_ul = 0;
		m_ReagentBottleCurrentVol_ul = 0;
	}
	
	public  int  getWashBottleInitialVol_ul()
	{
		return m_WashBottleInitialVol_ul;
	}
	
	public  void  setWashBottleInitialVol_ul(int wshBotInitialVol_ul)
	{
		m_WashBottleInitialVol_ul = wshBotInitialVol_ul;
	}
	
	public  int  getWashBottleCurrentVol_ul()
	{
		return m_WashBottleCurrentVol_ul;
	}
	
	public  void  setWashBottleCurrentVol_ul(int wshBotCurrentVol_ul)
	{
		m_WashBottleCurrentVol_ul = wshBotCurrentVol_ul;
	}
	
	public  int  getReagentBottleInitialVol_ul()
	{
		return m_ReagentBottleInitialVol_ul;
	}
	
	public  void  setReagentBottleInitialVol_ul(int rgBotInitialVol_ul)
	{
		m_ReagentBottleInitialVol_ul = rgBotInitialVol_ul;
	}
	
	public  int  getReagentBottleCurrentVol_ul()
	{
		return m_ReagentBottleCurrentVol_ul;
	}
	
	public  void  setReagentBottleCurrentVol_ul(int rgBotCurrentVol_ul)
	{
		m_ReagentBottleCurrentVol_ul = rgBotCurrentVol_ul;
	}
	
	public  boolean  hasLiquidHandling()
	{
		return m_HasLiquidHandling;
	}
	
	public  void  setHasLiquidHandling(boolean hasLiquidHandling)
	{
		m_HasLiquidHandling = hasLiquidHandling;
	}

	public boolean  hasImmersionAccess()
	{
		return m_HasImmersionAccess;
	}
	
	public void setHasImmersionAccess(boolean hasImmersionAccess)
	{
		m_HasImmersionAccess = hasImmersionAccess;
	}
	
	/**
	 * Prints every field to standard output, one per line, with no header.
	 */
	public void showInfo()
	{
		System.out.println("m_HasLiquidHandling          = " + m_HasLiquidHandling         );
		System.out.println("m_HasImmersionAccess         = " + m_HasImmersionAccess        );
		System.out.println("m_WashBottleInitialVol_ul    = " + m_WashBottleInitialVol_ul   );
		System.out.println("m_WashBottleCurrentVol_ul    = " + m_WashBottleCurrentVol_ul   );
		System.out.println("m_ReagentBottleInitialVol_ul = " + m_ReagentBottleInitialVol_ul);
		System.out.println("m_ReagentBottleCurrentVol_ul = " + m_ReagentBottleCurrentVol_ul);
	}
}
