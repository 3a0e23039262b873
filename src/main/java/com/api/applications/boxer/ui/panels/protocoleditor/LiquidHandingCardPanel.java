/*
 * Mirrors the current protocol's liquid-handling event list in a JTree whose hidden root holds one
 * LiquidHandingIndexTreeNode per event, in list order. The add buttons append a new event to the
 * protocol list and the tree together, then select it. Selecting a node picks the aspirate or wash
 * card, loads the node into it and flips the CardLayout to that card. Because the cards edit the
 * event objects in place, retrieveProtocolInfoFromGui has nothing to copy, and
 * updateGuiInfoFromProtocol rebuilds the tree from scratch. The card also offers the configured
 * plates, as a list and by name.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.data.LiquidHandlingAspirateEvent;
import com.api.applications.boxer.data.LiquidHandlingWashEvent;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.ProtocolLiquidHandlingEvent;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling.EventAspirateCard;
import com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling.EventWashCard;
import com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling.LiquidHandingIndexTreeNode;
import com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling.LiquidHandlingCard;
import com.api.framework.util.SortableVector;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The liquid-handling card of the protocol editor: a tree of the current protocol's aspirate and
 * wash events, buttons that add one, and the editor card of the event selected in the tree.
 */
@SuppressWarnings("serial")
public class LiquidHandingCardPanel extends ProtocolEditorWizardCard
{
    /**
     * Key of the empty card, shown when nothing is selected or the selected node is not an event
     * node.
     */
    private static final String NO_CARD = "none";

    /**
     * The root's children must stay in the same order as the protocol's event list; both _addEvent
     * and updateGuiInfoFromProtocol keep that order.
     */
    private DefaultMutableTreeNode m_Root = new DefaultMutableTreeNode("Events");
    private DefaultTreeModel m_TreeModel = new DefaultTreeModel(m_Root);
    private JTree m_EventTree = new JTree(m_TreeModel);
    private JButton m_AddAspirateButton = new JButton("Add Aspirate");
    private JButton m_AddWashButton = new JButton("Add Wash");
    private CardLayout m_CardLayout = new CardLayout();
    private JPanel m_CardArea = new JPanel(m_CardLayout);
    private EventAspirateCard m_AspirateCard;
    private EventWashCard m_WashCard;

    public LiquidHandingCardPanel(BoxerAppWindow mainFrame, IProtocolEditorWizardUI parentInternalFrame, String title)
    {
        super(mainFrame, parentInternalFrame, title);
        m_Description = "The aspirate and wash events of the protocol. Select an event to edit it.";
        updateTitleAndDescription();

        m_AspirateCard = new EventAspirateCard(this);
        m_WashCard = new EventWashCard(this);
        // Cards are keyed by each event class's NAME, and _showSelectedEvent shows the card named
        // by the event's getName(). An event's name must therefore equal the NAME of its own
        // class, or the layout has no card to show.
        m_CardArea.add(new JPanel(), NO_CARD);
        m_CardArea.add(m_AspirateCard, LiquidHandlingAspirateEvent.NAME);
        m_CardArea.add(m_WashCard, LiquidHandlingWashEvent.NAME);

        m_EventTree.setRootVisible(false);
        m_EventTree.setShowsRootHandles(false);
        // Single selection means getLastSelectedPathComponent names the one node to edit.
        m_EventTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        m_EventTree.addTreeSelectionListener(e -> _showSelectedEvent());
        m_AddAspirateButton.setToolTipText("Add an aspirate event to the protocol.");
        // The new event is built with the event count read before _addEvent appends it; with three
        // events already present it gets 3.
        m_AddAspirateButton.addActionListener(e -> _addEvent(new LiquidHandlingAspirateEvent(_events().size())));
        m_AddWashButton.setToolTipText("Add a wash event to the protocol.");
        m_AddWashButton.addActionListener(e -> _addEvent(new LiquidHandlingWashEvent(_events().size())));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(m_AddAspirateButton);
        buttons.add(m_AddWashButton);
        JScrollPane treeScroller = new JScrollPane(m_EventTree);
        treeScroller.setPreferredSize(new Dimension(200, 200));
        JPanel content = new JPanel(new BorderLayout());
        content.add(buttons, BorderLayout.NORTH);
        content.add(treeScroller, BorderLayout.WEST);
        content.add(m_CardArea, BorderLayout.CENTER);
        add(content, BorderLayout.CENTER);
    }

