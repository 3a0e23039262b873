/*
 * Holds one filter's optical description (name, position, centre wavelength, bandpass, laser
 * power, calibration flag and date) and a list of alternate probe names, and turns them into
 * display text. The two tooltip methods build the same text from the alternate names, wavelength
 * and bandpass, one with newlines and one wrapped in HTML with <br>. toString returns the bare
 * name, and isEqual compares only some of the fields.
 */
package com.api.icsconnector.hardware;

import java.util.Vector;

public class ICFilter
{
	private String  m_FilterName;
	private float   m_Position;
	private float   m_WaveLength_nm;
	private float   m_BandPass_nm;
	private double  m_LaserPower;
	/**
	 * These are the values meant for m_CalibrationState, but setCalibrationState stores any int
	 * without checking it against them.
	 */
	public static final int CALIBRATION_STATE_TRUE  = 1;
	public static final int CALIBRATION_STATE_FALSE = 0;
	private int     m_CalibrationState;
	private String  m_CalibrationDate;

	/**
	 * Raw Vector whose elements are cast to String by the tooltip methods and showInfo, so a
	 * non-String element causes a ClassCastException there.
	 */
	private Vector  m_AlternateNameList;

	/**
	 * Name and position keep their Java defaults (null and 0), and the alternate-name list starts
	 * empty rather than null.
	 */
	public ICFilter()
	{
		m_WaveLength_nm    = 0;
		m_BandPass_nm      = 0;
		m_CalibrationState = CALIBRATION_STATE_FALSE;
		m_CalibrationDate  = null;

		m_AlternateNameList= new Vector();
	}

	public  String  getFilterName()
	{
		return m_FilterName;
	}

	public  void  setFilterName(String filterName)
	{
		m_FilterName = filterName;
	}

	public  void  setPosition(float position)
	{
		m_Position = position;
	}

	public  float  getWaveLength_nm()
	{
		return m_WaveLength_nm;
	}

	public  void  setWaveLength_nm(float waveLength)
	{
		m_WaveLength_nm = waveLength;
	}

	public  float  getBandPass_nm()
	{
		return m_BandPass_nm;
	}

	public  void  setBandPass_nm(float bandPass)
	{
		m_BandPass_nm = bandPass;
	}

	public  double  getLaserPower()
	{
		return m_LaserPower;
	}

	public  void  setLaserPower(double laserPower)
	{
		m_LaserPower = laserPower;
	}

	public  int  getCalibrationState()
	{
		return m_CalibrationState;
	}

	public  void  setCalibrationState(int calibrationState)
	{
		m_CalibrationState = calibrationState;
	}

	public  String  getCalibrationDate()
	{
		return m_CalibrationDate;
	}

	public  void  setCalibrationDate(String calibrationDate)
	{
		m_CalibrationDate = calibrationDate;
	}

	public  Vector  getAlternateNameList()
	{
		return m_AlternateNameList;
	}

	/**
	 * Stores the given reference as is; the tooltip methods tolerate null, but showInfo calls
	 * size() on it.
	 */
	public  void  setAlternateNameList(Vector alternateNameList)
	{
		m_AlternateNameList = alternateNameList;
	}

	/**
	 * Example: names ["P1","P2"], wavelength 525 and bandpass 36 give "Typical Probes:\nP1,
	 * P2\n\nWavelength / Bandpass (nm):\n525.0 / 36.0"; with no names only the last two lines
	 * appear.
	 */
	public  String  getToolTipsString()
	{
		String str;
		StringBuffer buff = new StringBuffer();

		if (m_AlternateNameList!=null  &&  m_AlternateNameList.size()>0)
		{
			buff.append("Typical Probes:\n");
			for (int ii=0; ii<m_AlternateNameList.size(); ++ii)
			{
				str = (String)m_AlternateNameList.elementAt(ii);
				// Only the first name is appended bare, so there is no leading comma.
				if (ii==0)
				{
					buff.append(str);
				}
				else
				{
					buff.append(", " + str);
				}
			}
			buff.append("\n\n");
		}

		buff.append("Wavelength / Bandpass (nm):\n");
		buff.append(m_WaveLength_nm + " / " + m_BandPass_nm);

		return buff.toString();
	}

	/**
	 * Gives the same content as getToolTipsString, with <br> in place of newlines and enclosed in
	 * <html>…</html>; names are inserted without escaping.
	 */
	public  String  getToolTipsHtmlString()
	{
		String str;
		StringBuffer buff = new StringBuffer();

		buff.append("<html>");
		if (m_AlternateNameList!=null  &&  m_AlternateNameList.size()>0)
		{
			buff.append("Typical Probes:<br>");
			for (int ii=0; ii<m_AlternateNameList.size(); ++ii)
			{
				str = (String)m_AlternateNameList.elementAt(ii);
				if (ii==0)
				{
					buff.append(str);
				}
				else
				{
					buff.append(", " + str);
				}
			}
			buff.append("<br><br>");
		}

		buff.append("Wavelength / Bandpass (nm):<br>");
		buff.append(m_WaveLength_nm + " / " + m_BandPass_nm);

		buff.append("</html>");

		return buff.toString();
	}

	public String toString()
	{
		return m_FilterName;
	}

	/**
	 * Returns true only when name, position, wavelength and bandpass match exactly (float ==), and
	 * ignores laser power, calibration and alternate names. Both filter names must be non-null,
	 * because compareTo is called on them.
	 */
	public boolean isEqual(ICFilter rhs)
	{
		boolean status = false;

		if (rhs != null)
		{
			if ((m_FilterName.compareTo(rhs.m_FilterName)==0) &&
					(m_Position==rhs.m_Position) &&
					(m_WaveLength_nm==rhs.m_WaveLength_nm) &&
					(m_BandPass_nm==rhs.m_BandPass_nm))
			{
				status = true;
			}
		}

		return status;
	}

	public void showInfo()
	{
		System.out.println("\n---------------- Filter Info ----------------------");
		System.out.println(" m_FilterName       = " + m_FilterName      );
		System.out.println(" m_Position         = " + m_Position        );
		System.out.println(" m_WaveLength_nm       = " + m_WaveLength_nm      );
		System.out.println(" m_BandPass_nm         = " + m_BandPass_nm        );
		System.out.println(" m_LaserPower       = " + m_LaserPower      );
		System.out.println(" m_CalibrationState = " + m_CalibrationState);
		System.out.println(" m_CalibrationDate  = " + m_CalibrationDate );
		System.out.println(" m_AlternateNameList size = " + m_AlternateNameList.size());
		for (int ii=0; ii< m_AlternateNameList.size(); ++ii)
		{
			System.out.println((String)m_AlternateNameList.elementAt(ii));
		}
	}
}
