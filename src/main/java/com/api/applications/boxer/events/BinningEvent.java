/*
 * Event carrying the protocol and its new camera binning value, read back through getBinning.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;

/**
 * Sent when the protocol's camera binning changes.
 */
public class BinningEvent extends ProtocolPropertyEvent
{
    /**
     * Kept as sent; nothing here checks the value.
     */
    private int m_Binning;

    public BinningEvent(Object source, AcquisitionProtocol protocol, int binning)
    {
        super(source, protocol);
        m_Binning = binning;
    }

    public int getBinning()
    {
        return m_Binning;
    }
}