    /**
     * @return the plates that reagent may be aspirated from.
     */
    public SortableVector<Plate> getPlateList()
    {
        // Keeps only the Plate devices of the plate configuration, in their original order. A new
        // vector is built on every call.
        SortableVector<Plate> plates = new SortableVector<>();
        for (IDevice device : PlateConfig.getDevices())
        {
            if (device instanceof Plate)
            {
                plates.add((Plate) device);
            }
        }
        return plates;
    }

    /**
     * @return the plate of the name, or null.
     */
    public Plate findPlateByName(String name)
    {
        // Linear search over a freshly built list. The first plate with an equal name wins, so
        // with duplicate names the earlier one is returned; a null name matches no plate and gives
        // null.
        for (Plate plate : getPlateList())
        {
            if (plate.getName().equals(name))
            {
                return plate;
            }
        }
        return null;
    }

    private List<ProtocolLiquidHandlingEvent> _events()
    {
        // Needs a current protocol: the add buttons reach this call without any null check.
        return ProtocolConfig.getCurrentProtocol().getLiquidHandlingEvents();
    }

    /**
     * Adds the event to the protocol and the tree, and selects it for editing.
     */
    private void _addEvent(ProtocolLiquidHandlingEvent event)
    {
        // The event goes into the protocol first, then the node is added at the end of the root,
        // so tree position and list position stay equal.
        _events().add(event);
        LiquidHandingIndexTreeNode node = new LiquidHandingIndexTreeNode(event);
        // insertNodeInto fires the model event the JTree needs to show the new node; adding
        // straight to m_Root would leave the view unchanged.
        m_TreeModel.insertNodeInto(node, m_Root, m_Root.getChildCount());
        // Selecting the node fires the selection listener, which opens the event's card.
        m_EventTree.setSelectionPath(new TreePath(node.getPath()));
    }

    /**
     * Shows the editor card of the selected event, or none.
     */
    private void _showSelectedEvent()
    {
        Object selected = m_EventTree.getLastSelectedPathComponent();
        // Covers a cleared selection (null) as well as any node that is not an event node.
        if (!(selected instanceof LiquidHandingIndexTreeNode))
        {
            m_CardLayout.show(m_CardArea, NO_CARD);
            return;
        }
        LiquidHandingIndexTreeNode node = (LiquidHandingIndexTreeNode) selected;
        // Any event that is not an aspirate event is edited in the wash card.
        LiquidHandlingCard card = (node.getValue() instanceof LiquidHandlingAspirateEvent) ? m_AspirateCard : m_WashCard;
        // The card is loaded with the node before the layout shows it.
        card.updateGuiInfoFromIndexTreeNode(node);
        m_CardLayout.show(m_CardArea, ((ProtocolLiquidHandlingEvent) node.getValue()).getName());
    }

    /**
     * The cards write each edit straight into the event, so there is nothing left to copy.
     */
    @Override
    public void retrieveProtocolInfoFromGui()
    {
    }

    /**
     * Fills the tree with the current protocol's events; none is selected.
     */
    @Override
    public void updateGuiInfoFromProtocol()
    {
        // Children are removed and added on the root directly, with no model events; the reload
        // below then tells the tree that the whole structure changed.
        m_Root.removeAllChildren();
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        if (protocol != null)
        {
            for (ProtocolLiquidHandlingEvent event : protocol.getLiquidHandlingEvents())
            {
                m_Root.add(new LiquidHandingIndexTreeNode(event));
            }
        }
        m_TreeModel.reload();
        // Any previous selection would point at a removed node, so the selection is cleared and
        // the empty card is left for the listener.
        m_EventTree.clearSelection();
    }

    @Override
    public void lockUI()
    {
        m_AddAspirateButton.setEnabled(false);
        m_AddWashButton.setEnabled(false);
        // The two cards are locked as well, so an event that is already open can't be edited while
        // the card is locked.
        m_AspirateCard.lockUI();
        m_WashCard.lockUI();
    }

    @Override
    public void unlockUI()
    {
        m_AddAspirateButton.setEnabled(true);
        m_AddWashButton.setEnabled(true);
        m_AspirateCard.unlockUI();
        m_WashCard.unlockUI();
    }
}
