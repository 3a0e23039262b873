/*
 * Lays out a grid of CompositeViewer cells under a toolbar and keeps exactly one cell in focus.
 * The toolbar, the image actions and getDataReviewModel all work on that cell. Cells are made on
 * demand by number and are never dropped. A smaller grid only hides the extra cells, so their
 * selections survive until the grid grows again. The renderer hears every cell's model, but it
 * refreshes the toolbar only for the focused cell. If a subclass implements DataReviewListener,
 * the renderer also hears global data review requests: sync requests copy an index to the other
 * shown cells, and swap requests exchange the places of two cells.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.events.DataReviewEvent;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.listeners.DataReviewListener;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.applications.boxer.ui.panels.utils.DataReviewTransferHandler;
import com.api.image.exception.FailedToAllocateMemoryException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A grid of image viewers, m_Rows by m_Columns, one of them in focus. Each viewer is a cell
 * (keyed "KEY | 0", "KEY | 1", ...) holding a single-channel viewer image panel and the data
 * review selection it shows; a cell without an image shows the renderer's no-image text. The
 * renderer listens to every cell's selection. Above the grid its toolbar shows the focused cell's
 * place and, for a navigable renderer, lets the user move the focused cell to another well, field,
 * z-section, time point or channel of its stack. A renderer that takes data review requests has
 * its other shown cells follow the sync requests too, and swaps the places of two of its cells
 * when one is dragged onto the other.
 */
