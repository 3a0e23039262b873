/*
 * Protocol event sent to ObjectiveListener carrying the objective lens information and a reason
 * telling whether the lens itself or only its SAC collar changed.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ObjectiveLensInfo;

/**
 * Sent when the protocol's objective lens or its SAC collar changes.
 */
public class ObjectiveEvent extends ProtocolPropertyEvent
{
    /**
     * Why the event was sent.
     */
    public enum Reason { NEW_OBJECTIVE, NEW_SAC_COLLAR }

    /**
     * Stored by reference as handed in.
     */
    private ObjectiveLensInfo m_ObjectiveLensInfo;
    private Reason m_Reason;

    /**
     * Nothing is checked: any argument but the source may be null.
     */
    public ObjectiveEvent(Object source, AcquisitionProtocol protocol, ObjectiveLensInfo objectiveLensInfo, Reason reason)
    {
        super(source, protocol);
        m_ObjectiveLensInfo = objectiveLensInfo;
        m_Reason = reason;
    }

    public ObjectiveLensInfo getObjectiveLensInfo()
    {
        return m_ObjectiveLensInfo;
    }

    public Reason getReason()
    {
        return m_Reason;
    }
}
