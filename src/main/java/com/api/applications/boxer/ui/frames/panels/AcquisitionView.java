/*
 * Builds the acquisition screen once, in its constructor. A row of channel controls tied to the
 * protocol editor sits on top of a vertical split, with the plate viewer above and the image
 * viewer below. The image viewer stacks a toolbar, the ProtocolByChannelRenderer and a hidden
 * FocusFinderPanel; the toolbar holds the snapshot, contrast and save actions, the preview-channel
 * label and the renderer's own tools. The getters hand these parts to the rest of the window.
 * setCurrentPreviewChannel records the snapshot's channel from any thread and updates the label on
 * the event thread.
 */
package com.api.applications.boxer.ui.frames.panels;

import com.api.applications.boxer.ui.actions.ImageAutoContrastAction;
import com.api.applications.boxer.ui.actions.ImageSaveAsAction;
import com.api.applications.boxer.ui.actions.ImageSnapshotAction;
import com.api.applications.boxer.ui.components.userdefined.ChannelComboBox;
import com.api.applications.boxer.ui.components.userdefined.ExApertureSpinner;
import com.api.applications.boxer.ui.components.userdefined.ExposureSpinner;
import com.api.applications.boxer.ui.components.userdefined.FocusFinderZControl;
import com.api.applications.boxer.ui.components.userdefined.ImageTypeComboBox;
import com.api.applications.boxer.ui.components.userdefined.LaserPowerSpinner;
import com.api.applications.boxer.ui.components.userdefined.ObjectiveComboBox;
import com.api.applications.boxer.ui.components.userdefined.OffsetSpinner;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.imageviewers.MultiImageMasterToolBar;
import com.api.applications.boxer.ui.imageviewers.ProtocolByChannelRenderer;
import com.api.applications.boxer.ui.panels.FocusFinderPanel;
import com.api.applications.boxer.ui.panels.plateviewer.PlateViewerPanel;
import com.api.framework.applications.BaseApplication;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.image.exception.FailedToAllocateMemoryException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * The acquisition view: the current channel's controls (on confocal products also its laser
 * power and aperture) above the plate viewer and, below it, the
 * instrument's image viewer with its Snapshot, Auto Contrast and Save As buttons and the channel
 * of the last snapshot (the preview channel).
 */
@SuppressWarnings("serial")
public class AcquisitionView extends JPanel
{
    /** Share of the height the plate viewer starts with; the image viewer has the rest. */
    private static final double PLATE_VIEWER_SHARE = 0.4;

    private final PlateViewerPanel m_PlateViewerPanel;
    private final ProtocolByChannelRenderer m_ProtocolByChannelRenderer;
    private final FocusFinderPanel m_FocusFinderPanel;
    private final JLabel m_PreviewChannelLabel = new JLabel(" ");
    /**
     * Volatile because setCurrentPreviewChannel may write it off the event thread while
     * getCurrentPreviewChannel reads it from another thread.
     */
    private volatile ChannelSetupInfo m_PreviewChannel;

