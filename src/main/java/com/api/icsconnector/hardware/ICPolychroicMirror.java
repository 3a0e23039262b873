/*
 * Describes one polychroic mirror selection: its raw name, index, level and optimize status, plus
 * a displayed name and a tooltip derived when the name is set. The constructor fills a
 * letter-to-display-name map whose entries depend on what BaseApplication reports. setName then
 * trims the raw name, looks up the display name in that map and picks a tooltip, using channel
 * colours when isMahi() holds and excitation/emission filter pairs otherwise. The map is built
 * once at construction, while setName checks isMahi() on every call.
 */
package com.api.icsconnector.hardware;

import com.api.framework.applications.BaseApplication;

import java.util.HashMap;

public class ICPolychroicMirror
{
	private String  m_Name;
	private int     m_Index;
	private int     m_PolychroOptimizeStatus;
	private int     m_Level;
	private String  m_DisplayedName;
	private String  m_ToolTipsString;
	
	/**
	 * Display names used for X, Y and Z when isBlueFin() or isMahi() holds at construction.
	 */
	private final String m_QuadName_X = "BGRFR_2";
	private final String m_QuadName_Y = "BGOFR_1";
	private final String m_QuadName_Z = "CYRFR_3";
	private final HashMap<String, String> m_PolychroicNameMap; 
	
	public ICPolychroicMirror()
	{
		m_Name = null;
		// Index, optimize status and level all read -1 until set; the display name and tooltip
		// stay null until setName receives a non-null name.
		m_Index = -1;
		m_PolychroOptimizeStatus = -1;
		m_Level = -1;
		m_DisplayedName = null;
		m_ToolTipsString = null;
		m_PolychroicNameMap = new HashMap<String, String>();
		
		// depending on the application the polychroic mirror names are different
		if ( BaseApplication.isBlueFin() || BaseApplication.isMahi())
		{
			m_PolychroicNameMap.put("Y", m_QuadName_Y);
			m_PolychroicNameMap.put("X", m_QuadName_X);
			m_PolychroicNameMap.put("Z", m_QuadName_Z);			
		}
		else
		{
			m_PolychroicNameMap.put("Y", "QUAD1");
			m_PolychroicNameMap.put("X", "QUAD2");
			m_PolychroicNameMap.put("Z", "QUAD3");
			m_PolychroicNameMap.put("A", "QUAD4");
			m_PolychroicNameMap.put("M", "QUAD5");
		}
	}

	public  String  getName()
	{
		return m_Name;
	}
	
