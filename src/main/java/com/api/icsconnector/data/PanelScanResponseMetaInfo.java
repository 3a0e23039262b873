/*
 * Parses the "tag:value" strings of one panel scan response into typed fields plus a string map,
 * and turns the lens z shift into client-coordinate getters. All work happens in the constructor;
 * after it, only the channel index can change. Parsing reads shared singletons: the scanner's
 * camera for a saturation check and the application config for temperature readings. A null array
 * leaves every field at its default, the summary text null, the map empty and the z shift 0.
 */
package com.api.icsconnector.data;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.events.EventNotifier;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;

import java.util.HashMap;
import java.util.StringTokenizer;

public class PanelScanResponseMetaInfo 
{

	// members:

	private int m_ChannelIndex = -1;
	private float m_LaserAFZ = -1;
	private double m_ActualPeakSeparation_um = -1;
	private int m_TargetPeak = 0;
	private int m_SelectedPeak = -1;
	private int m_NumExpectedPeaks = 0;
	private int m_NumFoundPeaks = 0;
	private boolean m_IsPeakSeparationValid = false;
	private int m_ZSection = -1;
	private float m_ImageAFZ = -1;
	private float m_AcqZPosition = -1;
	private int m_BinaryArrayLength = -1;
	private double m_AcquisitionTime_sec = -1;
	private double m_TimeStamp_sec = -1;
	private String m_MetaInfo = null;
	/**
	 * Holds LaserAFZ, the peak tags, the temperatures and any unrecognised tag. Channel, ImageAFZ,
	 * ImageAFMax, Size, ZSection, Z, AcquisitionTime and TimeStampSecs go only into fields.
	 */
	private HashMap<String, String> m_MetaInfoMap = new HashMap<String, String>();
	/**
	 * Stays 0 when the metadata array is null, so the client-coordinate getters then equal the
	 * native ones.
	 */
	private float m_ZShift;
	private float m_ImageAFMax = -1;

	/**
	 * Margin in camera digital counts below the camera's maximum value.
	 */
	private static final int IMAGEAFMAXTOLERANCE = 100;

	public PanelScanResponseMetaInfo(String[] metaInfo, ICLen lens) {
		if (metaInfo != null) {
			m_MetaInfo = "Meta Data: ";
			for (int i = 0; i < metaInfo.length; i++) {

				// Splits on space, colon, backslash, CR and LF, so "Z: 12.5" yields "Z" and
				// "12.5". An entry whose value holds another delimiter gives more than two tokens
				// and is skipped.
				StringTokenizer st = new StringTokenizer(metaInfo[i], " :\\\r\n");
				// Every raw entry is appended, including ones skipped below, so the summary text
				// is complete even when fields are not.
				m_MetaInfo += metaInfo[i] + "; ";

				// values of interest have format "tag:value"
				if (2 == st.countTokens()) {
					String tag = st.nextToken();
					String value = st.nextToken();

					if (tag.trim().equals("LaserAFZ")) {
						// A malformed number throws NumberFormatException out of the constructor,
						// and that discards the whole object.
						m_LaserAFZ = Float.parseFloat(value);
						m_MetaInfoMap.put(tag.trim(), value);
					} else if (tag.trim().equals("Channel")) {
						m_ChannelIndex = Integer.parseInt(value);
					} else if (tag.trim().equals("ImageAFZ")) {
						m_ImageAFZ = Float.parseFloat(value);
					} else if (tag.trim().equals("ImageAFMax")) {
						m_ImageAFMax = Float.parseFloat(value);
						// check for saturation:
						if (m_ImageAFMax > ICScanner.getSharedInstance().getCamera().getMaxDigitalValue() - IMAGEAFMAXTOLERANCE) {
							EventNotifier.notifyMainFrameRequest(3, "Possible Autofocus Saturation",
									"Software AutoFocus may be losing accuracy due to image saturation.");
						}
					} else if (tag.trim().equals("Size")) {
						m_BinaryArrayLength = Integer.parseInt(value);
					} else if (tag.trim().equals("ZSection")) {
						m_ZSection = Integer.parseInt(value);
					} else if (tag.trim().equals("Z")) {
						m_AcqZPosition = Float.parseFloat((value));
					} else if (tag.trim().equals("AcquisitionTime")) {
						m_AcquisitionTime_sec = Double.parseDouble((value));
					} else if (tag.trim().equals("TimeStampSecs")) {
						m_TimeStamp_sec = Double.parseDouble((value));
					} else if (tag.trim().equals("PeakSeparationZ0Z1")) {
						m_ActualPeakSeparation_um = Double.parseDouble((value));
						m_MetaInfoMap.put(tag.trim(), value);
					} else if (tag.trim().equals("ExpectedPeaks")) {
						m_NumExpectedPeaks = Integer.parseInt((value));
						m_MetaInfoMap.put(tag.trim(), value);
					} else if (tag.trim().equals("FoundPeaks")) {
						m_NumFoundPeaks = Integer.parseInt((value));
						m_MetaInfoMap.put(tag.trim(), value);
					} else if (tag.trim().equals("TargetPeak")) {
						m_TargetPeak = Integer.parseInt((value));
						m_MetaInfoMap.put(tag.trim(), value);
					} else if (tag.trim().equals("SelectedPeak")) {
						m_SelectedPeak = Integer.parseInt((value));
						m_MetaInfoMap.put(tag.trim(), value);
					} else if (tag.trim().equals("TempBot") || tag.trim().equals("TempTop")) {
						// temperatures above the disconnected signal are reported as 0.0
						double temp = Double.parseDouble((value));
						// For example, with a disconnected signal of 100, a reading of 150 is
						// stored in the map as "0.0", and 80 is kept as is.
						double disconSignal = BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo().getPlateHeatingSetPointDisconnectedSignal();
						if (temp > disconSignal)
							value = "0.0";
						m_MetaInfoMap.put(tag.trim(), value);
					} // all other tags
					else {
						m_MetaInfoMap.put(tag.trim(), value);
					}
				}
			}

			// Read after the loop, so lens must be non-null whenever metaInfo is. The shift then
			// applies to every _cc getter.
			m_ZShift = lens.getZShift();

			// without a selected peak, fall back to the target peak
			if (m_SelectedPeak == -1) {
				m_SelectedPeak = m_TargetPeak;
			}

			// True when SelectedPeak was absent or matches TargetPeak; for example, target 1 with
			// selected 2 gives false.
			if (m_SelectedPeak == m_TargetPeak) {
				m_IsPeakSeparationValid = true;
			} else {
				m_IsPeakSeparationValid = false;
			}
		}
	}

