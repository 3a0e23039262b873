/*
 * Timing marks that log elapsed milliseconds through Debug.perf while one shared switch is on.
 * getMark returns an unstored mark; addMark also keeps it under its key in a static map that
 * findMark and removeMark use. Changing the switch sends a property-changed event, and toggling
 * also posts a status message.
 */
package com.api.iwl.util;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.MainFrameEvent;
import com.api.framework.util.Debug;

import java.util.HashMap;

public class PerfUtil {
	static PerfUtil s_Putil = new PerfUtil();

	private static HashMap<String, PerfUtil.PerfMark> s_Pmap = new HashMap<>();
	/**
	 * Off by default, so mark logs nothing until setPerfMarksOn(true); forceMark logs regardless.
	 */
	private static boolean s_IsOn = false;

	public static PerfMark getMark(Object o) {
		return s_Putil._get(o);
	}

	public static PerfMark addMark(String key, Object o) {
		return s_Putil._add(key, o);
	}

	public static PerfMark findMark(String key) {
		return s_Pmap.get(key);
	}

	public static void removeMark(PerfMark pm) {
		s_Pmap.remove(pm.key());
	}

	public static void setPerfMarksOn(boolean opt) {
		// Notifies only when the value actually changes.
		if (opt != s_IsOn) {
			s_IsOn = opt;
			EventNotifier.notifyPerformancePropertyChanged("perf_marks", opt);
		}
	}

	public static void togglePerfMarks() {
		setPerfMarksOn(!s_IsOn);
		EventNotifier.notifyMainFrameRequest(MainFrameEvent.STATUS_MESSAGE_REQUEST, "Performance marks are " + (s_IsOn ? "on" : "off"), null);
	}

	public static boolean arePerfMarksOn() {
		return s_IsOn;
	}

	private PerfMark _get(Object o) {
		PerfMark pm = new PerfMark(o, "");
		return pm;
	}

	private PerfMark _add(String key, Object o) {
		PerfMark pm = new PerfMark(o, key);
		// A duplicate key replaces the earlier mark in the map.
		s_Pmap.put(key, pm);
		return pm;
	}

	public class PerfMark {
		private long m_T0;
		private long m_TA;

		private Object m_Owner;
		private String m_Key;

		public PerfMark(Object owner, String key) {
			m_Owner = owner;
			m_Key = key;
			reset();
		}

		public String key() {
			return m_Key;
		}

		public void reset() {
			m_T0 = System.nanoTime();
		}

		public void mark(String t) {
			mark(t, true);
		}

		public void mark(String t, boolean do_reset) {
			if (s_IsOn) {
				m_TA = System.nanoTime() - m_T0;
				// Scaling nanoseconds by 0.000001 gives milliseconds: 2,500,000 ns prints dt=2.50.
				Debug.perf(m_Owner, t + " dt=" + String.format("%.2f", 0.000001 * m_TA));
				// Without the reset, later marks measure from the same start rather than from this
				// mark.
				if (do_reset) {
					m_T0 = System.nanoTime();
				}
			}
		}

		public void forceMark(String t) {
			m_TA = System.nanoTime() - m_T0;
			Debug.perf(m_Owner, t + " dt=" + String.format("%.2f", 0.000001 * m_TA));
		}

		public double elapsed() {
			long ns = System.nanoTime() - m_T0;
			return 0.000001 * ns;
		}
	}
}
