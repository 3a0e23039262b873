/*
 * Holds one lens's settings, each read and written through plain accessors: its autofocus z-step
 * range, laser autofocus power fraction, edge-confocal flag and coefficient, line-confocal row
 * limits, expected peak count, file name and TLED intensity. The galvo mode is the only shared
 * state. It is static, so it affects every instance, and it changes what the row minimum reports.
 */
package com.api.icsconnector.data;

public class LensIdMap 
{

	public enum GalvoMode {SWEEP, FIXED};
	
	// Members:

	private int m_LensId = -1;
	/**
	 * Defaults of 0 for both z-step bounds stand until the setters fill them; the setters do not
	 * check that min is at most max.
	 */
	private float m_MinAutoFocusZStep_um = 0;
	private float m_MaxAutoFocusZStep_um = 0;
	private boolean m_AllowsEdgeConfocal = false;
	private double m_EdgeCoeff1 = 1;
	/**
	 * Default row range is 1 to 49; neither setter enforces min <= max.
	 */
	private int m_LineConfocalRowsMin = 1;
	private int m_LineConfocalRowsMax = 49;
	/**
	 * Default laser autofocus power is one tenth, stored as a fraction rather than a percentage.
	 */
	private double m_LaserAutoFocusPower_frac = .1;
	/**
	 * Expected peak count defaults to 1 and is reached only through the XXX-suffixed accessors.
	 */
	private int m_ExpectedPeakNumber = 1;
	private String m_OtfFileName = null;
	/**
	 * Static, so setGalvoMode switches the mode for all instances at once, and
	 * getLineConfocalRowsMin reads it on every call rather than caching it.
	 */
	private static GalvoMode s_GalvoMode = GalvoMode.SWEEP;
	private float m_TLEDIntensity = 1.0f;

	public static void setGalvoMode(GalvoMode mode) {
		s_GalvoMode = mode;
	}
	
	public int getLensId() {
		return m_LensId;
	}

	public void setLensId(int lensId) {
		m_LensId = lensId;
	}

	public float getMinAutoFocusZStep_um() {
		return m_MinAutoFocusZStep_um;
	}

	public void setMinAutoFocusZStep_um(float minAutoFocusZStep_um) {
		m_MinAutoFocusZStep_um = minAutoFocusZStep_um;
	}

	public float getMaxAutoFocusZStep_um() {
		return m_MaxAutoFocusZStep_um;
	}

	public void setMaxAutoFocusZStep_um(float maxAutoFocusZStep_um) {
		m_MaxAutoFocusZStep_um = maxAutoFocusZStep_um;
	}

	public String getOtfFileName() {
		return m_OtfFileName;
	}

	public void setOtfFileName(String otfFileName) {
		m_OtfFileName = otfFileName;
	}

	public double getEdgeCoeff1() {
		return m_EdgeCoeff1;
	}

	public void setEdgeCoeff1(double edgeCoeff1) {
		m_EdgeCoeff1 = edgeCoeff1;
	}

	public double getLaserAutoFocusPower_frac() {
		return m_LaserAutoFocusPower_frac;
	}

	public void setLaserAutoFocusPower_frac(double laserAutoFocusPower_frac) {
		m_LaserAutoFocusPower_frac = laserAutoFocusPower_frac;
	}

	public int getExpectedPeakNumberXXX() {
		return m_ExpectedPeakNumber;
	}

	public void setExpectedPeakNumberXXX(int expectedPeakNumber) {
		m_ExpectedPeakNumber = expectedPeakNumber;
	}

	public void setEdgeConfocal(boolean allowsEdgeConfocal) {
		m_AllowsEdgeConfocal = allowsEdgeConfocal;
	}

	public boolean allowsEdgeConfocal() {
		return m_AllowsEdgeConfocal;
	}

	/**
	 * The row minimum only applies while the galvo sweeps; otherwise it is 0.
	 */
	public int getLineConfocalRowsMin() {
		// For example, with a stored minimum of 1 and the mode set to FIXED, this returns 0 while
		// getLineConfocalRowsMax still returns the stored 49.
		if (s_GalvoMode == GalvoMode.SWEEP)
			return m_LineConfocalRowsMin;
		else
			return 0;
	}

	public int getLineConfocalRowsMax() {
		return m_LineConfocalRowsMax;
	}

	public void setLineConfocalRowsMin(int lineConfocalRowsMin) {
		m_LineConfocalRowsMin = lineConfocalRowsMin;
	}

	public void setLineConfocalRowsMax(int lineConfocalRowsMax) {
		m_LineConfocalRowsMax = lineConfocalRowsMax;
	}

	public float getTLEDIntensity() {
		return m_TLEDIntensity;
	}

	public void setTLEDIntensity(float intensity) {
		m_TLEDIntensity = intensity;
	}

	/**
	 * Writes to standard output, not a logger. It leaves out the edge-confocal flag, the row
	 * limits and the galvo mode.
	 */
	public void showInfo() {
		System.out.println("m_LensId                   = " + m_LensId);
		System.out.println("m_MinAutoFocusZStep_um     = " + m_MinAutoFocusZStep_um);
		System.out.println("m_MaxAutoFocusZStep_um     = " + m_MaxAutoFocusZStep_um);
		System.out.println("m_LaserAutoFocusPower_frac = " + m_LaserAutoFocusPower_frac);
		System.out.println("m_EdgeCoeff1               = " + m_EdgeCoeff1);
		System.out.println("m_ExpectedPeakNumber       = " + m_ExpectedPeakNumber);
		System.out.println("m_OtfFileName              = " + m_OtfFileName);
		System.out.println("m_TLEDIntensity            = " + m_TLEDIntensity);
		
	}
	
}
