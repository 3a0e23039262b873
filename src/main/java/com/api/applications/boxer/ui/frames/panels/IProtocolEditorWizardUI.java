package com.api.applications.boxer.ui.frames.panels;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;

/**
 * The protocol editor wizard: the cards a protocol is edited on.
 */
public interface IProtocolEditorWizardUI
{
    /**
     * The titles of the wizard's cards, in order; a change-code section names the card it is
     * edited on.
     */
    String[] s_CardNames = { "Description", "Objective Lens", "Microscopy", "Focus Options", "Liquid Handling" };

    /**
     * Records in the protocol whether an administrator locked it.
     */
    void setProtocolFingerprint(AcquisitionProtocol protocol, boolean lockedByAdmin);
}
