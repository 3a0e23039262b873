/*
 * A ViewerImagePanel whose canvas is driven by a new ColorDisplayScalingModel instead of the plain
 * default model, so all colour handling lives in that model.
 */
package com.api.applications.boxer.ui.imageviewers;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.tools.displayscaling.ColorDisplayScalingModel;

import java.awt.image.RasterFormatException;

/**
 * Viewer image panel that shows several channels of an image together, blended in their colours,
 * in RGB, or one at a time through a colour map: its display scaling model is a
 * ColorDisplayScalingModel, which sets the image's channels and colours for its mode.
 */
@SuppressWarnings("serial")
public class ColorViewerImagePanel extends ViewerImagePanel
{
    /**
     * @param appWindow the main window the panel belongs to
     * @param model     the data review selection of the panel, or null
     */
    public ColorViewerImagePanel(BoxerAppWindow appWindow, IDataReviewViewerModel model)
        throws IllegalArgumentException, RasterFormatException, FailedToAllocateMemoryException
    {
        // No status bar model is passed, and each panel gets its own scaling model, so colour
        // panels do not share display ranges.
        super(appWindow, model, new ColorDisplayScalingModel("Color", true), null);
    }
}
