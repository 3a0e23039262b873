/*
 * Immutable pair of a liquid-handling event's position and its name. Both fields are set once in
 * the constructor and afterwards are only read.
 */
package com.api.applications.boxer.data.protocoldesign;

/**
 * A liquid-handling event of a protocol, known by its ID (its place in the protocol's list) and
 * name.
 */
public class ProtocolLiquidHandlingEvent
{
    /**
     * Stored as given; nothing here checks it against a list or rejects a negative value.
     */
    private final int m_Id;
    private final String m_Name;

    /**
     * @param id   the event's ID, its place from 0
     * @param name the event's name
     */
    public ProtocolLiquidHandlingEvent(int id, String name)
    {
        m_Id = id;
        m_Name = name;
    }

    /**
     * @return the event's ID, its place from 0
     */
    public int getId()
    {
        return m_Id;
    }

    /**
     * @return the event's name
     */
    public String getName()
    {
        return m_Name;
    }
}
