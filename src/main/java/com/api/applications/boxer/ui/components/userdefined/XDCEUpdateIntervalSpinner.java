/*
 * Shows the performance manager's XDCE write interval in a spinner that steps by one second. It
 * does not follow changes made later in the manager.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.managers.PerformanceManager;
import com.api.applications.boxer.utils.BoxerNumberSpinner;

import javax.swing.SpinnerNumberModel;

/**
 * Chooses the most seconds between two writes of a running scan's XDCE file, 1 to 3600; its value
 * is an Integer. Unless read-only, a change goes to the performance manager at once.
 */
@SuppressWarnings("serial")
public class XDCEUpdateIntervalSpinner extends BoxerNumberSpinner
{
    /**
     * @param isReadOnly true when the value is only read by the caller, which applies it itself
     */
    public XDCEUpdateIntervalSpinner(boolean isReadOnly)
    {
        // The manager's interval must already lie in 1 to 3600, which SpinnerNumberModel requires
        // of a starting value.
        setModel(new SpinnerNumberModel(PerformanceManager.getSharedInstance().getXDCEWriteInterval(), 1, 3600, 1));
        if (!isReadOnly)
        {
            addChangeListener(e -> PerformanceManager.getSharedInstance().setXDCEWriteInterval(((Integer) getValue()).intValue()));
        }
    }
}
