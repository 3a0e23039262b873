package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PerformancePropertyEvent;
import com.api.applications.boxer.listeners.PerformancePropertyListener;
import com.api.iwl.util.PerfUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Used to enable and disable performance diagnostics.
 * 
 */
public class PerformanceTuningCheckBox extends JCheckBox implements PerformancePropertyListener {
	/**
	 * The tooltip for the PerformanceTuningCheckBox.
	 */
	public final static String toolTip =
        "<HTML>Select this option to include Performance Diagnostics information in the log file."
        + "<BR>The Performance Diagnostics information is very verbose. This option should only be "
        + "used for diagnosing and tuning performance problems.";
	
	/**
	 * Construct the check box.
	 */
    public PerformanceTuningCheckBox() {
    	this(false);
    }
    
    /**
     * Construct the check box with a boolean to say if the checkbox is
     * passive or not.
     * 
     * @param passive true if using the check box should not change the performance setting.
     */
    public PerformanceTuningCheckBox(boolean passive) {
        super ("Performance Diagnostics");
		this.setToolTipText(toolTip);
        // Both passive and active boxes start from the current performance marks setting.
        this.setSelected(PerfUtil.arePerfMarksOn());
        
        // A passive box never writes the setting but still follows events.
        if (!passive) {
	        this.addActionListener(new ActionListener() {
	    		/**
	    		 * {@inheritDoc}
	    		 */
	    		@Override
	    		public void actionPerformed(ActionEvent evt) {
	            	PerfUtil.setPerfMarksOn(
	                    PerformanceTuningCheckBox.this.isSelected());
	    		}
	    		
	        });
        }
        
        // try to keep up to date on property listener events
        EventNotifier.addPropertyListener("performance", this);
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public void performancePropertyChange(PerformancePropertyEvent evt) {
		// Only perf_marks events with a Boolean value are applied; anything else is ignored.
		if (evt.getProperty().equals("perf_marks") &&
				(evt.getValue() instanceof Boolean)) {
			// setSelected fires no ActionEvent, so this does not set PerfUtil again.
			this.setSelected(((Boolean) evt.getValue()).booleanValue());
		}
	}
}
