/*
 * Shows the plate and slide-holder definitions held by PlateConfig in a DeviceManagerTreePanel on
 * the left and, on the right, an HTML table of the selected definition's attributes and file. open
 * fills the tree and shows the dialog. Each tree selection rebuilds the table by looking the
 * selected name up again among PlateConfig's devices of that branch's type. The editors reach the
 * dialog through IDeviceManagerUI: they find devices by name and, after saving, call refresh,
 * which refills the tree, selects the saved device and points the current protocol at the reread
 * definition.
 */
package com.api.applications.boxer.ui.frames.devicemanager;

import com.api.applications.boxer.config.devicemanager.AbstractDevice;
import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.config.devicemanager.Slide;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.actions.devicemanager.DeviceManagerActions;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The device manager: the tree of plate and slide-holder definitions, the selected one's
 * values, and the New Plate, New Slide Holder and Edit actions that open the editors.
 */
@SuppressWarnings("serial")
public class DeviceManagerDialog extends JDialog implements IDeviceManagerUI
{
    public static final String TITLE = "Device Manager";

    /**
     * Single dialog handed out by getSharedInstance; it is replaced when another main window asks
     * for it.
     */
    private static DeviceManagerDialog s_Instance = null;

    private final DeviceManagerTreePanel m_TreePanel = new DeviceManagerTreePanel();
    private final JLabel m_Details = new JLabel("", SwingConstants.LEFT);

    /**
     * @return the device manager of the main window, created on first use.
     */
    public static DeviceManagerDialog getSharedInstance(BoxerAppWindow mainFrame)
    {
        // A dialog owned by a different main window is not reused, so the returned dialog always
        // belongs to, and centres on, the window that asks.
        if (s_Instance == null || s_Instance.getOwner() != mainFrame)
        {
            s_Instance = new DeviceManagerDialog(mainFrame);
        }
        return s_Instance;
    }

    private DeviceManagerDialog(BoxerAppWindow mainFrame)
    {
        // Not modal (false), so the main window stays usable while the device manager is open.
        super(mainFrame, TITLE, false);
        // The three buttons below take their text and behaviour from these actions, which are
        // built on this dialog.
        DeviceManagerActions actions = new DeviceManagerActions(this);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(new JButton(actions.getNewPlateAction()));
        buttons.add(new JButton(actions.getNewSlideHolderAction()));
        buttons.add(new JButton(actions.getEditAction()));
        m_Details.setVerticalAlignment(SwingConstants.TOP);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_TreePanel, new JScrollPane(m_Details));
        split.setDividerLocation(260);
        getContentPane().add(buttons, BorderLayout.NORTH);
        getContentPane().add(split, BorderLayout.CENTER);
        // Every selection change rebuilds the details table, including the one refresh makes and a
        // cleared selection.
        m_TreePanel.getTree().addTreeSelectionListener(e -> _showDetails());
        setSize(new Dimension(620, 420));
        setLocationRelativeTo(mainFrame);
    }

    /**
     * Reads the definitions and shows the device manager.
     */
    public void open()
    {
        // The tree is refilled on each open, so definitions changed while the dialog was hidden
        // show up.
        m_TreePanel.setDevices(PlateConfig.getDevices());
        setVisible(true);
    }

    @Override
    public DeviceManagerTreePanel getDeviceManagerTreePanel()
    {
        return m_TreePanel;
    }

    @Override
    public Plate findSelectedPlateByName(String name)
    {
        return (Plate) _find(name, Plate.class);
    }

    @Override
    public Slide findSelectedSlideByName(String name)
    {
        return (Slide) _find(name, Slide.class);
    }

    /**
     * Linear search through PlateConfig's current devices: the first device of the requested type
     * whose name equals name wins, and null comes back when none does. Filtering by type keeps a
     * plate and a slide holder with the same name apart.
     */
    private IDevice _find(String name, Class<? extends IDevice> type)
    {
        for (IDevice device : PlateConfig.getDevices())
        {
            if (type.isInstance(device) && device.getName().equals(name))
            {
                return device;
            }
        }
        return null;
    }

    /**
     * Lists the definitions again and selects the saved one. The current protocol's device is
     * read again from its definition, which also tells the plates-and-slides box and the plate
     * view.
     */
    @Override
    public void refresh(File file, int code)
    {
        // Codes 0 and 2 are plates and 3 and 5 are slide holders, so 3 or more picks the
        // slide-holder reader and branch; for example, code 5 reads the file with readSlide and
        // code 2 with readPlate.
        boolean slideHolder = code >= 3;
        m_TreePanel.setDevices(PlateConfig.getDevices());
        IDevice saved = slideHolder ? PlateConfig.readSlide(file, false) : PlateConfig.readPlate(file, false);
        // When the file cannot be read back as a device, the tree is still refilled but nothing is
        // selected.
        if (saved != null)
        {
            m_TreePanel.select(saved.getName(), slideHolder);
        }
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        if (protocol != null && protocol.getDevice() != null)
        {
            // The protocol's device is matched by name through PlateConfig.findDevice; when no
            // definition has that name, the protocol's own device object is set again.
            IDevice current = PlateConfig.findDevice(protocol.getDevice().getName());
            protocol.setDevice((current != null) ? current : protocol.getDevice());
        }
    }

    /**
     * Shows the selected definition's values, as its file holds them.
     */
    private void _showDetails()
    {
        DefaultMutableTreeNode node = m_TreePanel.getM_CurrentSelectedNode();
        // A node counts as a slide holder only when its parent is the Slide Holders branch; the
        // branch nodes themselves have the hidden root as parent and are looked up as plates.
        boolean slideHolder = node != null && node.getParent() != null
            && DeviceManagerTreePanel.SLIDE_HOLDERS.equals(((DefaultMutableTreeNode) node.getParent()).getUserObject());
        // The node's name is looked up again instead of being stored, so the table shows what
        // PlateConfig holds now. A null selection, or a name with no device of that type, leaves
        // the table empty.
        IDevice device = (node == null) ? null : _find((String) node.getUserObject(), slideHolder ? Slide.class : Plate.class);
        StringBuilder html = new StringBuilder("<html><table>");
        if (device != null)
        {
            // Every device is assumed to extend AbstractDevice; each of its attributes gives one
            // row, key then value.
            for (Map.Entry<String, String> value : ((AbstractDevice) device).getAttributes().entrySet())
            {
                html.append("<tr><td>").append(value.getKey()).append("</td><td>").append(value.getValue()).append("</td></tr>");
            }
            html.append("<tr><td>file</td><td>").append(device.getFileConfiguration()).append("</td></tr>");
        }
        m_Details.setText(html.append("</table></html>").toString());
    }
}
