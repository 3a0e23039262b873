/*
 * A tree node for one image of an image stack, labelled with its GUID. It reports itself as never
 * being a leaf, so the tree always offers to expand it, and the image's tags can be added at that
 * point.
 */
package com.api.applications.boxer.ui.dialogs.datareview;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the image-stack property tree that stands for one image, shown as "GUID: guid". It
 * can always be expanded; expanding it lists the tags of the image's TIFF file.
 */
@SuppressWarnings("serial")
public class GUIDNode extends DefaultMutableTreeNode
{
    /** What the node's text starts with, before the GUID. */
    private static final String PREFIX = "GUID: ";

    /**
     * @param guid the GUID of the image
     */
    public GUIDNode(String guid)
    {
        // The label is the prefix followed by the GUID, so "abc" shows as "GUID: abc".
        super(PREFIX + guid);
    }

    /**
     * @return false: the image's tags are added when the node is expanded
     */
    @Override
    public boolean isLeaf()
    {
        // A JTree draws an expand handle for a non-leaf even when it has no children yet.
        return false;
    }
}
