/*
 * Describes one objective lens: name, immersion type, ids, pixel size, magnification, numerical
 * aperture, working distance, correction-collar range and current value, and X/Y/Z shifts, all set
 * and read through plain accessors. Only two values are computed: the depth of field, from NA,
 * magnification, wavelength and pixel size, and toString, which cuts the name at its first comma.
 * The constructor sets placeholder defaults that callers must overwrite before using either.
 */
package com.api.icsconnector.hardware;

public class ICLen
{
	private String  m_Name;
	/**
	 * The constructor leaves this field initializer untouched, so a new lens reports "air" until
	 * setImmersionType is called.
	 */
	private String  m_ImmersionType = "air";
	private int     m_Id;
	private int     m_LensChangerIndex;
	private float   m_PixelSize;
	private float   m_Magnification;
	private boolean m_SACCollarRangeHasBeenDefined;
	private float   m_SACCollarRangeMin;
	private float   m_SACCollarRangeMax;
	private float   m_CurrentSACValue;
	private int     m_SACCollarUnitMultiplier;
	private float   m_NA;
	private double  m_WorkingDistance_um;
	private float   m_XShift;
	private float   m_YShift;
	private float   m_ZShift;

	public ICLen()
	{
		m_Name           = null;
		m_Id             = 0;
		m_LensChangerIndex = 0;
		m_PixelSize      = 0f;
		// Stays -1 until set; getDepthOfField_um divides by this value times the NA.
		m_Magnification  = -1f;

		// The collar range defaults to 0..2 while the defined flag stays false; the flag and the
		// range are set independently.
		m_SACCollarRangeHasBeenDefined = false;
		m_SACCollarRangeMin = 0f;
		m_SACCollarRangeMax = 2f;
		// Stays -1 until setCurrentSACValue records a collar position.
		m_CurrentSACValue   = -1f;
		m_SACCollarUnitMultiplier = 0;
		m_NA                = 0f;
		m_WorkingDistance_um= 0;
		m_XShift            = 0f;
		m_YShift            = 0f;
		m_ZShift            = 0f;
	}

	public  String  getName()
	{
		return m_Name;
	}

	public  void  setName(String name)
	{
		m_Name = name;
	}

	public  String  getImmersionType()
	{
		return m_ImmersionType;
	}

	public  void  setImmersionType(String immersionType)
	{
		m_ImmersionType = immersionType;
	}

	public  int  getId()
	{
		return m_Id;
	}

	public  void  setId(int id)
	{
		m_Id = id;
	}

	public  float  getPixelSize()
	{
		return m_PixelSize;
	}

	public  void  setPixelSize(float pixelSize)
	{
		m_PixelSize = pixelSize;
	}

	public  float  getMagnification()
	{
		return m_Magnification;
	}

	public void setWorkingDistance_um(double workingDistance_um)
	{ m_WorkingDistance_um = workingDistance_um; }
	public double getWorkingDistance_um()
	{ return m_WorkingDistance_um; }

	public void setNA(float newVal)
	{ m_NA = newVal; }
	public float getNA()
	{ return m_NA; }

	/**
	 * The result uses the 6.5 µm pixel size and 500 nm wavelength fallbacks of the overload below.
	 */
	public double getDepthOfField_um()
	{
		// non-positive values select the defaults
		double pixelSize = 0;
		double wavelength_nm = 0;
		return getDepthOfField_um(pixelSize, wavelength_nm);
	}

	/**
	 * Parameters are reassigned locally, so the fallbacks change no field; the lens itself
	 * contributes only NA and magnification.
	 */
	public double getDepthOfField_um(double pixelSize_um, double wavelength_nm)
	{
		double dof_um = 1;
		if (pixelSize_um <= 0)
		{
			pixelSize_um = 6.5;
		}

		if (wavelength_nm <= 0)
		{
			wavelength_nm = 500;
		}

		// wave-optical term plus geometric (pixel size) term
		dof_um = wavelength_nm / 1000 / (m_NA * m_NA) + 1 / (m_Magnification * m_NA) * pixelSize_um;

		return dof_um;
	}

