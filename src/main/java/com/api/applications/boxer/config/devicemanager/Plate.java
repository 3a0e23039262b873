package com.api.applications.boxer.config.devicemanager;

/**
 * A multi-well plate, as its definition file describes it.
 */
public class Plate implements IDevice
{
    private String m_Name;

    public Plate(String name)
    {
        m_Name = name;
    }

    @Override
    public String getName()
    {
        return m_Name;
    }
}