	/**
	 * A null name is stored but leaves the previous display name and tooltip unchanged. Matching
	 * uses the trimmed name while m_Name keeps any whitespace, so " Y " is stored as " Y " and
	 * displays the map entry for "Y".
	 */
	public  void  setName(String polychroicMirrorName) 
	{
		m_Name = polychroicMirrorName;
		
		if (m_Name != null)
		{
			if(BaseApplication.isMahi())
			{
				if(m_Name.trim().equals("Y"))
				{
					m_DisplayedName = m_PolychroicNameMap.get("Y");
					m_ToolTipsString = "<HTML>Optimized for:<BR>Blue, Green1, Orange, FarRed";
				}
				else if(m_Name.trim().equals("X"))
				{
					m_DisplayedName = m_PolychroicNameMap.get("X");
					m_ToolTipsString = "<HTML>Optimized for:<BR>Blue, Green2, Red, FarRed";
				
				}
				else if(m_Name.trim().equals("Z"))
				{
					m_DisplayedName = m_PolychroicNameMap.get("Z");
					m_ToolTipsString = "<HTML>Optimized for:<BR>Cyan, Yellow, Red, FarRed";
				}
				else
				{
					// In both branches an unknown name is displayed as given, untrimmed, with a
					// fixed tooltip.
					m_DisplayedName = m_Name;
					m_ToolTipsString = "<HTML>Unrecognized polychroic mirror.<BR>";
				}
			}
			else
			{
				if(m_Name.trim().equals("Y"))
				{
					m_DisplayedName = m_PolychroicNameMap.get("Y");
					m_ToolTipsString = "<HTML>Optimized for filters:" + 
										"<BR>Excitation: 350/50, 490/20, 543/22, 645/30" +
										"<BR>Emission:   455/50, 525/36, 605/64, 705/72";
				}
				else if(m_Name.trim().equals("X"))
				{
					m_DisplayedName = m_PolychroicNameMap.get("X");
					m_ToolTipsString = "<HTML>Optimized for filters:" +
										"<BR>Excitation: 350/50, 490/20, 579/24, 645/30" +
										"<BR>Emission:   455/50, 525/36, 624/40, 705/72";
				
				}
				else if(m_Name.trim().equals("Z"))
				{
					m_DisplayedName = m_PolychroicNameMap.get("Z");
					m_ToolTipsString = "<HTML>Optimized for filters:" +
										"<BR>Excitation: 430/24, 500/20, 555/25, 645/30" +
										"<BR>Emission:   470/24, 535/30, 605/52, 705/72";
				}
				else if(m_Name.trim().equals("A"))
				{
					m_DisplayedName = m_PolychroicNameMap.get("A");
					m_ToolTipsString = "<HTML>Optimized for filters:" +
										"<BR>Excitation; 350/50, 490/20, 555/25, 645/30" +
										"<BR>Emission;   455/50, 525/36, 605/64, 705/72";
				}
				else if(m_Name.trim().equals("M"))
				{
					m_DisplayedName = m_PolychroicNameMap.get("M");
					m_ToolTipsString = "<HTML>Optimized for filters:" +
										"<BR>Excitation; 485/20, 579/24, 645/30" +
										"<BR>Emission;   525/48, 624/40, 705/72";
				}
				else
				{
					m_DisplayedName = m_Name;
					m_ToolTipsString = "<HTML>Unrecognized polychroic mirror.<BR>";
				}
			}
		}
	}
	
	public  int  getIndex()
	{
		return m_Index;
	}
	
	public  void  setIndex(int index)
	{
		m_Index = index;
	}
	
	public int     getPolychroOptimizeStatus()
	{
		return m_PolychroOptimizeStatus;
	}
	
	public void setPolychroOptimizeStatus(int polychroOptimizeStatus)
	{
		this.m_PolychroOptimizeStatus = polychroOptimizeStatus;
	}
	
	public  int  getLevel()
	{
		return m_Level;
	}
	
	public  void  setLevel(int level) 
	{
		m_Level = level;
	}
	
	public String  getHtmlToolTipsString()
	{
		return m_ToolTipsString;
	}

	/**
	 * Plain-text form of the HTML tooltip: for example, "<HTML>Unrecognized polychroic
	 * mirror.<BR>" becomes "Unrecognized polychroic mirror.\n". A tooltip must already exist,
	 * meaning setName was called earlier with a non-null name.
	 */
	public String getToolTipsString()
	{
		return m_ToolTipsString.replace("<HTML>", "").replace("<BR>", "\n");
	}
	
	public String  getDisplayedName()
	{
		return m_DisplayedName;
	}
	
	/**
	 * Returns the instance's own map, so changes made through it affect later setName lookups.
	 */
	public HashMap<String, String> getPolychroicNameMap()
	{
		return m_PolychroicNameMap;
	}
	
	public void showInfo()
	{
		System.out.println("m_Name                   = " + m_Name                  );
		System.out.println("m_Index                  = " + m_Index                 );
		System.out.println("m_Level                  = " + m_Level                 );
		System.out.println("m_DisplayedName          = " + m_DisplayedName         );
		System.out.println("m_ToolTipsString         = " + m_ToolTipsString        );
		System.out.println("m_PolychroOptimizeStatus = " + m_PolychroOptimizeStatus);
	}
	
	public void setDisplayedName(String displayedName)
	{
		m_DisplayedName = displayedName;
	}

	/**
	 * Returns the displayed name, which is null until setName or setDisplayedName supplies one.
	 */
	public String toString()
	{
		return m_DisplayedName;
	}


}
