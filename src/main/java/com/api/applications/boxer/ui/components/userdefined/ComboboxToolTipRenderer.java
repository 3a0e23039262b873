/*
 * Renders combo box items with DefaultListCellRenderer and sets a tooltip from a list, indexed
 * like the items. The tooltip goes on the list itself each time a cell is drawn, so the list holds
 * the tip of the last cell drawn.
 */
package com.api.applications.boxer.ui.components.userdefined;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;

/**
 * Renders combo box items with a tooltip for each, taken from the list at the item's index.
 */
@SuppressWarnings("serial")
public class ComboboxToolTipRenderer extends DefaultListCellRenderer
{
    private List<String> m_Tooltips = new ArrayList<>();

    /**
     * @param tooltips the tooltips, in the order of the items they describe.
     */
    public void setTooltips(List<String> tooltips)
    {
        // The list given is stored as it is, so later changes to it show in the tips.
        m_Tooltips = tooltips;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        JComponent component = (JComponent) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Index -1, drawn for the closed box, or an index past the list sets no tip and leaves the
        // last one.
        if (index >= 0 && index < m_Tooltips.size())
        {
            list.setToolTipText(m_Tooltips.get(index));
        }
        return component;
    }
}
