/*
 * Lists the image mode names from ImageModeConfig, read once when the model is made, as combo box
 * items. It also gives a tooltip text naming the current selection.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.ui.components.ComboBoxItem;
import com.api.ui.components.ComboBoxItemModel;

/**
 * The image modes registered for the running product, by name.
 */
@SuppressWarnings("serial")
public class ImageTypeComboBoxModel extends ComboBoxItemModel
{
    public ImageTypeComboBoxModel()
    {
        for (String mode : ImageModeConfig.getImageModeNames())
        {
            addElement(new ComboBoxItem(mode));
        }
    }

    /**
     * @return the tooltip of the box: the chosen mode.
     */
    public String getToolTipText()
    {
        // The selected item is joined as text, so with nothing selected the tip ends in null.
        return "Imaging Mode: " + getSelectedItem();
    }
}
