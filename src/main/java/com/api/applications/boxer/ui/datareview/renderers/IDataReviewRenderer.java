package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;

/**
 * A data review view that image stacks are opened in.
 */
public interface IDataReviewRenderer
{
    /**
     * @return the selection of the viewer in focus: setting its stack and place shows that image
     */
    IDataReviewViewerModel getDataReviewModel();
}
