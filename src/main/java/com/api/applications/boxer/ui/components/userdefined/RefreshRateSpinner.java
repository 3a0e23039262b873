/*
 * Shows the performance manager's refresh rate in a narrow spinner and keeps the two in step. The
 * spinner's change listener pushes a new value to the manager. The "performance" property listener
 * pulls the manager's "refresh_rate" back in, even in read-only mode.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PerformancePropertyEvent;
import com.api.applications.boxer.listeners.PerformancePropertyListener;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.applications.boxer.utils.BoxerNumberSpinner;

import java.awt.Dimension;

import javax.swing.SpinnerNumberModel;

/**
 * Chooses every how many acquired images the acquisition display is refreshed, 1 to 100; its
 * value is an Integer. Unless read-only, a change goes to the performance manager at once; the
 * spinner follows the manager's "refresh_rate" changes.
 */
@SuppressWarnings("serial")
public class RefreshRateSpinner extends BoxerNumberSpinner implements PerformancePropertyListener
{
    /**
     * A spinner whose changes go to the performance manager at once.
     */
    public RefreshRateSpinner()
    {
        this(false);
    }

    /**
     * @param isReadOnly true when the value is only read by the caller, which applies it itself
     */
    public RefreshRateSpinner(boolean isReadOnly)
    {
        // SpinnerNumberModel rejects a starting value outside 1 to 100, so the manager's rate must
        // already lie in that range.
        setModel(new SpinnerNumberModel(PerformanceManager.getSharedInstance().getRefreshRate(), 1, 100, 1));
        // Fixes the width at 55 pixels while keeping the height the look and feel asks for.
        Dimension size = new Dimension(55, getPreferredSize().height);
        setPreferredSize(size);
        setMaximumSize(size);
        if (!isReadOnly)
        {
            addChangeListener(e -> PerformanceManager.getSharedInstance().setRefreshRate(((Integer) getValue()).intValue()));
        }
        EventNotifier.addPropertyListener("performance", this);
    }

    @Override
    public void performancePropertyChange(PerformancePropertyEvent event)
    {
        // Only an Integer is taken, which keeps the cast in the change listener valid; an equal
        // value is skipped, so a rate the spinner itself just sent does not come back as another
        // change.
        if ("refresh_rate".equals(event.getProperty()) && (event.getValue() instanceof Integer) && !event.getValue().equals(getValue()))
        {
            setValue(event.getValue());
        }
    }
}
