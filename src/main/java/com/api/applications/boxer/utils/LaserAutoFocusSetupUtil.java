/*
 * Holds the settings for a laser autofocus Z scan as one lazily created shared instance.
 * setDefaultParameters fills them from the current objective lens, the sample device (taken from
 * the current protocol when none is passed) and the application config. It then derives the Z scan
 * window, which reflection peak to use, and the Z offset. setParameters applies those defaults
 * first and then overrides them with explicit values. Listeners are notified only when the laser
 * power is changed through setPower_frac.
 */
package com.api.applications.boxer.utils;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.config.devicemanager.Slide;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.LaserAutoFocusEvent;
import com.api.applications.boxer.listeners.LaserAutoFocusListener;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.LensIdMap;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class LaserAutoFocusSetupUtil {

	private static LaserAutoFocusSetupUtil s_Instance = null;
	
	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized LaserAutoFocusSetupUtil getSharedInstance() {
		if (s_Instance == null) {
			s_Instance = new LaserAutoFocusSetupUtil();
		}
		return s_Instance;
	}
	
	private LaserAutoFocusSetupUtil() {
		m_EventListeners = new Vector<>();
	}
	
	/**
	 * Clamps the start and end Z independently into the slide's scan bounds for the current lens,
	 * so an out-of-range value is pinned to the nearest bound.
	 */
	private void _checkLAFScanRange() {
		final double minZ = ICScanner.getSharedInstance().getSlide().getScanBoundMinZ_cc(ScanManager.getSharedInstance().getCurrentLens());
		final double maxZ = ICScanner.getSharedInstance().getSlide().getScanBoundMaxZ_cc(ScanManager.getSharedInstance().getCurrentLens());
		if (m_StartZ_cc < minZ) {
			m_StartZ_cc = minZ;
		}
		if (m_StartZ_cc > maxZ) {
			m_StartZ_cc = maxZ;
		}
		if (m_EndZ_cc < minZ) {
			m_EndZ_cc = minZ;
		}
		if (m_EndZ_cc > maxZ) {
			m_EndZ_cc = maxZ;
		}
	}
	
	//-----------------------------------------------------------------------------------------------------------------

	private double m_StartZ_cc = 0;
	public double getStartZ_cc() {
		return m_StartZ_cc;
	}

	private double m_EndZ_cc = 0;
	public double getEndZ_cc() {
		return m_EndZ_cc;
	}

	private double m_BottomThickness_um = 0;
	private double m_BottomHeight_um = 0;

	private double m_ZOffset_um = 0;
	/**
	 * Expected spacing between peaks, the optical bottom thickness scaled by a config factor; for
	 * example 170 / 1.58 * 0.8 gives about 86.1 um.
	 */
	public double getMinPeakSeparation_um() {
		return  m_BottomThickness_um / m_RefractiveIndex * m_MinPeakSeparationFactor;
	}
	public double getZOffset_um() {
		return  m_ZOffset_um;
	}

	
	private double m_RefractiveIndex = 1.58;
	private int m_ExpectedPeakNum = 1;
	private double m_MinPeakSeparationFactor = 0.8d;

	public int getExpectedNumPeaks() {
		return m_ExpectedNumPeaks;
	}
	public int getExpectedPeakNum() {
		return m_ExpectedPeakNum;
	}

	private int m_ExpectedNumPeaks = 2;

	private double m_Power_frac = 0.1;
	public double getPower_frac() {
		return m_Power_frac;
	}
	/**
	 * A negative value becomes 0.01 and anything above 1 becomes 1, while 0 itself is kept; every
	 * call notifies listeners with event type 0.
	 */
	public void setPower_frac(double power_frac) {
		m_Power_frac = power_frac;
		if (m_Power_frac < 0) {
			m_Power_frac = 0.01;
		} else if (m_Power_frac > 1) {
			m_Power_frac = 1;
		}
		_generateEvent(0);
	}
	
	private ArrayList<Double> m_Offsets = new ArrayList<Double>();
	/**
	 * Returns the internal list itself, so callers' changes affect this instance.
	 */
	public List<Double> getChannelOffsets(){
		return m_Offsets;
	}
	
	/**
	 * Replaces the contents rather than the list object, and a null argument just empties it.
	 */
	public void setChannelOffsets(List<Double> l) {
		m_Offsets.clear();
		if (l != null) {
			m_Offsets.addAll(l);
		}		
	}
	
	private double m_ObjectiveWorkingDistance_um = 1000;
	public double getObjectiveWorkingDistance_um() {
		return m_ObjectiveWorkingDistance_um;
	}
	
	private double m_ObjectiveDepthOfField_um = 2;
	
	public void setDefaultParameters(IDevice device) {
		BoxerConfigEngine bce = BoxerConfigEngine.getSharedInstance();
		BoxerApplicationConfigInfo boxerInfo = bce.getBoxerApplicationConfigInfo();
		bce.getDeltaVisionObjectiveLensConfigEngine();
		// Read before the lens check, so this factor is updated even when the method returns
		// early.
		m_MinPeakSeparationFactor = boxerInfo.getLAF_MinPeakSeparationFactor();
		
		ICLen lens = ScanManager.getSharedInstance().getCurrentLens();
		// Without a lens, the working distance, peaks, scan range and offset all keep their
		// previous values.
		if (lens == null) {
			Debug.warn(this, "Unable to determine the current objective lens.");
			return;
		}
		
		m_ObjectiveWorkingDistance_um = lens.getWorkingDistance_um();
		m_ObjectiveDepthOfField_um = lens.getDepthOfField_um();
		
		// Guards the thickness-to-depth ratio below against a zero or near-zero depth of field.
		if (m_ObjectiveDepthOfField_um < 0.1) {
			m_ObjectiveDepthOfField_um = 1;
		}

		m_ExpectedPeakNum = 1;
		m_ExpectedNumPeaks = m_ExpectedPeakNum + 1;

		LensIdMap lensIdMap = ScanManager.getSharedInstance().getLensIdMapList().get(lens.getId());
		
		// A missing map is only logged; nothing below depends on it.
		if (lensIdMap == null) {
			Debug.warn(this, "Unable to find predefined map for lens ID " + lens.getId());
		}
		
		if (device == null) {
			AcquisitionProtocol acqProtocol = ProtocolConfig.getCurrentProtocol();
			if (acqProtocol != null) {
				device = acqProtocol.getDevice();
			}
		}
		if (device != null) {
			m_BottomThickness_um = device.getBottomThickness_um();
			m_BottomHeight_um = device.getBottomHeight_um();
			m_RefractiveIndex = device.getRefractiveIndex();

			// Treats an unset or near-zero refractive index as 1.5914.
			if (m_RefractiveIndex < 0.1) {
				m_RefractiveIndex = 1.5914;
			}

			if (device instanceof Plate) {
				final double thickness_um = device.getOpticalBottomThickness_um();
				// A bottom much thicker than the depth of field gives two separable reflections,
				// so peak 1 of 2 is used; for example 170 / 2 = 85 > 15. Otherwise only one peak,
				// index 0, is expected.
				if (thickness_um / m_ObjectiveDepthOfField_um > 15) {
					m_ExpectedPeakNum = 1;
					m_ExpectedNumPeaks = 2;
				} else {
					m_ExpectedPeakNum = 0;
					m_ExpectedNumPeaks = 1;
				}
			} else if (device instanceof Slide) {
				// A bottom height of -1 means unset, so the slide holder height from the config is
				// used instead.
				m_BottomHeight_um
					= device.getBottomHeight_um() != -1 ? device.getBottomHeight_um() : boxerInfo.getSlideHolderBottomHeight();
				m_ExpectedPeakNum = 0;
				m_ExpectedNumPeaks = 1;
			}
			
			// The window runs from the bottom minus the working distance, at least 400 and at most
			// 1000, to the bottom plus the working distance capped at 1000; for example a working
			// distance of 300 with a bottom at 5000 gives 4600 to 5300.
			m_StartZ_cc
				= m_BottomHeight_um - Math.min((m_ObjectiveWorkingDistance_um > 400 ? m_ObjectiveWorkingDistance_um : 400), 1000);
			m_EndZ_cc = m_BottomHeight_um + Math.min(m_ObjectiveWorkingDistance_um, 1000);

			_checkLAFScanRange();
		}
		
		// When focusing on the single first peak, the offset moves the focus through the bottom by
		// its optical thickness.
		if (m_ExpectedPeakNum == 0) {
			m_ZOffset_um = m_BottomThickness_um / m_RefractiveIndex;
		} else {
			m_ZOffset_um = 0;
		}
	}

	public void setParameters(double startZ_cc, double endZ_cc, double zOffset_um, int expectedPeakNum, int expectedNumPeak, double power_frac) {
		// Runs the defaults first so the lens and device fields are current; only the Z range
		// given here is then clamped, and the power is stored unclamped without notifying
		// listeners.
		setDefaultParameters(null);
		m_StartZ_cc = startZ_cc;
		m_EndZ_cc = endZ_cc;
		_checkLAFScanRange();
		m_ExpectedPeakNum = expectedPeakNum;
		m_ExpectedNumPeaks = expectedNumPeak;
		m_ZOffset_um = zOffset_um;
		m_Power_frac = power_frac;
	}
	
	public void showInfo() {
		System.out.println("m_StartZ_cc          = " + m_StartZ_cc);
		System.out.println("m_EndZ_cc            = " + m_EndZ_cc);
		System.out.println("m_BottomThickness_um = " + m_BottomThickness_um);
		System.out.println("m_BottomHeight_um    = " + m_BottomHeight_um);
		System.out.println("m_ExpectedNumPeaks   = " + m_ExpectedNumPeaks);
		System.out.println("m_ExpectedPeakNum    = " + m_ExpectedPeakNum);
		System.out.println("m_Power_frac         = " + m_Power_frac);
		System.out.println("m_ObjectiveWorkingDistance_um = " + m_ObjectiveWorkingDistance_um);
	}
	
	private final Vector<LaserAutoFocusListener> m_EventListeners;

	//-----------------------------------------------------------------------------------------------------------------
	//
	// Event generation
	//

	public synchronized void addLaserAutoFocusListener(LaserAutoFocusListener l) {
		m_EventListeners.addElement(l);
	}

	public synchronized void removeLaserAutoFocusListener(LaserAutoFocusListener l) {
		m_EventListeners.removeElement(l);
	}

	/**
	 * Copies the listener list under the lock and calls the listeners outside it, so a listener
	 * can add or remove listeners during dispatch without disturbing the loop.
	 */
	private void _generateEvent(int type) {
		final LaserAutoFocusEvent event = new LaserAutoFocusEvent(this, type);

		final Vector v;

		synchronized(this) {
			v = (Vector) m_EventListeners.clone();
		}
		for (int i = 0; i < v.size(); i++) {
			LaserAutoFocusListener l = (LaserAutoFocusListener) v.elementAt(i);
			l.laserAutoFocusStateChange(event);
        }
	}
	
}
