package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.beans.PropertyChangeEvent;

import javax.swing.JOptionPane;

/**
 * MiniScanCompositeRenderer - responsible for the mini scan grid and specifics of how it should dynamically reposition rows and
 * columns, limiting the grid when system memory is low.
 */
public class MiniScanCompositeRenderer extends BaseCompositeRenderer
{

	/*************************************************************************************************************************
	 * CONSTRUCTOR
	 * 
	 * @param _MainFrame
	 */
	protected MiniScanCompositeRenderer(BoxerAppWindow _MainFrame)
	{
		super(_MainFrame, false, true);
	}

	/**
	 * Handle any messages received via the Property Change Listener interface.
	 * 
	 * @param _Event PropertyChangeEvent to handle
	 */
	@Override
	public void propertyChange(PropertyChangeEvent _Event)
	{
		super.propertyChange(_Event);
	}

	/**
	 * Refresh the grid using the specified number of rows and columns
	 * 
	 * @param _Rows int for the number of rows in the grid
	 * @param _Columns int for the number of columns in the grid
	 */
	@Override
	protected void _refreshGrid(int _Rows, int _Columns)
	{
		// Set the rows and columns attributes
		m_Rows = _Rows;
		m_Columns = _Columns;
		// If the grid stated by the method parameters was too large for the memory allocated to the application
		if (((_Rows > 1) || (_Columns > 1)) && isMemoryLimited(true))
		{
			// reduce two rows to one
			if (_Rows == 2)
			{
				m_Rows = _Rows;
				m_Columns = _Columns;
				_Rows = 1;
			}
			// Memory is checked again; if still limited each row keeps one column. The warning is
			// sent whenever the first check failed, even if nothing was reduced.
			if (isMemoryLimited(true))
			{
				_Columns = 1;
			}
			// Notify a warning message about low system memory
			EventNotifier.notifyMainFrameRequest(3, "Low Memory", "The number of image viewers has been limited due to low system memory.");
		}
		// Pass through to the super method and build the grid with an adjusted number of rows or columns
		super._refreshGrid(_Rows, _Columns);
	}

	/**
	 * Configure the focused image explorer cell with the specified image stack
	 * 
	 * @param _ImageStack ImageStack object to use in the image explorer cell
	 * @param _Well String for the well label to use in the image explorer cell
	 * @param field int for the field index
	 * @param zPos int for the z position
	 * @param timePos int for the time position
	 */
	public void configure(ImageStack _ImageStack, String _Well, int field, int zPos, int timePos)
	{
		// The stack is stored before the memory check, so under critical memory it is kept but no
		// cell is configured.
		this.getDataReviewModel().setDRImageStack(_ImageStack);
		// If we have little or no system memory available
		if (BaseCompositeRenderer.isMemoryCritical())
		{
			// Notify a warning message about low system memory
			JOptionPane.showMessageDialog(m_MainFrame, "<HTML>The color image cannot be displayed due to insufficient memory.<BR>Reduce the number of viewers or the number of channels.", "Insufficient Memory",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Viewers KEY | 1 to KEY | 3 are unslaved while KEY | 0 keeps its setting; each holder
		// must exist.
		for (int i = 1; i < 4; i++)
		{
			ISingleRendererContainer _ExplorerHolder = this.getImageExplorerPanelHolder("KEY | " + i);
			_ExplorerHolder.getDataReviewModel().setSlaved(false);
		}
		ISingleRendererContainer focused = getFocusedRenderer();
		if (focused == null)
		{
			// Without a focused renderer the KEY | 0 viewer is used.
			focused = this.getImageExplorerPanelHolder("KEY | 0");
		}
		focused.getDataReviewModel().setDRIWFZTIndices(_ImageStack, _Well, field, zPos, timePos);
		// simulate swapping
		focused.getDataReviewModel().setFocusWindow(false);
		focused.getDataReviewModel().setFocusWindow(true);
	}

	@Override
	public String getNoImageText()
	{
		return "No Image.\nClick in this window and acquire a color image to load.";
	}
}
