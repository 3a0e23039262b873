/*
 * Holds the path of the protocol file run after this one, exposed through a single getter.
 */
package com.api.applications.boxer.data.protocoldesign;

/**
 * The review scan of a protocol: the protocol file run next on what this one found.
 */
public class ReviewScanProtocol
{
    /**
     * Null means no next protocol; no method in this class assigns it.
     */
    private String m_NextProtocolFile;

    /**
     * @return the path of the protocol file run next, or null when there is none
     */
    public String getNextProtocolFile()
    {
        return m_NextProtocolFile;
    }
}
