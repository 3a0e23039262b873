/*
 * Overrides selection so it matches by text instead of by identity, walking the listed items in
 * order.
 */
package com.api.ui.components;

import javax.swing.DefaultComboBoxModel;

/**
 * The model of a combo box of ComboBoxItems. Any object whose text names one of its items selects
 * that item, so callers may select by name; other objects are ignored, and disabled items may not
 * be chosen.
 */
@SuppressWarnings("serial")
public class ComboBoxItemModel extends DefaultComboBoxModel<ComboBoxItem>
{
    @Override
    public void setSelectedItem(Object item)
    {
        // A null item ends the loop at once, so setSelectedItem(null) keeps the current selection.
        for (int i = 0; item != null && i < getSize(); i++)
        {
            ComboBoxItem listed = getElementAt(i);
            if (listed.toString().equals(item.toString()))
            {
                if (listed.isEnabled())
                {
                    super.setSelectedItem(listed);
                }
                // Returns on the first match even when that item is disabled, so a later item with
                // the same text is never chosen and the selection stays as it was.
                return;
            }
        }
    }
}
