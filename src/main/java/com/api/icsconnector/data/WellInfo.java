package com.api.icsconnector.data;

/**
 * A well of a plate, or a slide of a slide holder, by its centre on the stage.
 */
public class WellInfo
{
    private double m_CenterPositionX_um;
    private double m_CenterPositionY_um;

    public WellInfo(double centerPositionX_um, double centerPositionY_um)
    {
        m_CenterPositionX_um = centerPositionX_um;
        m_CenterPositionY_um = centerPositionY_um;
    }

    public double getCenterPositionX_um()
    {
        return m_CenterPositionX_um;
    }

    public double getCenterPositionY_um()
    {
        return m_CenterPositionY_um;
    }
}
