/*
 * Builds the device manager's three Swing actions once, in the constructor, and hands them out
 * through getters for menus or toolbars. Each action wraps a listener in an AbstractAction that
 * carries a tooltip. The listeners read the device-manager tree's selection at the moment they
 * run. From it they decide whether to open NewPlateDialog or NewSlideHolderDialog, and whether
 * that dialog makes a new definition or edits the selected one.
 */
package com.api.applications.boxer.ui.actions.devicemanager;

import com.api.applications.boxer.ui.dialogs.devicemanager.NewPlateDialog;
import com.api.applications.boxer.ui.dialogs.devicemanager.NewSlideHolderDialog;
import com.api.applications.boxer.ui.frames.devicemanager.IDeviceManagerUI;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The device manager's actions: New Plate, New Slide Holder and Edit open the plate and
 * slide-holder editors, with the definition selected in the tree as template.
 */
public class DeviceManagerActions
{
    /**
     * How the slides of a new holder lie: HORIZONTAL slides are stacked in one column, VERTICAL
     * ones stand side by side in one row.
     */
    public enum SlideHolderOrientation
    {
        HORIZONTAL, VERTICAL
    }

    /**
     * The UI whose tree selection and name lookups decide what each action opens; it is also the
     * owner of the option panes when it is a Component.
     */
    private final IDeviceManagerUI m_DeviceManager;
    private final Action m_NewPlateAction;
    private final Action m_NewSlideHolderAction;
    private final Action m_EditAction;

    public DeviceManagerActions(IDeviceManagerUI deviceManager)
    {
        m_DeviceManager = deviceManager;
        m_NewPlateAction = _action("New Plate...", "Define a new plate, starting from the selected plate or the standard 96 well plate",
            e -> new NewPlateDialog(m_DeviceManager, false).setVisible(true));
        m_NewSlideHolderAction = _action("New Slide Holder...", "Define a new slide holder", e -> _newSlideHolder());
        m_EditAction = _action("Edit...", "Edit the selected plate or slide holder", e -> _edit());
    }

    public Action getNewPlateAction()
    {
        return m_NewPlateAction;
    }

    public Action getNewSlideHolderAction()
    {
        return m_NewSlideHolderAction;
    }

    public Action getEditAction()
    {
        return m_EditAction;
    }

    /**
     * Each call makes a separate anonymous AbstractAction, so the three actions keep their own
     * enabled state.
     */
    private static Action _action(String name, String tip, ActionListener listener)
    {
        Action action = new AbstractAction(name)
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                listener.actionPerformed(event);
            }
        };
        action.putValue(Action.SHORT_DESCRIPTION, tip);
        return action;
    }

    private String _selectedName()
    {
        DefaultMutableTreeNode node = m_DeviceManager.getDeviceManagerTreePanel().getM_CurrentSelectedNode();
        // Only a leaf's user object is taken as a definition name. A group node or an empty
        // selection gives null, which _newSlideHolder and _edit treat as nothing selected.
        return (node != null && node.isLeaf()) ? (String) node.getUserObject() : null;
    }

    private Component _parent()
    {
        // With a null parent, JOptionPane places its dialog by the default frame rather than over
        // the device manager.
        return (m_DeviceManager instanceof Component) ? (Component) m_DeviceManager : null;
    }

    /**
     * Asks for the number of slides and their orientation, or whether to start from the selected
     * slide holder, and opens the editor.
     */
    private void _newSlideHolder()
    {
        String selected = _selectedName();
        // The template checkbox is ticked and enabled only when the selected leaf names a slide
        // holder, not a plate.
        boolean template = (selected != null) && (m_DeviceManager.findSelectedSlideByName(selected) != null);
        // Starts at four slides and allows 1 to 24, in steps of one.
        JSpinner slides = new JSpinner(new SpinnerNumberModel(4, 1, 24, 1));
        JComboBox<String> orientation = new JComboBox<>(new String[] { "Horizontal", "Vertical" });
        JCheckBox fromSelected = new JCheckBox("Start from the selected slide holder", template);
        fromSelected.setEnabled(template);
        JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
        panel.add(new JLabel("Number of slides:"));
        panel.add(slides);
        panel.add(new JLabel("Slide orientation:"));
        panel.add(orientation);
        panel.add(fromSelected);
        if (JOptionPane.showConfirmDialog(_parent(), panel, "New Slide Holder", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
        {
            return;
        }
        // Ticking the box passes 0 instead of the spinner's count; for example, 6 slides with the
        // box ticked gives 0. The combo index maps onto the enum by position, so the combo's order
        // must match HORIZONTAL, VERTICAL.
        int n = fromSelected.isSelected() ? 0 : ((Number) slides.getValue()).intValue();
        new NewSlideHolderDialog(m_DeviceManager, n, SlideHolderOrientation.values()[orientation.getSelectedIndex()]).setVisible(true);
    }

    /**
     * Opens the editor of the selected plate or slide holder.
     */
    private void _edit()
    {
        String selected = _selectedName();
        // Plates are checked first, so a name found both as a plate and as a slide holder opens
        // the plate editor.
        if (selected != null && m_DeviceManager.findSelectedPlateByName(selected) != null)
        {
            new NewPlateDialog(m_DeviceManager, true).setVisible(true);
        }
        else if (selected != null && m_DeviceManager.findSelectedSlideByName(selected) != null)
        {
            new NewSlideHolderDialog(m_DeviceManager, true).setVisible(true);
        }
        else
        {
            JOptionPane.showMessageDialog(_parent(), "Select a plate or slide holder to edit.", "Edit", JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
