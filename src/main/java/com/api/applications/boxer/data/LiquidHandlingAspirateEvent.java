/*
 * Holds the settings of one aspirate step of a protocol's liquid handling, on top of
 * ProtocolLiquidHandlingEvent, which receives the event's index and the fixed name Aspirate. It is
 * a plain value holder: the defaults below apply until a setter changes them. No setter checks
 * ranges or relates one value to another.
 */
package com.api.applications.boxer.data;

import com.api.applications.boxer.data.protocoldesign.ProtocolLiquidHandlingEvent;

/**
 * An aspirate event of a protocol: the needle draws a volume of reagent, at a flow rate, from a
 * compound plate or the compound bottle, and waits a delay afterwards.
 */
public class LiquidHandlingAspirateEvent extends ProtocolLiquidHandlingEvent
{
    /**
     * The name the event goes by.
     */
    public static final String NAME = "Aspirate";

    /**
     * Defaults are 50 ul at flow rate 90 with no delay, drawn from a compound plate whose name
     * starts unset (null).
     */
    private int m_Volume_ul = 50;
    private int m_FlowRate = 90;
    private int m_Delay_sec = 0;
    private String m_CompoundPlateName = null;
    /**
     * The plate and bottle choices are two separate flags, and each setter changes only its own,
     * so a caller switching the source must set both.
     */
    private boolean m_CompoundPlateSelected = true;
    private boolean m_CompoundBottlSelected = false;

    /**
     * @param id the event's place in the protocol's list, from 0
     */
    public LiquidHandlingAspirateEvent(int id)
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

    /**
     * @return the flow rate, in microlitres per second.
     */
    public int getFlowRate()
    {
        return m_FlowRate;
    }

    public void setFlowRate(int flowRate)
    {
        m_FlowRate = flowRate;
    }

    public int getDelay_sec()
    {
        return m_Delay_sec;
    }

    public void setDelay_sec(int delay_sec)
    {
        m_Delay_sec = delay_sec;
    }

    /**
     * @return the name of the compound plate aspirated from, or null.
     */
    public String getCompoundPlateName()
    {
        return m_CompoundPlateName;
    }

    public void setCompoundPlateName(String compoundPlateName)
    {
        m_CompoundPlateName = compoundPlateName;
    }

    public boolean isCompoundPlateSelected()
    {
        return m_CompoundPlateSelected;
    }

    public void setCompoundPlateSelected(boolean compoundPlateSelected)
    {
        m_CompoundPlateSelected = compoundPlateSelected;
    }

    public boolean isCompoundBottlSelected()
    {
        return m_CompoundBottlSelected;
    }

    public void setCompoundBottlSelected(boolean compoundBottlSelected)
    {
        m_CompoundBottlSelected = compoundBottlSelected;
    }
}
