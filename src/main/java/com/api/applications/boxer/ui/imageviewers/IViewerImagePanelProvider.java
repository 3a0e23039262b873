package com.api.applications.boxer.ui.imageviewers;

/**
 * Something that shows image panels and has one of them in focus: the panel the image actions
 * (auto contrast, save as) work on.
 */
public interface IViewerImagePanelProvider
{
    /**
     * @return the panel in focus, or null when there is none
     */
    ViewerImagePanel getFocusedImagePanel();
}
