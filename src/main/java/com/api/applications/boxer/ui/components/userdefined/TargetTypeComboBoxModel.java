/*
 * Fills a combo box item model with one item per entry of TargetType.TARGET_TYPES, in that array's
 * order.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.data.protocoldesign.TargetType;
import com.api.ui.components.ComboBoxItem;
import com.api.ui.components.ComboBoxItemModel;

/**
 * The targets a channel's probe may stain, the default first.
 */
@SuppressWarnings("serial")
public class TargetTypeComboBoxModel extends ComboBoxItemModel
{
    public TargetTypeComboBoxModel()
    {
        for (String targetType : TargetType.TARGET_TYPES)
        {
            addElement(new ComboBoxItem(targetType));
        }
    }
}