    /**
     * @param mainFrame the main window
     * @param wizard    the protocol editor whose channels the controls work on
     */
    public AcquisitionView(BoxerAppWindow mainFrame, ProtocolEditorWizard wizard)
    {
        super(new BorderLayout());
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        controls.add(new JLabel("Channel:"));
        // Only the channel and objective boxes are given the wizard, so they act on its protocol;
        // the other controls take no argument.
        controls.add(new ChannelComboBox(wizard));
        controls.add(new JLabel("Objective:"));
        controls.add(new ObjectiveComboBox(wizard));
        controls.add(new JLabel("Exposure (s):"));
        controls.add(new ExposureSpinner());
        controls.add(new JLabel("Offset (\u00b5m):"));
        controls.add(new OffsetSpinner());
        controls.add(new JLabel("Mode:"));
        controls.add(new ImageTypeComboBox());
        // The confocal-only controls are appended to the end of the row only when the application
        // reports a confocal product.
        if (BaseApplication.getInstance().isConfocal())
        {
            controls.add(new JLabel("Laser:"));
            controls.add(new LaserPowerSpinner());
            controls.add(new JLabel("Aperture (AU):"));
            controls.add(new ExApertureSpinner());
        }
        add(controls, BorderLayout.NORTH);

        m_PlateViewerPanel = new PlateViewerPanel(mainFrame);
        try
        {
            // The renderer's allocation failure is a checked exception; it is rethrown unchecked,
            // so no view is constructed without memory for its image.
            m_ProtocolByChannelRenderer = new ProtocolByChannelRenderer(mainFrame);
        }
        catch (FailedToAllocateMemoryException e)
        {
            throw new IllegalStateException("No memory for the image viewer", e);
        }
        JToolBar imageTools = new JToolBar();
        // Not floatable, so the toolbar cannot be dragged away from the image it acts on.
        imageTools.setFloatable(false);
        imageTools.add(_button(new ImageSnapshotAction(), "Snapshot", "Take an image with the current filters and exposure"));
        imageTools.add(_button(new ImageAutoContrastAction(m_ProtocolByChannelRenderer), "Auto Contrast",
            "Scale the image's display to its minimum and maximum"));
        imageTools.add(_button(new ImageSaveAsAction(m_ProtocolByChannelRenderer, true), "Save As...", "Save the image as TIFF or JPEG"));
        imageTools.addSeparator();
        // Starts as a single space so the label already takes its height before any snapshot.
        imageTools.add(m_PreviewChannelLabel);
        MultiImageMasterToolBar viewerTools = new MultiImageMasterToolBar(mainFrame, m_ProtocolByChannelRenderer, null, m_ProtocolByChannelRenderer,
            m_ProtocolByChannelRenderer);
        viewerTools.addRefreshRateControl();
        imageTools.add(viewerTools);
        JPanel imageViewer = new JPanel(new BorderLayout());
        imageViewer.add(imageTools, BorderLayout.NORTH);
        imageViewer.add(m_ProtocolByChannelRenderer, BorderLayout.CENTER);
        // the focus finder sits below the image it focuses, shown by the toolbar's Focus Finder
        m_FocusFinderPanel = new FocusFinderPanel(mainFrame, FocusFinderZControl.Orientation.HORIZONTAL);
        // While hidden, the BorderLayout gives the south area no height, so the renderer gets all
        // of it.
        m_FocusFinderPanel.setVisible(false);
        imageViewer.add(m_FocusFinderPanel, BorderLayout.SOUTH);

        // the plate viewer's toolbar needs the whole width, so the image viewer goes below it
        final JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_PlateViewerPanel, imageViewer);
        // A resize weight of 0.4 gives the plate viewer 40 % of any later change in height:
        // growing the split by 100 pixels moves the divider down by 40.
        split.setResizeWeight(PLATE_VIEWER_SHARE);
        // setDividerLocation with a fraction only works once the split has a size, so it is
        // applied on the first resize. The listener then removes itself, which leaves later
        // divider drags alone. A split 1000 pixels high starts with the divider at 400.
        split.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent event)
            {
                split.setDividerLocation(PLATE_VIEWER_SHARE);
                split.removeComponentListener(this);
            }
        });
        add(split, BorderLayout.CENTER);
    }

    /**
     * @return the plate viewer
     */
    public PlateViewerPanel getPlateViewerPanel()
    {
        return m_PlateViewerPanel;
    }

    /**
     * @return the focus finder, hidden until the toolbar's Focus Finder shows it
     */
    public FocusFinderPanel getFocusFinderPanel()
    {
        return m_FocusFinderPanel;
    }

    /**
     * @return the instrument's image viewer
     */
    public ProtocolByChannelRenderer getProtocolByChannelRenderer()
    {
        return m_ProtocolByChannelRenderer;
    }

    /**
     * Shows the channel a snapshot is being taken with: its excitation and emission filters and
     * its exposure. May be called on any thread.
     *
     * @param channel the snapshot's channel
     */
    public void setCurrentPreviewChannel(final ChannelSetupInfo channel)
    {
        m_PreviewChannel = channel;
        // Locale.ROOT fixes the decimal point, so an exposure of 0.25 shows as 0.250 s in any
        // locale; a null channel clears the label to a single space.
        final String text = (channel != null)
            ? String.format(Locale.ROOT, " Preview: %s / %s, %.3f s", channel.getExFilterName(), channel.getEmFilterName(), channel.getExposure_sec())
            : " ";
        // The label is changed only on the event thread: directly when already there, otherwise
        // queued with invokeLater. The field can therefore change before the label does.
        if (SwingUtilities.isEventDispatchThread())
        {
            m_PreviewChannelLabel.setText(text);
        }
        else
        {
            SwingUtilities.invokeLater(() -> m_PreviewChannelLabel.setText(text));
        }
    }

    /**
     * @return the channel of the last snapshot, or null
     */
    public ChannelSetupInfo getCurrentPreviewChannel()
    {
        return m_PreviewChannel;
    }

    /**
     * The text is set after the action is attached, so these labels and tooltips replace the ones
     * the action gives the button.
     */
    private static JButton _button(Action action, String text, String toolTip)
    {
        JButton button = new JButton(action);
        button.setText(text);
        button.setToolTipText(toolTip);
        return button;
    }
}
