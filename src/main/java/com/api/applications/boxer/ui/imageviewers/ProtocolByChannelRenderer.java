/*
 * Wraps one SingleChannelViewerImagePanel and answers the multiple-renderer container interface as
 * a fixed one-by-one grid with no data review model or focused cell. It registers with the shared
 * ScanManager at construction; each finished snapshot is read on the notifying thread and copied
 * into the panel on the event thread, keeping the current view centre and scale.
 */
package com.api.applications.boxer.ui.imageviewers;

import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.renderers.IMultipleRendererContainer;
import com.api.applications.boxer.ui.datareview.renderers.ISingleRendererContainer;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.icsconnector.events.ImageAcquirationEvent;
import com.api.icsconnector.events.ImageAcquirationEventListener;
import com.api.icsconnector.managers.ScanManager;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.formats.ScannerImage;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The instrument's image viewer of the acquisition view: a single-channel viewer image panel that
 * shows each snapshot the scanner finishes, fitted to the view, with the focus finder's camera
 * region outlined over it while the focus finder runs. It is the panel provider of the image
 * actions (auto contrast, save as).
 */
@SuppressWarnings("serial")
public class ProtocolByChannelRenderer extends JPanel implements IMultipleRendererContainer, ImageAcquirationEventListener
{
    private final SingleChannelViewerImagePanel m_ViewerPanel;

    /**
     * Creates the viewer and starts listening for the scanner's snapshots.
     *
     * @param mainFrame the main window the viewer is shown in
     * @throws FailedToAllocateMemoryException when the viewer's picture cannot be allocated
     */
    public ProtocolByChannelRenderer(BoxerAppWindow mainFrame) throws FailedToAllocateMemoryException
    {
        super(new BorderLayout());
        // Created with no data review model, so the panel's own getDataReviewModel is null as
        // well.
        m_ViewerPanel = new SingleChannelViewerImagePanel(mainFrame, null);
        add(m_ViewerPanel, BorderLayout.CENTER);
        // Registration happens in the constructor, so snapshot events can arrive as soon as
        // construction ends, on whatever thread the ScanManager notifies from.
        ScanManager.getSharedInstance().addImageAcquirationEventListener(this);
    }

    /**
     * @return the panel the snapshots are shown in
     */
    public SingleChannelViewerImagePanel getViewerPanel()
    {
        return m_ViewerPanel;
    }

    /**
     * @return the panel the snapshots are shown in
     */
    @Override
    public ViewerImagePanel getFocusedImagePanel()
    {
        // The single panel is always the focused one, so the image actions never get null from
        // this provider.
        return m_ViewerPanel;
    }

    /**
     * @return null: the viewer has no data review cells
     */
    @Override
    public ISingleRendererContainer getFocusedRenderer()
    {
        return null;
    }

    /**
     * @return null: the viewer shows the instrument's images, not a stack's
     */
    @Override
    public IDataReviewViewerModel getDataReviewModel()
    {
        return null;
    }

    @Override
    public List<ViewerImagePanel> asListOfViewerPanels()
    {
        // An immutable one-element list; callers cannot add or remove panels through it.
        return Collections.<ViewerImagePanel> singletonList(m_ViewerPanel);
    }

    @Override
    public int getCurrentRows()
    {
        // Rows and columns are fixed at 1, matching the single panel; the setters and
        // refreshLayout below change nothing.
        return 1;
    }

    @Override
    public int getCurrentCols()
    {
        return 1;
    }

    /**
     * The viewer is always one panel; rows and columns stay 1.
     */
    @Override
    public void setCurrentRows(int rows)
    {
    }

    @Override
    public void setCurrentCols(int cols)
    {
    }

    @Override
    public void refreshLayout()
    {
    }

    /**
     * Shows or hides the outline of the camera region over the snapshot.
     *
     * @param visible        true to show it
     * @param camRoiSettings the camera region, or null when hiding
     */
    public void displayFocusFinderROIOverlay(boolean visible, CameraRoiSettings camRoiSettings)
    {
        // Passed straight to the panel, which draws the overlay.
        m_ViewerPanel.displayFocusFinderROIOverlay(visible, camRoiSettings);
    }

    /**
     * Shows the scanner's image when a snapshot is finished; the image is taken on the notifying
     * thread and shown on the event thread.
     */
    @Override
    public void imageAcquirationStatusChanged(ImageAcquirationEvent event)
    {
        // Every event other than a finished snapshot is ignored.
        if (event.getEventID() != ImageAcquirationEvent.EID_SNAP_SHOT_FINISHED)
        {
            return;
        }
        // The image is fetched here and captured by the runnable, so the event thread shows this
        // object, not whatever getScannerImage returns later.
        final ScannerImage image = ScanManager.getSharedInstance().getScannerImage();
        // A finished snapshot with no scanner image schedules nothing.
        if (image != null)
        {
            // The panel is a Swing component, so the copy and redraw are handed to the event
            // dispatch thread.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    _show(image);
                }
            });
        }
    }

    /**
     * Shows a copy of the snapshot; an image of the size shown before keeps the view, one of
     * another size is fitted to it.
     */
    private void _show(ScannerImage image)
    {
        try
        {
            // The current centre and scale are passed in so a snapshot of the same size replaces
            // the last one without moving the view.
            m_ViewerPanel.set5DImageCopySrcImage(image, m_ViewerPanel.getImageCenterPoint(), m_ViewerPanel.getScale());
        }
        catch (IOException e)
        {
            // The copy is made before the view or image changes, so a failed read only logs and
            // leaves the previous snapshot on screen.
            Debug.warn(this, "_show() - the snapshot cannot be shown", e);
        }
    }
}
