/*
 * Rows are rebuilt from scratch by _build whenever the panel list or the hidden columns change.
 * The colour map boxes and range labels it creates are kept in lists indexed by row, so
 * updateWavelengthFromColorMapChange can reach row idx. A choice in a colour map box flows through
 * the box's listener into _applyColorMap, which sets a cloned, channel-tinted map on that viewer's
 * display scaling model. A change coming from the viewer flows the other way through
 * updateWavelengthFromColorMapChange, which marks the box as updating so its listener does not
 * apply the map back.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.renderers.CompositeViewer;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.tools.color.ColorMapComboBox;
import com.api.tools.color.ColorMapManager;
import com.api.tools.color.ColorMapModel;
import com.api.ui.components.ImageCanvas;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Chooses, for each single-channel viewer, the channel it shows and the colour map it shows it
 * through: one row per viewer with the columns viewer (0), channel (1), colour map (2) and
 * display range (3). A column can be hidden.
 */
@SuppressWarnings("serial")
public class SingleChannelWavelengthColorMapSetupPanel extends JPanel
{
    private static final String[] TITLES = {"Viewer", "Channel", "Color Map", "Display Range"};

    private final JDialog m_Owner;
    /**
     * Columns whose components _add skips; the components are still created and tracked, so row
     * indices stay the same whichever columns are shown.
     */
    private final Set<Integer> m_HiddenColumns = new HashSet<Integer>();
    /**
     * Replaced, never changed in place, so later changes to the caller's list do not change the
     * rows.
     */
    private List<ViewerImagePanel> m_Panels = new ArrayList<ViewerImagePanel>();
    private final List<ColorMapComboBox> m_ColorMapBoxes = new ArrayList<ColorMapComboBox>();
    private final List<JLabel> m_RangeLabels = new ArrayList<JLabel>();

    /**
     * @param owner the pop-up dialog the panel is shown in, packed again when its rows change
     */
    public SingleChannelWavelengthColorMapSetupPanel(JDialog owner)
    {
        super(new GridBagLayout());
        m_Owner = owner;
        _build();
    }

    /**
     * @param column the column not to show
     */
    public void hideColumn(int column)
    {
        m_HiddenColumns.add(column);
        _build();
    }

    /**
     * Makes a row for each of the panels.
     */
    public void setListOfPanels(List<ViewerImagePanel> panels)
    {
        m_Panels = new ArrayList<ViewerImagePanel>(panels);
        _build();
    }

    /**
     * Shows in row idx the channel and colour map of the panel.
     */
    public void updateWavelengthFromColorMapChange(int idx, ViewerImagePanel panel)
    {
        // Indices beyond the rows of the last build are ignored.
        if ((idx < 0) || (idx >= m_ColorMapBoxes.size()))
        {
            return;
        }
        // a channel not shown through a colour map is shown in grey
        ColorMapModel colorMap = panel.getDisplayScalingModel().getColorMapModel();
        boolean palette = panel.getImageCanvas().getPhotometricInterpretation() == ImageCanvas.ImageCanvasPhotometricInterp.PHOTOINTERPRETATION_PALETTE;
        ColorMapComboBox box = m_ColorMapBoxes.get(idx);
        // While this property is set, the box's listener ignores the change, so showing the
        // viewer's map does not apply it back to the viewer.
        box.putClientProperty("updating", Boolean.TRUE);
        box.setSelectedItem((palette && (colorMap != null)) ? ColorMapManager.getSharedInstance().getColorMap(colorMap.getDisplayName())
            : ColorMapManager.getMonochromeColorMap());
        box.putClientProperty("updating", null);
        // A negative selected channel is read as channel 0; the range is rounded, so a display
        // range of 12.6 to 4095.4 reads "13 - 4095".
        int channel = Math.max(0, panel.getDisplayScalingModel().getSelectedChannel());
        m_RangeLabels.get(idx).setText(Math.round(panel.getDisplayScalingModel().getDisplayMin(channel)) + " - "
            + Math.round(panel.getDisplayScalingModel().getDisplayMax(channel)));
    }

