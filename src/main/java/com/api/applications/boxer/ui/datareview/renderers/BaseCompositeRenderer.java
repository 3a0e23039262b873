package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.ui.datareview.models.DataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.imageviewers.SingleChannelViewerImagePanel;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.image.exception.FailedToAllocateMemoryException;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A grid of image viewers, m_Rows by m_Columns, one of them in focus. Each viewer is a cell
 * (keyed "KEY | 0", "KEY | 1", ...) holding a single-channel viewer image panel and the data
 * review selection it shows; a cell without an image shows the renderer's no-image text. The
 * renderer listens to every cell's selection. Above the grid its toolbar shows the focused cell's
 * place and, for a navigable renderer, lets the user move the focused cell to another well, field,
 * z-section, time point or channel of its stack.
 */
@SuppressWarnings("serial")
public abstract class BaseCompositeRenderer extends JPanel
    implements PropertyChangeListener, IBaseCompositeRenderer, IDataReviewRenderer, IMultipleRendererContainer
{
    private static final String KEY_PREFIX = "KEY | ";
    /** Cells that always exist, whatever the grid shows. */
    private static final int MIN_CELLS = 4;
    /** Memory a shown viewer may need for its image, copy and pictures. */
    private static final long VIEWER_MEMORY_BYTES = 32L * 1024 * 1024;
    /** Below this much free memory no further image can be shown. */
    private static final long CRITICAL_MEMORY_BYTES = 16L * 1024 * 1024;
    private static final String IMAGE_CARD = "image";
    private static final String TEXT_CARD = "text";

    /** Rows of the grid. */
    protected int m_Rows = 1;
    /** Columns of the grid. */
    protected int m_Columns = 1;
    /** The main window the renderer is shown in. */
    protected final BoxerAppWindow m_MainFrame;

    private final Map<String, ViewerCell> m_Cells = new LinkedHashMap<String, ViewerCell>();
    private final JPanel m_Grid = new JPanel();
    private final CompositeRendererToolBar m_ToolBar;
    private ViewerCell m_FocusedCell;

    /**
     * Creates the renderer with a grid of one viewer, which has the focus.
     *
     * @param mainFrame   the main window the renderer is shown in
     * @param navigable   true to let the user choose well, field, z-section, time point and
     *                    channel of the focused viewer in the toolbar
     * @param showToolbar true to show the toolbar above the grid
     */
    protected BaseCompositeRenderer(BoxerAppWindow mainFrame, boolean navigable, boolean showToolbar)
    {
        super(new BorderLayout());
        m_MainFrame = mainFrame;
        m_ToolBar = new CompositeRendererToolBar(this, navigable);
        if (showToolbar)
        {
            add(m_ToolBar, BorderLayout.NORTH);
        }
        add(m_Grid, BorderLayout.CENTER);
        for (int i = 0; i < MIN_CELLS; i++)
        {
            _cell(i);
        }
        _setFocusedCell(m_Cells.get(KEY_PREFIX + 0));
        _refreshGrid(m_Rows, m_Columns);
    }

    /**
     * @return the text a viewer without an image shows
     */
    public abstract String getNoImageText();

    /**
     * Shows the toolbar's place when the focused cell's selection changes.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        if ((m_FocusedCell != null) && (event.getSource() == m_FocusedCell.getDataReviewModel()))
        {
            m_ToolBar.refresh(m_FocusedCell.getDataReviewModel());
        }
    }

    /**
     * @return the selection of the focused viewer
     */
    @Override
    public IDataReviewViewerModel getDataReviewModel()
    {
        return m_FocusedCell.getDataReviewModel();
    }

    /**
     * @return the image panel of the focused viewer
     */
    @Override
    public ViewerImagePanel getFocusedImagePanel()
    {
        return m_FocusedCell.getFocusedImagePanel();
    }

    /**
     * @return the focused cell
     */
    public ISingleRendererContainer getFocusedRenderer()
    {
        return m_FocusedCell;
    }

    /**
     * @param key "KEY | " and the cell's number from 0
     * @return the cell, or null when there is none of that key
     */
    public ISingleRendererContainer getImageExplorerPanelHolder(String key)
    {
        return m_Cells.get(key);
    }

    /**
     * @return the renderer's toolbar
     */
    public CompositeRendererToolBar getToolbar()
    {
        return m_ToolBar;
    }

    /**
     * @param collectGarbage true to free unused memory first, for a fair reading
     * @return true when the memory left is less than the viewers of the grid (m_Rows by
     *         m_Columns) may need
     */
    public boolean isMemoryLimited(boolean collectGarbage)
    {
        if (collectGarbage)
        {
            System.gc();
        }
        return _availableMemory() < Math.max(1, m_Rows * m_Columns) * VIEWER_MEMORY_BYTES;
    }

    /**
     * @return true when so little memory is left that no further image can be shown
     */
    public static boolean isMemoryCritical()
    {
        return _availableMemory() < CRITICAL_MEMORY_BYTES;
    }

    /**
     * Lays the grid out with the given rows and columns of cells, making cells that do not exist
     * yet. The focus moves to the first cell when the focused one is no longer shown.
     */
    protected void _refreshGrid(int rows, int columns)
    {
        int shown = Math.max(1, rows) * Math.max(1, columns);
        m_Grid.removeAll();
        m_Grid.setLayout(new GridLayout(Math.max(1, rows), Math.max(1, columns), 2, 2));
        boolean focusShown = false;
        for (int i = 0; i < shown; i++)
        {
            ViewerCell cell = _cell(i);
            m_Grid.add(cell);
            focusShown |= (cell == m_FocusedCell);
        }
        if (!focusShown)
        {
            _setFocusedCell(m_Cells.get(KEY_PREFIX + 0));
        }
        _showFocus(shown > 1);
        m_Grid.revalidate();
        m_Grid.repaint();
    }

    /**
     * @return the cell of the number, made when it does not exist yet
     */
    private ViewerCell _cell(int index)
    {
        String key = KEY_PREFIX + index;
        ViewerCell cell = m_Cells.get(key);
        if (cell == null)
        {
            try
            {
                cell = new ViewerCell();
            }
            catch (FailedToAllocateMemoryException e)
            {
                throw new IllegalStateException("No memory for image viewer " + key, e);
            }
            m_Cells.put(key, cell);
        }
        return cell;
    }

    private void _setFocusedCell(ViewerCell cell)
    {
        if (cell == m_FocusedCell)
        {
            return;
        }
        ViewerCell previous = m_FocusedCell;
        m_FocusedCell = cell;
        if (previous != null)
        {
            previous.getDataReviewModel().setFocusWindow(false);
        }
        cell.getDataReviewModel().setFocusWindow(true);
        _showFocus(m_Grid.getComponentCount() > 1);
        m_ToolBar.refresh(cell.getDataReviewModel());
    }

    /**
     * Outlines the focused cell when several are shown.
     */
    private void _showFocus(boolean several)
    {
        for (ViewerCell cell : m_Cells.values())
        {
            cell.setBorder(BorderFactory.createLineBorder((several && (cell == m_FocusedCell)) ? Color.orange : Color.darkGray, 2));
        }
    }

    private static long _availableMemory()
    {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    /**
     * A cell of the grid: a single-channel viewer with its own selection, showing the no-image
     * text instead while it has no image to show. A click in it gives it the focus.
     */
    private class ViewerCell extends JPanel implements ISingleRendererContainer, PropertyChangeListener
    {
        private final CardLayout m_Cards = new CardLayout();
        private final IDataReviewViewerModel m_Model = new DataReviewViewerModel();
        private final SingleChannelViewerImagePanel m_ViewerPanel;

        ViewerCell() throws FailedToAllocateMemoryException
        {
            setLayout(m_Cards);
            // the panel registers with the model first, so it has loaded when this cell and the
            // renderer hear a change
            m_ViewerPanel = new SingleChannelViewerImagePanel(m_MainFrame, m_Model);
            JTextArea noImage = new JTextArea(getNoImageText());
            noImage.setEditable(false);
            noImage.setFocusable(false);
            noImage.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            add(m_ViewerPanel, IMAGE_CARD);
            add(noImage, TEXT_CARD);
            m_Cards.show(this, TEXT_CARD);
            m_Model.addPropertyChangeListener(this);
            m_Model.addPropertyChangeListener(BaseCompositeRenderer.this);
            MouseAdapter focus = new MouseAdapter()
            {
                @Override
                public void mousePressed(MouseEvent event)
                {
                    _setFocusedCell(ViewerCell.this);
                }
            };
            noImage.addMouseListener(focus);
            m_ViewerPanel.getImageCanvas().addMouseListener(focus);
        }

        @Override
        public IDataReviewViewerModel getDataReviewModel()
        {
            return m_Model;
        }

        @Override
        public ViewerImagePanel getFocusedImagePanel()
        {
            return m_ViewerPanel;
        }

        /**
         * Shows the image once the viewer has loaded one for a stack, the text otherwise.
         */
        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            boolean hasImage = (m_Model.getDRImageStack() != null) && (m_ViewerPanel.get5DImage() != null)
                && m_ViewerPanel.getImageCanvas().isDrawingImage();
            m_Cards.show(this, hasImage ? IMAGE_CARD : TEXT_CARD);
        }
    }
}
