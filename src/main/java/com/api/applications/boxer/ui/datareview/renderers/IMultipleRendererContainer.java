package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.ui.imageviewers.IViewerImagePanelProvider;

/**
 * A view holding several image panels, one of them in focus; the image actions work on the
 * focused panel.
 */
public interface IMultipleRendererContainer extends IViewerImagePanelProvider
{
}
