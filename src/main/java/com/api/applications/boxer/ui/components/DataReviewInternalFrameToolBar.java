/*
 * Holds the data review tool bar's image-stack icon as a constant that reads the Open button's
 * icon, so tool bar code can refer to it here; the class is never instantiated.
 */
package com.api.applications.boxer.ui.components;

import com.api.applications.boxer.ui.components.userdefined.DataReviewOpenButton;

import javax.swing.ImageIcon;

/**
 * The icons of the data review window's tool bar.
 */
public final class DataReviewInternalFrameToolBar
{
    /**
     * The icon of opening an image stack, as the Open button shows it.
     */
    public static final ImageIcon s_OpenImageStackIcon = DataReviewOpenButton.s_OpenImageStackIcon;

    /**
     * The private constructor allows no instances, since the class only carries the constant.
     */
    private DataReviewInternalFrameToolBar()
    {
    }
}
