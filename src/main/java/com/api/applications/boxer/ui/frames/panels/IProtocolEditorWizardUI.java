package com.api.applications.boxer.ui.frames.panels;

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
}
