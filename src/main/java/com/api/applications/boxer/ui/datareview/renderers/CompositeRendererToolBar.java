/*
 * Sits above a composite renderer and mirrors the focused cell's data review model. The renderer
 * calls refresh whenever the focus moves or the focused model changes. Refresh rebuilds the combo
 * box lists only when the image stack object changes, then selects the model's current values.
 * When the user picks a value, an action listener passes it to _moveFocusedViewer, which writes it
 * into the focused model. That model change comes back through the renderer as another refresh.
 * m_Updating breaks the loop: while refresh sets the boxes, their action events are ignored.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.icsconnector.data.WellInfo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JToolBar;

/**
 * The toolbar of a composite renderer. It shows where the focused viewer is in its image stack
 * (the label named "place") and, for a navigable renderer, lets the user choose the focused
 * viewer's well, field, z-section, time point and channel from those of the stack: the combo
 * boxes named "well", "field", "z", "time" and "channel". Field, z-section and time point are
 * shown from 1; their items are the indexes from 0.
 */
@SuppressWarnings("serial")
public class CompositeRendererToolBar extends JToolBar
{
    private final BaseCompositeRenderer m_Renderer;
    private final JLabel m_PlaceLabel = new JLabel(" ");
    private final JComboBox<String> m_WellBox = new JComboBox<String>();
    private final JComboBox<Integer> m_FieldBox = new JComboBox<Integer>();
    private final JComboBox<Integer> m_ZBox = new JComboBox<Integer>();
    private final JComboBox<Integer> m_TimeBox = new JComboBox<Integer>();
    private final JComboBox<String> m_ChannelBox = new JComboBox<String>();
    /** The stack whose wells, fields, z-sections, time points and channels the boxes hold. */
    private ImageStack m_ImageStack;
    /** True while the boxes are set from the model, so their changes are not sent back. */
    private boolean m_Updating;

