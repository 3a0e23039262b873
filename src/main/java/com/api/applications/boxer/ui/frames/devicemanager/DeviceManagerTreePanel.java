/*
 * Keeps a JTree whose hidden root holds two fixed branch nodes, Plates and Slide Holders, with one
 * leaf per device whose user object is the device's name. setDevices rebuilds both branches from a
 * device collection. select picks a leaf by name within one branch. Owners read the selection
 * through getM_CurrentSelectedNode or listen on getTree. The branch nodes are created once and
 * kept, and callers compare a parent's user object against the PLATES and SLIDE_HOLDERS constants.
 */
package com.api.applications.boxer.ui.frames.devicemanager;

import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.config.devicemanager.Slide;

import java.awt.BorderLayout;
import java.util.Collection;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The tree of the device manager: the plates and the slide holders, each under its own branch,
 * by name.
 */
@SuppressWarnings("serial")
public class DeviceManagerTreePanel extends JPanel
{
    public static final String PLATES = "Plates";
    public static final String SLIDE_HOLDERS = "Slide Holders";

    private final DefaultMutableTreeNode m_Plates = new DefaultMutableTreeNode(PLATES);
    private final DefaultMutableTreeNode m_SlideHolders = new DefaultMutableTreeNode(SLIDE_HOLDERS);
    private final JTree m_Tree;

    public DeviceManagerTreePanel()
    {
        super(new BorderLayout());
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Devices");
        root.add(m_Plates);
        root.add(m_SlideHolders);
        m_Tree = new JTree(root);
        m_Tree.setRootVisible(false);
        // Single selection makes the last selected path component the one selected node.
        m_Tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        add(new JScrollPane(m_Tree), BorderLayout.CENTER);
    }

    /**
     * @return the tree, for listeners of its selection.
     */
    public JTree getTree()
    {
        return m_Tree;
    }

    /**
     * @return the selected node, or null; a device's node holds its name.
     */
    public DefaultMutableTreeNode getM_CurrentSelectedNode()
    {
        return (DefaultMutableTreeNode) m_Tree.getLastSelectedPathComponent();
    }

    /**
     * Lists the devices again, each under its branch, with both branches open.
     */
    public void setDevices(Collection<IDevice> devices)
    {
        // Both branches are emptied first, so a device missing from the new collection disappears
        // and no device is listed twice across calls.
        m_Plates.removeAllChildren();
        m_SlideHolders.removeAllChildren();
        // Slides go under Slide Holders and every other device under Plates, in the collection's
        // order.
        for (IDevice device : devices)
        {
            (device instanceof Slide ? m_SlideHolders : m_Plates).add(new DefaultMutableTreeNode(device.getName()));
        }
        ((DefaultTreeModel) m_Tree.getModel()).reload();
        // The nodes were changed directly, without model events, so the model is reloaded first;
        // reloading collapses the branches, which is why both are expanded again here.
        m_Tree.expandPath(new TreePath(m_Plates.getPath()));
        m_Tree.expandPath(new TreePath(m_SlideHolders.getPath()));
    }

    /**
     * Selects the device of the given name in the branch of plates or slide holders.
     */
    public void select(String name, boolean slideHolder)
    {
        DefaultMutableTreeNode branch = slideHolder ? m_SlideHolders : m_Plates;
        // Every child whose name equals name is selected in turn, so with two equal names the last
        // one ends up selected. With no match the selection stays as it was.
        for (int i = 0; i < branch.getChildCount(); i++)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) branch.getChildAt(i);
            if (node.getUserObject().equals(name))
            {
                TreePath path = new TreePath(node.getPath());
                m_Tree.setSelectionPath(path);
                m_Tree.scrollPathToVisible(path);
            }
        }
    }
}
