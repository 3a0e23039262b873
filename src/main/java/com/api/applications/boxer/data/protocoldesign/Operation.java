/*
 * Immutable pair of an ID and a title; both fields are final and set once in the constructor.
 */
package com.api.applications.boxer.data.protocoldesign;

/**
 * A liquid-handling operation of a protocol, known by its ID (its place in the protocol's list)
 * and title.
 */
public class Operation
{
    private final int m_Id;
    private final String m_Title;

    /**
     * @param id    the operation's ID, its place from 0
     * @param title the operation's title
     */
    public Operation(int id, String title)
    {
        // Neither value is checked, so a negative ID or a null title is kept as given.
        m_Id = id;
        m_Title = title;
    }

    /**
     * @return the operation's ID, its place from 0
     */
    public int getId()
    {
        return m_Id;
    }

    /**
     * @return the operation's title
     */
    public String getTitle()
    {
        return m_Title;
    }
}