	public  void  setMagnification(float magnification)
	{
		m_Magnification = magnification;
	}

	public  int  getLensChangerIndex()
	{
		return m_LensChangerIndex;
	}

	public  void  setLensChangerIndex(int lensChangerIndex)
	{
		m_LensChangerIndex = lensChangerIndex;
	}

	public boolean isSACCollarRangeDefined()
	{
		return m_SACCollarRangeHasBeenDefined;
	}

	public  void  setSACCollarRangeHasBeenDefined(boolean sacCollarRangeHasBeenDefined)
	{
		m_SACCollarRangeHasBeenDefined = sacCollarRangeHasBeenDefined;
	}

	public  float  getSACCollarRangeMin()
	{
		return m_SACCollarRangeMin;
	}

	public  void  setSACCollarRangeMin(float sacCollarRangeMin)
	{
		m_SACCollarRangeMin = sacCollarRangeMin;
	}

	public  float  getSACCollarRangeMax()
	{
		return m_SACCollarRangeMax;
	}

	public  void  setSACCollarRangeMax(float sacCollarRangeMax)
	{
		m_SACCollarRangeMax = sacCollarRangeMax;
	}

	public  float  getCurrentSACValue()
	{
		return m_CurrentSACValue;
	}

	public  void  setCurrentSACValue(float currentSACValue)
	{
		m_CurrentSACValue = currentSACValue;
	}

	public  int  getSACCollarUnitMultiplier()
	{
		return m_SACCollarUnitMultiplier;
	}

	public  void  setSACCollarUnitMultiplier(int sacCollarUnitMultiplier)
	{
		this.m_SACCollarUnitMultiplier = sacCollarUnitMultiplier;
	}

	public float getXShift()
	{ return m_XShift; }
	public void setXShift(float m_XShift)
	{ this.m_XShift = m_XShift; }

	public float getYShift()
	{ return m_YShift; }
	public void setYShift(float m_YShift)
	{ this.m_YShift = m_YShift; }

	public void setZShift(float m_ZShift)
	{this.m_ZShift = m_ZShift; }
	public float getZShift()
	{ return m_ZShift; }


	/**
	 * Returns the text before the first comma, so "Lens A, oil" gives "Lens A", and a name without
	 * a comma is returned whole. The name must be non-null, because indexOf is called on it.
	 */
	public String toString()
	{
		int comma = m_Name.indexOf(',');
		return (comma >= 0) ? m_Name.substring(0, comma) : m_Name;
	}

	/**
	 * Prints to standard output, but leaves out the immersion type and the lens changer index.
	 */
	public void showInfo()
	{
		System.out.println("m_Name                         = " + m_Name);
		System.out.println("m_Id                           = " + m_Id);
		System.out.println("m_PixelSize                    = " + m_PixelSize);
		System.out.println("m_Magnification                = " + m_Magnification);
		System.out.println("m_SACCollarRangeHasBeenDefined = " + m_SACCollarRangeHasBeenDefined);
		System.out.println("m_SACCollarRangeMin            = " + m_SACCollarRangeMin);
		System.out.println("m_SACCollarRangeMax            = " + m_SACCollarRangeMax);
		System.out.println("m_SACCollarUnitMultiplier      = " + m_SACCollarUnitMultiplier);
		System.out.println("m_CurrentSACValue              = " + m_CurrentSACValue);
		System.out.println("m_NA                           = " + m_NA);
		System.out.println("m_WorkingDistance_um           = " + m_WorkingDistance_um);
		System.out.println("m_XShift                       = " + m_XShift);
		System.out.println("m_YShift                       = " + m_YShift);
		System.out.println("m_ZShift                       = " + m_ZShift);
	}
}
