package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.imageviewers.IViewerImagePanelProvider;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;

import java.util.List;

/**
 * One cell of a composite renderer: a viewer and the data review selection it shows.
 */
public interface ISingleRendererContainer extends IViewerImagePanelProvider
{
    /**
     * @return the selection the cell shows
     */
    IDataReviewViewerModel getDataReviewModel();

    /**
     * @return every image panel of the cell
     */
    List<ViewerImagePanel> getAllImagePanels();
}
