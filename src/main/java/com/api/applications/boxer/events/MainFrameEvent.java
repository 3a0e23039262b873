/*
 * Carries one main frame request from EventNotifier.notifyMainFrameRequest, which builds a new
 * instance per registered listener, to each MainFrameListener. The request is an int id plus two
 * untyped arguments whose meaning depends on the id.
 */
package com.api.applications.boxer.events;

import java.util.EventObject;

public class MainFrameEvent extends EventObject
{
	/**
	 * Holds the constructor's arg1, so the index is one lower than the parameter name; m_Arg1
	 * likewise holds arg2.
	 */
	private Object m_Arg0 = null;
	private Object m_Arg1 = null;
	private int    m_Id = 0;
	
	/**
	 * Request ids are read back through getId. Listeners should compare against these names, since
	 * the values are not a continuous range.
	 */
	public final static int CURSOR_REQUEST                   = 1;
	public final static int STATUS_MESSAGE_REQUEST           = 2;
	public final static int EX_STATUS_MESSAGE_REQUEST        = 3;
	public final static int ERROR_MESSAGE_REQUEST            = 4;
	public final static int DISPLAY_IMAGE_VIEWER             = 5;
	public final static int ANALYSIS_TITLE_UPDATE            = 6;
	public final static int APERTURE_CALIBRATIONS_UPDATE     = 8;	
    public final static int ANALYSIS_MANAGER_UPDATE          = 9;
	public final static int SET_PROGRESS_BAR_VISIBILITY      = 10;
    public final static int SET_PROGRESS_BAR_VALUE           = 11;
    public final static int LOG_FILE_ROTATED                 = 12;
    public final static int CONTINUOUS_ACQUISITION_START     = 13;
    public final static int CONTINUOUS_ACQUISITION_FINISH    = 14;
    public final static int CONTINUOUS_ACQUISITION_IN_PROGRESS   = 15;
    public final static int PROTOCOL_PAGE_CHANGED            = 16;
    public final static int MEMORY_LIMITED_MODE              = 17;
	public final static int REPORT_LIST_CHANGED              = 18;
	public final static int COLOR_SCHEME_CHANGED             = 19;	
	public final static int SAVE_LAF_TRACE_REQUEST           = 20;
	public final static int CHANGE_CODE_CHANGED              = 21;
	public final static int CHANGE_CODE_CLEARED              = 22;
	public final static int LOAD_EJECT_START                 = 32;
	public final static int LOAD_EJECT_END                   = 33;
	
	
	public MainFrameEvent(int id, Object arg1, Object arg2)
	{
		// EventObject rejects a null source, so a Boolean is passed instead. getSource therefore
		// never identifies the sender, and listeners must rely on the id and values.
		super(new Boolean(true));
		m_Arg0 = arg1;
		m_Arg1 = arg2;
		m_Id = id;
	}
	
	public int getId()
	{
		return m_Id;
	}
	
	/**
	 * Returns the first generic argument, passed as arg1 to notifyMainFrameRequest; it may be
	 * null.
	 */
	public Object getValue0()
	{
		return m_Arg0;
	}

	public Object getValue1()
	{
		return m_Arg1;
	}
}
