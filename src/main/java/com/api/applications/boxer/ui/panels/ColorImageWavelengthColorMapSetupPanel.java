/*
 * Edits which channels of a colour image are blended, and in what colours. The JTable shows the
 * BlendedColorTableModel of the ColorDisplayScalingModel given to setModel. Check-box edits reach
 * setChannel through the table listener, and swatch clicks reach it through a colour chooser.
 * setChannel writes the channel's cached state, puts the model in blended mode and refreshes the
 * table from the image canvas. setModel and setImageCanvas may be called in either order, since
 * the table is refreshed only once both are present.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.ui.datareview.models.BlendedColorTableModel;
import com.api.applications.boxer.ui.datareview.models.ColorImageWavelengthColorMapSetupCachedState;
import com.api.applications.boxer.ui.datareview.renderers.CompositeViewer;
import com.api.tools.displayscaling.ColorDisplayScalingModel;
import com.api.ui.components.ImageCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Chooses the channels of a colour image and the colours they are blended in: the blended colour
 * table of the image's colour display model, one row per channel, with the channel's check box
 * and its colour (a click on the swatch chooses another). A change is applied to the image at
 * once, and the viewer then shows its colour image. At most five channels may be blended; the
 * model says so when a sixth is checked.
 */
@SuppressWarnings("serial")
public class ColorImageWavelengthColorMapSetupPanel extends JPanel
{
    private final JDialog m_Owner;
    private final JTable m_Table = new JTable();
    private ColorDisplayScalingModel m_Model;
    private ImageCanvas m_ImageCanvas;
    /**
     * This flag is true while the table model is being refreshed from the canvas. It makes the
     * listener ignore the change events that the refresh fires, instead of calling setChannel
     * again and looping.
     */
    private boolean m_Updating;
    private final TableModelListener m_TableListener = new TableModelListener()
    {
        @Override
        public void tableChanged(TableModelEvent e)
        {
            int row = e.getFirstRow();
            // Only a single-row edit of the check-box column acts. Header events, whose row is -1,
            // and events that span several rows are skipped.
            if (!m_Updating && (e.getColumn() == BlendedColorTableModel.CHANNEL_ENABLED_COLUMN_INDEX) && (row == e.getLastRow()) && (row >= 0))
            {
                BlendedColorTableModel table = m_Model.getBlendedColorTableModel();
                // The new check state is paired with the row's current colour, so ticking or
                // unticking a channel keeps its colour.
                setChannel(row, (Boolean) table.getValueAt(row, e.getColumn()), (Color) table.getValueAt(row, BlendedColorTableModel.COLOR_SWATCH_COLUMN_INDEX));
            }
        }
    };

    /**
     * @param owner the pop-up dialog the panel is shown in
     */
    public ColorImageWavelengthColorMapSetupPanel(JDialog owner)
    {
        super(new BorderLayout());
        m_Owner = owner;
        m_Table.setName("blended");
        m_Table.setRowHeight(20);
        m_Table.setDefaultRenderer(Color.class, new DefaultTableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column)
            {
                // The text is empty, so the cell shows only its background: the channel's colour,
                // or white when the value is not a Color.
                super.getTableCellRendererComponent(table, "", selected, focus, row, column);
                setBackground((value instanceof Color) ? (Color) value : Color.white);
                return this;
            }
        });
        m_Table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent event)
            {
                int row = m_Table.rowAtPoint(event.getPoint());
                if ((row >= 0) && (m_Table.columnAtPoint(event.getPoint()) == BlendedColorTableModel.COLOR_SWATCH_COLUMN_INDEX))
                {
                    Color color = JColorChooser.showDialog(m_Owner, "Channel Color", (Color) m_Table.getValueAt(row, BlendedColorTableModel.COLOR_SWATCH_COLUMN_INDEX));
                    // A null colour means the chooser was cancelled, and the channel stays as it
                    // was.
                    if (color != null)
                    {
                        setChannel(row, (Boolean) m_Table.getValueAt(row, BlendedColorTableModel.CHANNEL_ENABLED_COLUMN_INDEX), color);
                    }
                }
            }
        });
        JScrollPane scroll = new JScrollPane(m_Table);
        scroll.setPreferredSize(new Dimension(320, 130));
        add(scroll, BorderLayout.CENTER);
    }

    /**
     * @param model the colour display model of the colour image
     */
    public void setModel(ColorDisplayScalingModel model)
    {
        if (m_Model != null)
        {
            // The listener is first taken off the previous model, so events from that model no
            // longer reach this panel.
            m_Model.getBlendedColorTableModel().removeTableModelListener(m_TableListener);
        }
        m_Model = model;
        m_Table.setModel(model.getBlendedColorTableModel());
        // The check-box column is kept narrow. This is set after every setModel, because JTable
        // rebuilds its columns from a new model by default.
        m_Table.getColumnModel().getColumn(BlendedColorTableModel.CHANNEL_ENABLED_COLUMN_INDEX).setMaxWidth(30);
        model.getBlendedColorTableModel().addTableModelListener(m_TableListener);
        _refreshTable();
    }

    /**
     * @param canvas the canvas the colour image is drawn on
     */
    public void setImageCanvas(ImageCanvas canvas)
    {
        m_ImageCanvas = canvas;
        CompositeViewer viewer = _viewer();
        // Nothing is loaded when the canvas is null, already holds an image, or sits inside no
        // CompositeViewer.
        if ((canvas != null) && (canvas.get5DImage() == null) && (viewer != null))
        {
            // the table lists the channels of the colour image, so it is read before it is shown
            viewer.loadColorImage();
        }
        _refreshTable();
    }

    /**
     * Blends a channel in or out, in the given colour, and shows the viewer's colour image.
     */
    public void setChannel(int channel, boolean enabled, Color color)
    {
        // Nothing happens without a model or cached state, or for a channel past the end of the
        // state array; with 4 cached states, for example, channel 4 is ignored.
        if ((m_Model == null) || (m_Model.getBlendedCachedState() == null) || (channel >= m_Model.getBlendedCachedState().length))
        {
            return;
        }
        CompositeViewer viewer = _viewer();
        if (viewer != null)
        {
            // The viewer is switched to its colour image before the state changes, so the blend
            // being edited is the one on screen.
            viewer.showColorImage(true);
        }
        // A new state object replaces the channel's entry in the model's array; the old object is
        // not modified.
        m_Model.getBlendedCachedState()[channel] = new ColorImageWavelengthColorMapSetupCachedState(enabled, color);
        m_Model.setMode(ColorDisplayScalingModel.MODE.BLENDED_MODE);
        m_Model.updateBlendedFromImageCanvas(false);
        _refreshTable();
    }

    private CompositeViewer _viewer()
    {
        // This returns null when the canvas is null or has no CompositeViewer among its ancestors,
        // and both callers check for that.
        return (CompositeViewer) SwingUtilities.getAncestorOfClass(CompositeViewer.class, m_ImageCanvas);
    }

    private void _refreshTable()
    {
        if ((m_Model != null) && (m_ImageCanvas != null))
        {
            m_Updating = true;
            // The finally block resets the flag even when the update throws, so later check-box
            // edits are not ignored for good.
            try
            {
                m_Model.getBlendedColorTableModel().updateFromImageCanvas(m_ImageCanvas);
            }
            finally
            {
                m_Updating = false;
            }
        }
    }
}
