/*
 * Holds the volume of one wash step of a protocol's liquid handling and passes its index and the
 * fixed name Wash to ProtocolLiquidHandlingEvent. The volume starts at 1000 ul and is stored as
 * given, without a range check.
 */
package com.api.applications.boxer.data;

import com.api.applications.boxer.data.protocoldesign.ProtocolLiquidHandlingEvent;

/**
 * A wash event of a protocol: the needle is moved to the wash station and the volume of fluid is
 * pumped through it from the wash bottle.
 */
public class LiquidHandlingWashEvent extends ProtocolLiquidHandlingEvent
{
    /**
     * The name the event goes by.
     */
    public static final String NAME = "Wash";

    private int m_Volume_ul = 1000;

    /**
     * @param id the event's place in the protocol's list, from 0
     */
    public LiquidHandlingWashEvent(int id)
    {
        super(id, NAME);
    }

    public int getVolume_ul()
    {
        return m_Volume_ul;
    }

    public void setVolume_ul(int volume_ul)
    {
        m_Volume_ul = volume_ul;
    }
}
