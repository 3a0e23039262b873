/*
 * Declares a view that holds several viewers in a grid with one of them in focus, and hands out
 * that viewer, its selection and the image panels of every viewer shown. The row and column
 * setters change the grid size that refreshLayout then applies.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.imageviewers.IViewerImagePanelProvider;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;

import java.util.List;

/**
 * A view holding several image panels, one of them in focus; the image actions work on the
 * focused panel. Its viewers are laid out in rows and columns.
 */
public interface IMultipleRendererContainer extends IViewerImagePanelProvider
{
    /**
     * @return the viewer in focus, or null when the view has none
     */
    ISingleRendererContainer getFocusedRenderer();

    /**
     * @return the selection of the viewer in focus, or null
     */
    IDataReviewViewerModel getDataReviewModel();

    /**
     * @return the image panels of the viewers shown
     */
    List<ViewerImagePanel> asListOfViewerPanels();

    /**
     * Number of viewer rows the grid has now.
     */
    int getCurrentRows();

    /**
     * Number of viewer columns the grid has now.
     */
    int getCurrentCols();

    /**
     * Takes effect on the layout through refreshLayout.
     */
    void setCurrentRows(int rows);

    /**
     * Takes effect on the layout through refreshLayout, as with the rows.
     */
    void setCurrentCols(int cols);

    /**
     * Lays the viewers out again with the current rows and columns.
     */
    void refreshLayout();
}
