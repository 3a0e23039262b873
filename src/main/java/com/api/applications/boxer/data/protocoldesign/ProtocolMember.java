/*
 * Base for protocol parts that report edits back to the protocol that owns them. A subclass
 * changes a field and then calls addChangeCode, and the owner receives one change-code string. A
 * part with no owner records nothing.
 */
package com.api.applications.boxer.data.protocoldesign;

import java.io.Serializable;

/**
 * A part of an acquisition protocol; it records its changes in the protocol it belongs to.
 */
@SuppressWarnings("serial")
public class ProtocolMember implements Cloneable, Serializable
{
    /**
     * May be null, as for a channel built on its own; it is protected so subclasses can pass the
     * owner on, for example to event notifiers.
     */
    protected AcquisitionProtocol m_Protocol;

    public ProtocolMember(AcquisitionProtocol protocol)
    {
        m_Protocol = protocol;
    }

    /**
     * @return the protocol this part belongs to, or null.
     */
    public AcquisitionProtocol getProtocolMemberOwner()
    {
        return m_Protocol;
    }

    /**
     * Records in the protocol that a field changed.
     */
    protected void addChangeCode(String field)
    {
        if (m_Protocol != null)
        {
            m_Protocol.addChangeCode(field);
        }
    }

    /**
     * Records in the protocol that a field of the given section changed.
     */
    protected void addChangeCode(String field, String section)
    {
        if (m_Protocol != null)
        {
            // The section becomes a prefix of the field: field "init_focus" in section "Focus
            // Options" gives "Focus Options: init_focus".
            m_Protocol.addChangeCode(section + ": " + field);
        }
    }
}
