/*
 * Base for background consumers: a subclass sets m_IsStarted once running, and another thread
 * spins in waitUntilStarted until then.
 */
package com.api.iwl.util;

import com.api.framework.util.Debug;

public abstract class AbstractBackgroundQueueConsumer {
	/**
	 * volatile so the spinning thread sees a change made on another thread.
	 */
	protected volatile boolean m_IsStarted = false;
	protected String m_Message = "";

	public abstract boolean process() throws Exception;

	public String getMessage() {
		return m_Message;
	}

	public void waitUntilStarted() {
		Debug.info("Starting start confirmation for " + getClass().getName());
		PerfUtil.PerfMark pm = PerfUtil.getMark(this);

		long ns = 0;

		while (!m_IsStarted) {
			Thread.yield();
			ns++;
		}

		pm.mark("Start confirmed after " + ns + " spins");
	}
}
