/*
 * Sets an image panel's display scaling to automatic contrast. The static exec helpers build an
 * action with no holder and call execute directly, while actionPerformed needs a holder and uses
 * its focused panel. execute takes min, max and gamma from the canvas's custom scaler when one
 * exists, and otherwise uses the file's recorded channel range, always restoring the cursor
 * afterwards.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.ui.imageviewers.IViewerImagePanelProvider;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.framework.util.Cursors;
import com.api.image.FiveDImage;
import com.api.iwl.util.PerfUtil;
import com.api.tools.displayscaling.DisplayScalingModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * <code>ImageAutoContrastAction</code> provides invoked by action systems to set the display
 *      scaling of an image panel to an automatic mode.
 */
public class	ImageAutoContrastAction extends AbstractAction
{
  /** @param viewerPanel perform an auto-contrast for the viewer panel */
	public static void exec( ViewerImagePanel viewerPanel )
	{
    exec( viewerPanel.getDisplayScalingModel() );
	}
	

  /** @param displayScalingModel if not null, perform an auto-contrast for the display scaling model */
	public static void exec( DisplayScalingModel displayScalingModel )
	{
    // A null holder is enough here because execute never reads m_CanvasHolder; only
    // actionPerformed does.
    new ImageAutoContrastAction(null).execute(displayScalingModel);
	}
	

	public	ImageAutoContrastAction(IViewerImagePanelProvider canvasHolder)
	{
		m_CanvasHolder = canvasHolder;
	}
	
	
	public	void		actionPerformed(
										ActionEvent		actionEvent)
	{
		assert	m_CanvasHolder != null;
		execute( m_CanvasHolder.getFocusedImagePanel().getDisplayScalingModel());
	}

	/**
	 * A null model does nothing at all; a model without a 5D image only shows the wait cursor and
	 * then clears it.
	 */
	public void execute(DisplayScalingModel dsm)
	{
		if ( dsm != null )
		{
			EventNotifier.notifyMainFrameRequest(1, Cursors.WAIT_CURSOR, null);
			PerfUtil.PerfMark mark = PerfUtil.getMark(this);

			try {
			 	FiveDImage image = dsm.get5DImage();
				if ( image != null ) {
					int	currentIndex = dsm.getSelectedChannel();
					
					if ( dsm.getImageCanvas().getCustomImageScaler() != null ) {
						dsm.setAutoScaling(true);
						mark.mark("setAutoScaling done");

						// Only the currently selected channel gets new min, max and gamma values;
						// the other channels keep theirs.
						dsm.setDisplayMinMaxGamma(currentIndex,
								dsm.getImageCanvas().getCustomImageScaler().getScalingMin(image, currentIndex),
								dsm.getImageCanvas().getCustomImageScaler().getScalingMax(image, currentIndex),
								dsm.getImageCanvas().getCustomImageScaler().getScalingGamma(image, currentIndex));
						mark.mark("setDisplayMinMaxGamma done");

						// Steps the selection through every channel index from 0 upward, then
						// restores the original index, so the selected channel is unchanged when
						// the method returns.
						for (int i = 0; i < image.getNumChannels(); i++) {
							dsm.setSelectedChannel(i);
						}

						dsm.setSelectedChannel(currentIndex);
						mark.mark("setSelectedChannel done");
					}
					else {
						dsm.setDisplayMinMax(currentIndex, image.getFileChannelMinValue(currentIndex),
								image.getFileChannelMaxValue(currentIndex));
					}

				}
			}
			finally {
				// Runs even if scaling throws, so the cursor is not left in its wait state; in
				// that case the final perf mark below is skipped.
				EventNotifier.notifyMainFrameRequest(1, null, null);
			}

			mark.mark("auto contrast done");
		}
	}
	
	private			IViewerImagePanelProvider		m_CanvasHolder;
	
}