    /**
     * @param renderer  the renderer whose focused viewer the toolbar shows and moves
     * @param navigable true to offer the well, field, z, time and channel boxes
     */
    CompositeRendererToolBar(BaseCompositeRenderer renderer, boolean navigable)
    {
        // Used only to reach the focused model at the moment a choice is made, so a choice always
        // acts on whichever cell currently has the focus.
        m_Renderer = renderer;
        setFloatable(false);
        m_PlaceLabel.setName("place");
        // A non-navigable toolbar never adds the boxes or their listener. They still exist, and
        // lockUI and refresh set them unseen.
        if (navigable)
        {
            _addBox("Well:", m_WellBox, "well");
            _addBox("Field:", m_FieldBox, "field");
            _addBox("Z:", m_ZBox, "z");
            _addBox("Time:", m_TimeBox, "time");
            _addBox("Channel:", m_ChannelBox, "channel");
            addSeparator();
            ActionListener choice = new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    // Setting a selection in code fires the same action event as a user pick, so
                    // without this check refresh would write values back into the model.
                    if (!m_Updating)
                    {
                        _moveFocusedViewer(event.getSource());
                    }
                }
            };
            for (JComboBox<?> box : new JComboBox<?>[] {m_WellBox, m_FieldBox, m_ZBox, m_TimeBox, m_ChannelBox})
            {
                box.addActionListener(choice);
            }
        }
        add(m_PlaceLabel);
        // The toolbar starts locked until the first refresh with a stack.
        lockUI();
    }

    /**
     * Disables the choices and clears the place until the focused viewer shows a stack again.
     */
    public void lockUI()
    {
        for (JComboBox<?> box : new JComboBox<?>[] {m_WellBox, m_FieldBox, m_ZBox, m_TimeBox, m_ChannelBox})
        {
            box.setEnabled(false);
        }
        m_PlaceLabel.setText(" ");
    }

    /**
     * Shows the place of a viewer's selection: fills the boxes from its stack when the stack is
     * another one, selects its well, field, z-section, time point and channel, and enables the
     * boxes; a selection without a stack locks them.
     *
     * @param model the focused viewer's selection
     */
    void refresh(IDataReviewViewerModel model)
    {
        ImageStack stack = model.getDRImageStack();
        if (stack == null)
        {
            // Clearing the cached stack makes the next stack refill the boxes, even if it is the
            // same one as before.
            m_ImageStack = null;
            lockUI();
            return;
        }
        m_Updating = true;
        try
        {
            // Compared by identity, so only a different stack object rebuilds the lists. The lists
            // are kept while the well, field, z, time or channel changes.
            if (stack != m_ImageStack)
            {
                _fill(stack);
                m_ImageStack = stack;
            }
            // Box items are well labels, not ids (see _fill), so the id is converted to its label
            // before it is selected.
            String well = WellInfo.wellIdToWellLabel(model.getDRWellId());
            // Negative indexes are clamped to 0 for selection and for the label, so an index of -1
            // is shown as "field 1".
            int field = Math.max(0, model.getDRFieldIndex());
            int z = Math.max(0, model.getDRZIndex());
            int time = Math.max(0, model.getDRTimeIndex());
            int channel = Math.max(0, model.getDRChannelIndex());
            m_WellBox.setSelectedItem(well);
            m_FieldBox.setSelectedItem(field);
            m_ZBox.setSelectedItem(z);
            m_TimeBox.setSelectedItem(time);
            // Out-of-range channels leave the previous selection in place instead of throwing from
            // setSelectedIndex.
            if (channel < m_ChannelBox.getItemCount())
            {
                m_ChannelBox.setSelectedIndex(channel);
            }
            for (JComboBox<?> box : new JComboBox<?>[] {m_WellBox, m_FieldBox, m_ZBox, m_TimeBox, m_ChannelBox})
            {
                // A box with no items stays disabled, for example the channel box when the
                // protocol has no wavelengths.
                box.setEnabled(box.getItemCount() > 0);
            }
            String channelLabel = stack.getProtocol().getChannelLabel(channel);
            // Indexes are shown from 1, so field 0, z 2 and time 0 read "field 1, z 3, time 1".
            // The channel part is left out when the protocol has no label for that channel.
            m_PlaceLabel.setText("  " + stack.getFile().getName() + "  \u2014  " + well + ", field " + (field + 1) + ", z " + (z + 1) + ", time "
                + (time + 1) + ((channelLabel != null) ? ", " + channelLabel : ""));
        }
        finally
        {
            m_Updating = false;
        }
    }

    private void _addBox(String label, JComboBox<?> box, String name)
    {
        box.setName(name);
        add(new JLabel(" " + label + " "));
        add(box);
        // Only the numeric boxes get the from-1 renderer; well labels and channel names are shown
        // as they are.
        if (box != m_WellBox && box != m_ChannelBox)
        {
            box.setRenderer(new FromOneRenderer());
        }
    }

    /**
     * Fills the boxes with the wells, fields, z-sections and time points the stack has images of,
     * in order, and with the protocol's channels.
     */
    private void _fill(ImageStack stack)
    {
        // TreeSet sorts and removes duplicates, so images at field indexes 2, 0, 2 give items 0
        // and 2, shown as "1" and "3".
        TreeSet<String> wells = new TreeSet<String>();
        TreeSet<Integer> fields = new TreeSet<Integer>();
        TreeSet<Integer> zSections = new TreeSet<Integer>();
        TreeSet<Integer> timePoints = new TreeSet<Integer>();
        for (Image image : stack.getImagesElement().getImageSet())
        {
            wells.add(WellInfo.wellIdToWellLabel(image.getWellLabel()));
            fields.add(image.getFieldIndex());
            zSections.add(image.getZIndex());
            timePoints.add(image.getTimeIndex());
        }
        m_WellBox.setModel(new DefaultComboBoxModel<String>(wells.toArray(new String[0])));
        m_FieldBox.setModel(new DefaultComboBoxModel<Integer>(fields.toArray(new Integer[0])));
        m_ZBox.setModel(new DefaultComboBoxModel<Integer>(zSections.toArray(new Integer[0])));
        m_TimeBox.setModel(new DefaultComboBoxModel<Integer>(timePoints.toArray(new Integer[0])));
        AcquisitionProtocol protocol = stack.getProtocol();
        DefaultComboBoxModel<String> channels = new DefaultComboBoxModel<String>();
        // One item per wavelength, in order, so a box index equals a channel index. refresh and
        // _moveFocusedViewer both depend on that.
        for (int c = 0; c < protocol.getWavelengths().size(); c++)
        {
            channels.addElement(protocol.getChannelLabel(c));
        }
        m_ChannelBox.setModel(channels);
        for (JComboBox<?> box : new JComboBox<?>[] {m_WellBox, m_FieldBox, m_ZBox, m_TimeBox, m_ChannelBox})
        {
            // Caps each box at its preferred size so the toolbar's layout does not stretch it
            // across the free width.
            box.setMaximumSize(box.getPreferredSize());
        }
        // The boxes' sizes have just changed, so the toolbar lays itself out again.
        revalidate();
    }

    /**
     * Moves the focused viewer to the place chosen in a box; its viewer then loads that image.
     */
    private void _moveFocusedViewer(Object box)
    {
        IDataReviewViewerModel model = m_Renderer.getDataReviewModel();
        // Choices made while no cell shows a stack are dropped.
        if ((model == null) || (model.getDRImageStack() == null))
        {
            return;
        }
        // Only the box that fired the event is read; the others keep their values in the model.
        if ((box == m_WellBox) && (m_WellBox.getSelectedItem() != null))
        {
            model.setDRWellId((String) m_WellBox.getSelectedItem());
        }
        else if ((box == m_FieldBox) && (m_FieldBox.getSelectedItem() != null))
        {
            model.setDRFieldIndex((Integer) m_FieldBox.getSelectedItem());
        }
        else if ((box == m_ZBox) && (m_ZBox.getSelectedItem() != null))
        {
            model.setDRZIndex((Integer) m_ZBox.getSelectedItem());
        }
        else if ((box == m_TimeBox) && (m_TimeBox.getSelectedItem() != null))
        {
            model.setDRTimeIndex((Integer) m_TimeBox.getSelectedItem());
        }
        else if ((box == m_ChannelBox) && (m_ChannelBox.getSelectedIndex() >= 0))
        {
            // the channel change alone does not reload a viewer; the place change that follows does
            int channel = m_ChannelBox.getSelectedIndex();
            model.setDRChannelIndex(channel, (String) m_ChannelBox.getSelectedItem());
            model.setDRFTCZIndices(model.getDRFieldIndex(), model.getDRTimeIndex(), channel, model.getDRZIndex());
        }
    }

    /**
     * Shows an index from 0 as a number from 1.
     */
    private static class FromOneRenderer extends DefaultListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            // An index of 0 is shown as 1. Non-Integer values, such as a null selection, pass
            // through unchanged.
            Object shown = (value instanceof Integer) ? Integer.valueOf((Integer) value + 1) : value;
            return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
        }
    }
}
