/*
 * Fills a combo box model with the scanner's emission filter names, read from the scanner once
 * when the model is made, each as an enabled item.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.icsconnector.hardware.ICScanner;
import com.api.ui.components.ComboBoxItem;
import com.api.ui.components.ComboBoxItemModel;

/**
 * The emission filters of the scanner, in the order of its emission wheel; the list is read once.
 */
@SuppressWarnings("serial")
public class EmFilterComboBoxModel extends ComboBoxItemModel
{
    /**
     * Fills the model with the scanner's emission filters.
     */
    public EmFilterComboBoxModel()
    {
        for (String filterName : ICScanner.getSharedInstance().getEmFilterNameList())
        {
            // Every filter is added enabled, in the order the scanner lists them.
            addElement(new ComboBoxItem(filterName, true));
        }
    }
}
