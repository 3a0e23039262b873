/*
 * Abstract base for the editor cards of the liquid-handling card panel. Each card keeps that panel
 * for its subclass, loads the event of a selected tree node into its controls through
 * updateGuiInfoFromIndexTreeNode, and enables or disables editing through lockUI and unlockUI.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling;

import com.api.applications.boxer.ui.panels.protocoleditor.LiquidHandingCardPanel;

import javax.swing.JPanel;

/**
 * An editor card of the liquid-handling card panel, for the event of the tree node selected there.
 */
@SuppressWarnings("serial")
public abstract class LiquidHandlingCard extends JPanel
{
    /**
     * The card panel that shows this card; it also answers the plates.
     */
    protected LiquidHandingCardPanel m_ParentPanel;

    public LiquidHandlingCard(LiquidHandingCardPanel parentPanel)
    {
        // Stored without a check for subclasses to call back into; a null panel is kept as given.
        m_ParentPanel = parentPanel;
    }

    /**
     * Shows the event of the node, and edits it from here on.
     */
    public abstract void updateGuiInfoFromIndexTreeNode(LiquidHandingIndexTreeNode indexTreeNode);

    /**
     * Keeps the user from changing the event.
     */
    public abstract void lockUI();

    /**
     * Lets the user change the event.
     */
    public abstract void unlockUI();
}
