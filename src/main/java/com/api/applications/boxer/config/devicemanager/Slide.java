package com.api.applications.boxer.config.devicemanager;

/**
 * A slide holder, as its definition file describes it.
 */
public class Slide implements IDevice
{
    private String m_Name;

    public Slide(String name)
    {
        m_Name = name;
    }

    @Override
    public String getName()
    {
        return m_Name;
    }
}
