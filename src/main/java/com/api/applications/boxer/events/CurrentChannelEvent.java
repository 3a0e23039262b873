/*
 * Event naming the newly current channel. The constructor does not check the channel, so it may be
 * null, and the event source is a fixed placeholder object.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.Wavelength;

import java.util.EventObject;

/**
 * Sent when the current channel changes.
 */
public class CurrentChannelEvent extends EventObject
{
    private Wavelength m_Channel;

    public CurrentChannelEvent(Wavelength channel)
    {
        // EventObject rejects a null source; the sender is not identified.
        super(Boolean.TRUE);
        m_Channel = channel;
    }

    public Wavelength getChannel()
    {
        return m_Channel;
    }
}