@SuppressWarnings("serial")
public abstract class BaseCompositeRenderer extends JPanel
    implements PropertyChangeListener, IBaseCompositeRenderer, IDataReviewRenderer, IMultipleRendererContainer, DataReviewTransferHandler.IKeyProvider
{
    /**
     * A cell's key is this prefix and its number, so cell 5 is "KEY | 5". Drag keys add the
     * renderer's identity in front of this, so they differ from these keys.
     */
    private static final String KEY_PREFIX = "KEY | ";
    /** Cells that always exist, whatever the grid shows. */
    private static final int MIN_CELLS = 4;
    /** Memory a shown viewer may need for its image, copy and pictures. */
    private static final long VIEWER_MEMORY_BYTES = 32L * 1024 * 1024;
    /** Below this much free memory no further image can be shown. */
    private static final long CRITICAL_MEMORY_BYTES = 16L * 1024 * 1024;

    /** Rows of the grid. */
    protected int m_Rows = 1;
    /** Columns of the grid. */
    protected int m_Columns = 1;
    /** The main window the renderer is shown in. */
    protected final BoxerAppWindow m_MainFrame;

    /**
     * Insertion order follows cell numbers because cells are only ever made through _cell. Nothing
     * removes entries, so a hidden cell keeps its model and its loaded images.
     */
    private final Map<String, CompositeViewer> m_Cells = new LinkedHashMap<String, CompositeViewer>();
    /**
     * Holds only the cells that are currently shown, in grid order. getShownViewers reads them
     * back from here.
     */
    private final JPanel m_Grid = new JPanel();
    private final CompositeRendererToolBar m_ToolBar;
    /**
     * Set to cell 0 during construction and never null after that, since every getter dereferences
     * it without a check.
     */
    private CompositeViewer m_FocusedCell;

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
        // The toolbar must exist before any cell gets the focus, because _setFocusedCell refreshes
        // it.
        m_ToolBar = new CompositeRendererToolBar(this, navigable);
        if (showToolbar)
        {
            add(m_ToolBar, BorderLayout.NORTH);
        }
        add(m_Grid, BorderLayout.CENTER);
        // Makes the first MIN_CELLS cells up front, so cell 0 exists for the focus and a 2x2 grid
        // needs no new cells.
        for (int i = 0; i < MIN_CELLS; i++)
        {
            _cell(i);
        }
        // The focus is set before the first layout, so _refreshGrid finds it shown and leaves it
        // alone.
        _setFocusedCell(m_Cells.get(KEY_PREFIX + 0));
        _refreshGrid(m_Rows, m_Columns);
        if (this instanceof DataReviewListener)
        {
            // Only subclasses that implement DataReviewListener get this registration. The method
            // reference sends every request to _followRequest.
            EventNotifier.addPropertyListener(EventNotifier.DATAREVIEW_REQUEST_PROPERTY, (DataReviewListener) this::_followRequest);
        }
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
        // Changes in unfocused cells are ignored because the toolbar only shows the focused cell's
        // place.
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
     * @return a selection that stands for the focused viewer's whichever viewer has the focus, for
     *         controls that are made once and work on the focused viewer
     */
    public IDataReviewViewerModel getFocusedViewerModel()
    {
        // Every call on the proxy looks up getDataReviewModel at that moment. A control built once
        // therefore follows the focus as it moves between cells, with no rewiring.
        return (IDataReviewViewerModel) Proxy.newProxyInstance(IDataReviewViewerModel.class.getClassLoader(),
            new Class<?>[] {IDataReviewViewerModel.class}, new InvocationHandler()
            {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                {
                    try
                    {
                        return method.invoke(getDataReviewModel(), args);
                    }
                    catch (InvocationTargetException e)
                    {
                        // Unwraps the reflective wrapper so callers see the model's own exception
                        // rather than InvocationTargetException.
                        throw e.getCause();
                    }
                }
            });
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
    @Override
    public ISingleRendererContainer getFocusedRenderer()
    {
        return m_FocusedCell;
    }

    /**
     * @return the key of the focused cell, which a drag from the renderer's tool bar carries
     */
    @Override
    public Object getKey()
    {
        return m_FocusedCell.getKey();
    }

    @Override
    public int getCurrentRows()
    {
        return m_Rows;
    }

    @Override
    public int getCurrentCols()
    {
        return m_Columns;
    }

    @Override
    public void setCurrentRows(int rows)
    {
        // Clamps the value to at least 1, so 0 becomes 1. Nothing is laid out again until
        // refreshLayout is called.
        m_Rows = Math.max(1, rows);
    }

    @Override
    public void setCurrentCols(int cols)
    {
        m_Columns = Math.max(1, cols);
    }

    /**
     * Lays the grid out again with the current rows and columns.
     */
    @Override
    public void refreshLayout()
    {
        _refreshGrid(m_Rows, m_Columns);
    }

    /**
     * @return the cells the grid shows, in order
     */
    public List<CompositeViewer> getShownViewers()
    {
        List<CompositeViewer> shown = new ArrayList<CompositeViewer>();
        for (int i = 0; i < m_Grid.getComponentCount(); i++)
        {
            shown.add((CompositeViewer) m_Grid.getComponent(i));
        }
        return shown;
    }

    /**
     * @return the single-channel panels of the cells the grid shows
     */
    @Override
    public List<ViewerImagePanel> asListOfViewerPanels()
    {
        List<ViewerImagePanel> panels = new ArrayList<ViewerImagePanel>();
        for (CompositeViewer viewer : getShownViewers())
        {
            // Index 0 is always the single-channel panel in CompositeViewer.getAllImagePanels, so
            // colour panels are left out of this list.
            panels.add(viewer.getAllImagePanels().get(0));
        }
        return panels;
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
        // For a 2x2 grid the threshold is 4 × 32 MiB = 128 MiB, so 100 MiB available gives true.
        // The product is taken as an int and then widened to long.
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
        // For rows 2 and columns 3 this gives 6, which shows cells KEY | 0 to KEY | 5 and makes
        // cells 4 and 5 on first use.
        int shown = Math.max(1, rows) * Math.max(1, columns);
        m_Grid.removeAll();
        m_Grid.setLayout(new GridLayout(Math.max(1, rows), Math.max(1, columns), 2, 2));
        boolean focusShown = false;
        for (int i = 0; i < shown; i++)
        {
            CompositeViewer cell = _cell(i);
            m_Grid.add(cell);
            // Records whether the focused cell is among the shown ones. If it is not, the focus
            // falls back to cell 0 below.
            focusShown |= (cell == m_FocusedCell);
        }
        if (!focusShown)
        {
            _setFocusedCell(m_Cells.get(KEY_PREFIX + 0));
        }
        // With a single shown cell no orange outline is drawn, because there is nothing to tell
        // apart.
        _showFocus(shown > 1);
        m_Grid.revalidate();
        m_Grid.repaint();
    }

    /**
     * @return the cell of the number, made when it does not exist yet
     */
    private CompositeViewer _cell(int index)
    {
        String key = KEY_PREFIX + index;
        CompositeViewer cell = m_Cells.get(key);
        if (cell == null)
        {
            try
            {
                cell = new CompositeViewer(this, key);
            }
            catch (FailedToAllocateMemoryException e)
            {
                // Turns the checked exception into an unchecked one, so the constructor and
                // _refreshGrid stop there with no image viewer made for that key.
                throw new IllegalStateException("No memory for image viewer " + key, e);
            }
            m_Cells.put(key, cell);
        }
        return cell;
    }

    /**
     * Gives a cell the focus: the toolbar and the image actions work on it.
     */
    void _setFocusedCell(CompositeViewer cell)
    {
        if (cell == m_FocusedCell)
        {
            return;
        }
        CompositeViewer previous = m_FocusedCell;
        m_FocusedCell = cell;
        if (previous != null)
        {
            // The old cell loses its focus flag before the new one gains it, so at most one model
            // is flagged at any time.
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
        for (CompositeViewer cell : m_Cells.values())
        {
            // Walks every known cell, hidden ones too, so a cell shown again later never keeps a
            // stale orange border.
            cell.setBorder(BorderFactory.createLineBorder((several && (cell == m_FocusedCell)) ? Color.orange : Color.darkGray, 2));
        }
    }

    /**
     * Has the shown cells other than the focused one, whose selection the renderer sets itself,
     * follow a sync request; swaps the cells of a swap request.
     */
    private void _followRequest(DataReviewEvent event)
    {
        if (event.getId() == DataReviewEvent.SWAP_RENDERERS)
        {
            // A swap is handled whole and ends here. It never falls through into the per-cell sync
            // loop.
            _swapViewers(event.getValue0(), event.getValue1());
            return;
        }
        for (CompositeViewer viewer : getShownViewers())
        {
            if (viewer == m_FocusedCell)
            {
                continue;
            }
            IDataReviewViewerModel model = viewer.getDataReviewModel();
            if (event.getId() == DataReviewEvent.SYNC_TIME_INDEX_CHANGE)
            {
                // The new index travels in value1. Event ids other than the four sync ones leave
                // the cells unchanged.
                model.setDRTimeIndex((Integer) event.getValue1());
            }
            else if (event.getId() == DataReviewEvent.SYNC_Z_INDEX_CHANGE)
            {
                model.setDRZIndex((Integer) event.getValue1());
            }
            else if (event.getId() == DataReviewEvent.SYNC_FIELD_INDEX_CHANGE)
            {
                model.setDRFieldIndex((Integer) event.getValue1());
            }
            else if (event.getId() == DataReviewEvent.SYNC_WELLID_CHANGE)
            {
                model.setDRWellId((String) event.getValue1());
            }
        }
    }

    /**
     * Swaps the places (stack, well, field, z, time point and channel) of two shown cells, given
     * by their drag keys, and gives the focus to the one dropped onto.
     */
    private void _swapViewers(Object sourceKey, Object targetKey)
    {
        CompositeViewer source = null, target = null;
        for (CompositeViewer viewer : getShownViewers())
        {
            // Each key is compared against every shown cell, and the last match wins. A key from
            // another renderer matches none of them, because drag keys carry the renderer's
            // identity.
            source = viewer.getKey().equals(sourceKey) ? viewer : source;
            target = viewer.getKey().equals(targetKey) ? viewer : target;
        }
        // A missing cell, or a cell dropped onto itself, ends the swap with no change and no focus
        // move.
        if ((source == null) || (target == null) || (source == target))
        {
            return;
        }
        IDataReviewViewerModel a = source.getDataReviewModel(), b = target.getDataReviewModel();
        ImageStack stack = a.getDRImageStack();
        String well = a.getDRWellId(), channelName = a.getDRChannel();
        int field = a.getDRFieldIndex(), z = a.getDRZIndex(), time = a.getDRTimeIndex(), channel = a.getDRChannelIndex();
        // the place first, so the cell's channel chooser lists the stack's channels
        a.setDRIWFZTIndices(b.getDRImageStack(), b.getDRWellId(), b.getDRFieldIndex(), b.getDRZIndex(), b.getDRTimeIndex());
        a.setDRChannelIndex(b.getDRChannelIndex(), b.getDRChannel());
        // The target gets the source's saved place and then its channel, in the same order used
        // for the source.
        b.setDRIWFZTIndices(stack, well, field, z, time);
        b.setDRChannelIndex(channel, channelName);
        // The cell dropped onto takes the focus, so the toolbar shows its new place.
        _setFocusedCell(target);
    }

    private static long _availableMemory()
    {
        Runtime runtime = Runtime.getRuntime();
        // Free space is the heap limit minus what is in use. For example, a limit of 1024 MiB with
        // 512 MiB taken and 100 MiB of it free gives 1024 − 412 = 612 MiB.
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }
}
