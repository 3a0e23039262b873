package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.events.EventNotifier;

import java.util.ArrayList;
import java.util.List;

/**
 * An acquisition protocol: how a plate is scanned.
 */
public class AcquisitionProtocol
{
    private List<Wavelength> m_Wavelengths = new ArrayList<>();
    private List<String> m_ChangeCodes = new ArrayList<>();

    public List<Wavelength> getWavelengths()
    {
        return m_Wavelengths;
    }

    /**
     * Records a change and tells the main window that the protocol changed.
     */
    public void addChangeCode(String changeCode)
    {
        m_ChangeCodes.add(changeCode);
        EventNotifier.notifyMainFrameRequest(21, this, changeCode);
    }
}
