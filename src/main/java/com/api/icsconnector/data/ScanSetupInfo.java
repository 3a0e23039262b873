/*
 * Carries a scan's channel list and one binning factor; getBinningX and getBinningY both return
 * that factor.
 */
package com.api.icsconnector.data;

import java.util.Vector;

/**
 * What the instrument needs for a scan: the channels and the camera binning.
 */
public class ScanSetupInfo
{
    private Vector<ChannelSetupInfo> m_ChannelSetupInfoList = new Vector<>();
    private int m_Binning = 1;

    public Vector<ChannelSetupInfo> getChannelSetupInfoList()
    {
        // The live Vector is returned, so callers that add channels change this setup.
        return m_ChannelSetupInfoList;
    }

    public void setChannelSetupInfoList(Vector<ChannelSetupInfo> channelSetupInfoList)
    {
        // Replaces the list by reference; the getter hands back whatever was set, null included.
        m_ChannelSetupInfoList = channelSetupInfoList;
    }

    public int getBinningX()
    {
        return m_Binning;
    }

    public int getBinningY()
    {
        return m_Binning;
    }

    public void setBinning(int binning)
    {
        m_Binning = binning;
    }
}
