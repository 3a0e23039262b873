/*
 * Holds whether a door is open and whether load status is supported at all, with accessors and a
 * console dump.
 */
package com.api.icsconnector.hardware;

public class ICLoadStatus
{
	private boolean m_IsDoorOpen;
	private boolean m_IsLoadStatusSupported;
	
	
	/**
	 * Support defaults to true, while the door starts out reported closed.
	 */
	public ICLoadStatus()
	{
		m_IsDoorOpen = false;
		m_IsLoadStatusSupported = true;
	}

	public  boolean  isDoorOpen()
	{
		return m_IsDoorOpen;
	}
	
	public  void  setIsDoorOpen(boolean isDoorOpen)
	{
		m_IsDoorOpen = isDoorOpen;
	}
	
	public  boolean  isLoadStatusSupported()
	{
		return m_IsLoadStatusSupported;
	}
	
	public  void  setIsLoadStatusSupported(boolean isLoadStatusSupported)
	{
		m_IsLoadStatusSupported = isLoadStatusSupported;
	}
	
	public void showInfo()
	{
		System.out.println("\n---------------- Load Status ----------------------");
		System.out.println("m_IsDoorOpen              = " + m_IsDoorOpen);
		System.out.println("m_IsLoadStatusSupported   = " + m_IsLoadStatusSupported);
	}
}
