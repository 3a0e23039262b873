/*
 * Wraps one liquid-handling event as a leaf of a Swing tree and labels it with its one-based
 * number and name.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling;

import com.api.applications.boxer.data.protocoldesign.ProtocolLiquidHandlingEvent;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the liquid-handling events tree, holding one event of the protocol.
 */
@SuppressWarnings("serial")
public class LiquidHandingIndexTreeNode extends DefaultMutableTreeNode
{
    public LiquidHandingIndexTreeNode(ProtocolLiquidHandlingEvent event)
    {
        // Passing false for allowsChildren makes the node a leaf; DefaultMutableTreeNode throws
        // IllegalStateException if a child is added.
        super(event, false);
    }

    /**
     * @return the event of the node.
     */
    public Object getValue()
    {
        return getUserObject();
    }

    /**
     * @return the event's number, from 1, and name, as the tree shows them.
     */
    @Override
    public String toString()
    {
        ProtocolLiquidHandlingEvent event = (ProtocolLiquidHandlingEvent) getUserObject();
        // Event ids count from 0, so an event with id 0 named Wash is labelled "1. Wash"; the cast
        // expects the user object to still be a ProtocolLiquidHandlingEvent.
        return (event.getId() + 1) + ". " + event.getName();
    }
}