	/**
	 * Returns the internal map itself, so changes a caller makes are seen by later callers.
	 */
	public HashMap<String, String> getMetaInfoMap() {
		return m_MetaInfoMap;
	}

	public int getChannelIndex() {
		return m_ChannelIndex;
	}

	/**
	 * Overrides any Channel value parsed from the metadata.
	 */
	public void setChannelIndex(int channel) {
		m_ChannelIndex = channel;
	}

	public float getLaserAFZ_sc() {
		return m_LaserAFZ;
	} // native system coord.

	/**
	 * Subtracts the lens shift, for example 105.0 - 5.0 gives 100.0. An unset -1 is shifted too,
	 * so the sentinel is not kept here.
	 */
	public float getLaserAFZ_cc() {
		return m_LaserAFZ - m_ZShift;
	} // client coord.

	public int getZSectionIndex() {
		return m_ZSection;
	}

	public float getImageAFZ_sc() {
		return m_ImageAFZ;
	}

	public float getImageAFZ_cc() {
		return m_ImageAFZ - m_ZShift;
	}

	public float getAcquisitionZPosition_sc() {
		return m_AcqZPosition;
	}

	public float getAcquisitionZPosition_cc() {
		return m_AcqZPosition - m_ZShift;
	}

	public int getImageArrayLength() {
		return m_BinaryArrayLength;
	}

	public double getAcquisitionTime_sec() {
		return m_AcquisitionTime_sec;
	}

	public double getTimeStamp_sec() {
		return m_TimeStamp_sec;
	}

	public double getPeakSeparation_um() {
		return m_ActualPeakSeparation_um;
	}

	public boolean isPeakSeparationValid() {
		return m_IsPeakSeparationValid;
	}

	/**
	 * Null when built from a null array; otherwise "Meta Data: " followed by each raw entry and ";
	 * ".
	 */
	public String getMetaInfo() {
		return m_MetaInfo;
	}

	public int getTargetPeak() {
		return m_TargetPeak;
	}

	public int getSelectedPeak() {
		return m_SelectedPeak;
	}

	public int getNumExpectedPeaks() {
		return m_NumExpectedPeaks;
	}

	public int getNumFoundPeaks() {
		return m_NumFoundPeaks;
	}

}
