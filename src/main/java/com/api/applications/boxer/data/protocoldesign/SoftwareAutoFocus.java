/*
 * Settings of a protocol's software autofocus: whether it runs, which channels it focuses and the
 * Z where the search starts. Only a change of the starting Z reports back. It records a change
 * code in the owning protocol and then notifies listeners through EventNotifier; the other setters
 * just store.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.events.EventNotifier;

/**
 * The software autofocus of a protocol: the Z at which the scan starts to look for focus.
 */
@SuppressWarnings("serial")
public class SoftwareAutoFocus extends ProtocolMember
{
    private double m_InitFocus_cc = 0;
    private boolean m_IsEnabled = false;
    private String m_Focus_channel = "first";

    public SoftwareAutoFocus(AcquisitionProtocol protocol)
    {
        super(protocol);
    }

    public boolean isEnabled()
    {
        return m_IsEnabled;
    }

    public void setEnabled(boolean enabled)
    {
        m_IsEnabled = enabled;
    }

    /**
     * @return which channels are focused: "first" or "every".
     */
    public String getFocus_channel()
    {
        return m_Focus_channel;
    }

    public void setFocus_channel(String focus_channel)
    {
        m_Focus_channel = focus_channel;
    }

    public double getInitFocus_cc()
    {
        return m_InitFocus_cc;
    }

    public void setInitFocus_cc(double initFocus_cc)
    {
        m_InitFocus_cc = initFocus_cc;
        // The change code is recorded before listeners are told. With no owning protocol nothing
        // is recorded, but the notification is still sent.
        addChangeCode("init_focus", "Focus Options");
        EventNotifier.notifySwafChanged(m_Protocol, this);
    }
}
