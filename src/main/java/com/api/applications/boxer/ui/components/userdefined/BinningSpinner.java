/*
 * Offers camera binning values from 1 to the camera's largest X binning. In active mode each
 * change sets the current protocol's camera binning, then reports the change through
 * EventNotifier. Passive mode adds no listener, so the value only matters to whoever reads it.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.icsconnector.hardware.ICScanner;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A spinner of the camera binning, from 1 to the camera's largest. An active spinner writes its
 * value to the current protocol's camera; a passive one only holds it for its owner.
 */
@SuppressWarnings("serial")
public class BinningSpinner extends JSpinner
{
    /**
     * @param passive true when the value is only read by the owner
     */
    public BinningSpinner(boolean passive)
    {
        // The upper bound is taken from the camera once, when the spinner is made, and kept at
        // least 1, so the range stays valid if the camera reports 0.
        super(new SpinnerNumberModel(1, 1, Math.max(1, ICScanner.getSharedInstance().getCamera().getMaxBinningX()), 1));
        if (!passive)
        {
            addChangeListener(e ->
            {
                // With no current protocol, a change goes nowhere.
                if (ProtocolConfig.getCurrentProtocol() != null)
                {
                    ProtocolConfig.getCurrentProtocol().getCamera().setBinning(getBinningValue());
                    EventNotifier.notifyBinningChanged(ProtocolConfig.getCurrentProtocol(), getBinningValue());
                }
            });
        }
    }

    public int getBinningValue()
    {
        return ((Number) getValue()).intValue();
    }

    public void setBinningValue(int binning)
    {
        // setValue fires change events, so setting an active spinner also writes the protocol and
        // sends the notice.
        setValue(Integer.valueOf(binning));
    }
}
