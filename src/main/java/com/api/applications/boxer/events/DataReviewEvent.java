/*
 * Defines a review event that carries an integer id naming the action and two untyped arguments
 * whose meaning the id decides. The id constants are numbered in declaration order from a shared
 * static counter, and listeners compare getId against them to pick the action.
 */
package com.api.applications.boxer.events;

import java.util.EventObject;

public class DataReviewEvent
	extends EventObject
{
	/**
	 * Starts at 1 and is read then incremented once per constant during class initialization, top
	 * to bottom, so DELETE_TOPLEVEL_RENDERER is 1 and SPLIT_HORIZONTAL_TOPLEVEL_RENDERER is 2;
	 * inserting or moving a constant renumbers every later one, and no constant gets 0.
	 */
	static private int nN=1;
	
	// from view to controller
	
	public static final int DELETE_TOPLEVEL_RENDERER            = nN++;

	public static final int SPLIT_HORIZONTAL_TOPLEVEL_RENDERER  = nN++;
	public static final int SPLIT_VERTICAL_TOPLEVEL_RENDERER    = nN++;

	public static final int OVERVIEW_TOPLEVEL_RENDERER          = nN++;
	public static final int BYCHANNEL_TOPLEVEL_RENDERER         = nN++;
	public static final int COLOR_TOPLEVEL_RENDERER             = nN++;
	public static final int EMPTY_TOPLEVEL_RENDERER             = nN++;
	public static final int SWAP_RENDERERS                      = nN++;
	public static final int DATA_REVIEW_FIRST_DISPLAY           = nN++;
	public static final int DATA_REVIEW_FOCUS_WINDOW_CHANGED    = nN++;
	
	public static final int DISPLAY_SINGLE_CHANNEL_IMAGER       = nN++;
	
		
	// from view to view
	public static final int DISPLAY_RENDERER                    = nN++;
	public static final int SYNC_INIT                    = nN++;
	public static final int SYNC_TIME_INDEX_CHANGE              = nN++;
	public static final int SYNC_Z_INDEX_CHANGE                 = nN++;
	public static final int SYNC_FIELD_INDEX_CHANGE             = nN++;
	public static final int SYNC_WELLID_CHANGE                  = nN++;
	
	// for montage
	public static final int MONTAGE_WELL_SCALE_X                = nN++;
	public static final int MONTAGE_WELL_SCALE_Y                = nN++;
	public static final int MONTAGE_FIELD_SCALE_X               = nN++;
	public static final int MONTAGE_FIELD_SCALE_Y               = nN++;
	public static final int MONTAGE_WELL_OUTLINE                = nN++;
	public static final int MONTAGE_EMPTY_FIELD                 = nN++;
	public static final int MONTAGE_RESET                       = nN++;
	public static final int MONTAGE_AUTO_SPACE_CALC		         = nN++;
	public static final int MONTAGE_AUTO_SPACE_DONE	        	 = nN++;
    
        
    // from controller to view
	
	public static final int DATA_REVIEW_IMAGE_CHANGED           = nN++;
		
	/**
	 * Untyped payload; receivers cast it according to the id, and either argument may be null.
	 */
	private Object m_Arg0 = null;
	private Object m_Arg1 = null;
	private int    m_Id   = 0;
	
	
	public DataReviewEvent ( int id, Object arg0, Object arg1 )
	{
		// The source is a fresh Boolean rather than the sender, so getSource cannot tell who fired
		// the event.
		super ( new Boolean( true ) );
		m_Arg0 = arg0;
		m_Arg1 = arg1;
		m_Id   = id;
	}

	public int getId()
	{
		return m_Id;
	}
	
	public Object getValue0()
	{
		return m_Arg0;
	}
	
	public Object getValue1()
	{
		return m_Arg1;
	}
	
}
