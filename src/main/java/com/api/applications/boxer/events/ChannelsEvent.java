/*
 * Event carrying the protocol and its list of channels after a change, read back through
 * getChannels.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Wavelength;

import java.util.List;

/**
 * Sent when the protocol's list of channels changes.
 */
public class ChannelsEvent extends ProtocolPropertyEvent
{
    private List<Wavelength> m_Channels;

    public ChannelsEvent(Object source, AcquisitionProtocol protocol, List<Wavelength> channels)
    {
        super(source, protocol);
        // Keeps the list reference it is given, so later changes to that list are visible through
        // getChannels.
        m_Channels = channels;
    }

    public List<Wavelength> getChannels()
    {
        return m_Channels;
    }
}
