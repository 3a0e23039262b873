/*
 * A combo box that starts with a new ImageTypeComboBoxModel of the image mode names and a fixed
 * tooltip.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.ui.components.ComboBoxItem;

import javax.swing.JComboBox;

/**
 * A box of the image modes of the running product; its model's selection may be set by mode name.
 */
@SuppressWarnings("serial")
public class ImageTypeBaseComboBox extends JComboBox<ComboBoxItem>
{
    public ImageTypeBaseComboBox()
    {
        super(new ImageTypeComboBoxModel());
        // A fixed tip; it does not read the model's chosen-mode tip.
        setToolTipText("Imaging Mode");
    }
}
