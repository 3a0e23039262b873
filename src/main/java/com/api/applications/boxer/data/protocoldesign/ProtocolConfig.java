package com.api.applications.boxer.data.protocoldesign;

/**
 * Holds the current acquisition protocol.
 */
public class ProtocolConfig
{
    private static AcquisitionProtocol s_CurrentProtocol = null;

    public static AcquisitionProtocol getCurrentProtocol()
    {
        return s_CurrentProtocol;
    }
}
