package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;

/**
 * A grid of image viewers, one of them in focus.
 */
public interface IBaseCompositeRenderer
{
    /**
     * @return the selection of the viewer in focus
     */
    IDataReviewViewerModel getDataReviewModel();
}
