/*
 * Static entry point that builds the two kinds of composite renderer for a main window, since
 * their constructors are only open to this package.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;

/**
 * Makes the composite renderers for the main window, whose constructors are open to this package
 * only.
 */
public final class CompositeRendererFactory
{
    /**
     * Private, so the class is never instantiated and only offers its static methods.
     */
    private CompositeRendererFactory()
    {
    }

    /**
     * @param mainFrame the main window the renderer is shown in
     * @return a new data review renderer, listening to data review requests and image stack changes
     */
    public static DataReviewCompositeRenderer createDataReviewRenderer(BoxerAppWindow mainFrame)
    {
        // Each call builds a new renderer; nothing is cached or shared between calls.
        return new DataReviewCompositeRenderer(mainFrame);
    }

    /**
     * @param mainFrame the main window the renderer is shown in
     * @return a new mini-scan renderer, the grid a preview scan is shown in
     */
    public static MiniScanCompositeRenderer createMiniScanRenderer(BoxerAppWindow mainFrame)
    {
        return new MiniScanCompositeRenderer(mainFrame);
    }
}