    /**
     * Lets go of the viewers' panels.
     */
    public void release()
    {
        // Drops the panels and the shown components; a later _build, from hideColumn, makes only
        // the header row until new panels are set.
        m_Panels = new ArrayList<ViewerImagePanel>();
        removeAll();
    }

    private void _build()
    {
        removeAll();
        // The lists are cleared together with the components so that their positions match the
        // rows built below.
        m_ColorMapBoxes.clear();
        m_RangeLabels.clear();
        for (int column = 0; column < TITLES.length; column++)
        {
            _add(new JLabel(TITLES[column]), 0, column);
        }
        // Each row's box offers only these two maps, and the same Vector is passed to every row's
        // box.
        Vector<ColorMapModel> maps = new Vector<ColorMapModel>();
        for (String name : new String[] {"Monochrome", "Auto Color HDR"})
        {
            maps.add(ColorMapManager.getSharedInstance().getColorMap(name));
        }
        for (int row = 0; row < m_Panels.size(); row++)
        {
            final ViewerImagePanel panel = m_Panels.get(row);
            _add(new JLabel(String.valueOf(row + 1)), row + 1, 0);
            // the viewer's own channel box, which follows its selection
            CompositeViewer viewer = (CompositeViewer) SwingUtilities.getAncestorOfClass(CompositeViewer.class, panel);
            _add((viewer != null) ? viewer.getWavelengthDisplayComboBox() : new JLabel(" "), row + 1, 1);
            final ColorMapComboBox colorMaps = new ColorMapComboBox(maps);
            colorMaps.setName("colormap" + row);
            // Starts with no selection, set before the listener exists, so building the rows
            // applies no map; the box shows a map once updateWavelengthFromColorMapChange runs for
            // its row.
            colorMaps.setSelectedItem(null);
            colorMaps.addActionListener(e ->
            {
                // A null selection, as set when the row is built, is never applied.
                if ((colorMaps.getClientProperty("updating") == null) && (colorMaps.getSelectedItem() != null))
                {
                    _applyColorMap(panel, (ColorMapModel) colorMaps.getSelectedItem());
                }
            });
            m_ColorMapBoxes.add(colorMaps);
            _add(colorMaps, row + 1, 2);
            JLabel range = new JLabel(" ");
            m_RangeLabels.add(range);
            _add(range, row + 1, 3);
        }
        revalidate();
        // Only a visible dialog is packed, resizing it to fit the new rows.
        if (m_Owner != null && m_Owner.isVisible())
        {
            m_Owner.pack();
        }
    }

    /**
     * Shows the panel's channel through the map; "Auto Color HDR" takes the hue of the channel's
     * filters.
     */
    private void _applyColorMap(ViewerImagePanel panel, ColorMapModel map)
    {
        // The label defaults to the image's first channel label and is replaced by the protocol's
        // wavelength pair when the viewer's review model names a channel index inside the
        // protocol's wavelength list.
        String label = (panel.get5DImage() != null) ? panel.get5DImage().getChannelLabel(0) : null;
        IDataReviewViewerModel model = panel.getDataReviewModel();
        if ((model != null) && (model.getDRImageStack() != null) && (model.getDRChannelIndex() >= 0)
            && (model.getDRChannelIndex() < model.getDRImageStack().getProtocol().getWavelengths().size()))
        {
            label = model.getDRImageStack().getProtocol().getWavelengths().get(model.getDRChannelIndex()).wavelengthPairAsStrings1();
        }
        ColorMapModel channelMap = ColorMapManager.getSharedInstance().getColorMap(map.getDisplayName(), label);
        // The viewer is given a clone rather than the map the manager returned, and is then
        // refreshed to draw with it.
        panel.getDisplayScalingModel().setColorMapModel(channelMap.clone());
        panel.refresh(true);
    }

    private void _add(Component component, int row, int column)
    {
        if (!m_HiddenColumns.contains(column))
        {
            // Every cell is anchored west and stretched horizontally, with insets of 2 pixels
            // above and below and 4 at the sides; weights of 0 keep the grid at its preferred
            // size.
            add(component, new GridBagConstraints(column, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(2, 4, 2, 4), 0, 0));
        }
    }
}
