/*
 * Keeps a data review viewer's time, z, field and well selection in step with the other viewers
 * through the shared event notifier. propertyChange reads this renderer's own model after base
 * handling and rebroadcasts it as sync requests while DataReviewSyncModel reports syncing.
 * dataReviewRequest applies those sync requests to this renderer's model. An image stack config
 * event with stack key 2 resets the model and locks the toolbar.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.events.DataReviewEvent;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImageStackConfigEvent;
import com.api.applications.boxer.listeners.DataReviewListener;
import com.api.applications.boxer.listeners.ImageStackConfigListener;
import com.api.applications.boxer.ui.datareview.models.DataReviewSyncModel;
import com.api.applications.boxer.ui.datareview.models.IDataReviewOverviewModel;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.beans.PropertyChangeEvent;

/**
 * DataReviewCompositeRenderer - composite renderer for data review images. It keeps synced viewers in step by
 * forwarding time, z, field and well changes as data review requests.
 */
public class DataReviewCompositeRenderer extends BaseCompositeRenderer implements DataReviewListener,
		ImageStackConfigListener
{

	/***************************************************************************************************************************************************************************************************************************
	 * CONSTRUCTOR
	 * 
	 * @param _MainFrame
	 */
	protected DataReviewCompositeRenderer(BoxerAppWindow _MainFrame)
	{
		super(_MainFrame, true, true);
		// Listen for data review requests and image stack configuration changes
		EventNotifier.addPropertyListener("data_review.request", this);
		EventNotifier.addPropertyListener("imagestack.config", this);
	}

	/**
	 * Handle any messages received via the Property Change Listener interface. When the viewers are synced, index and
	 * well changes are broadcast as sync requests; an image changed request is always sent afterwards.
	 * 
	 * @param _Event PropertyChangeEvent to handle
	 */
	@Override
	public void propertyChange(PropertyChangeEvent _Event)
	{
		// Base handling runs first, so the indices read from the model below are the values it
		// leaves behind.
		super.propertyChange(_Event);
		// The check uses one shared singleton, so turning syncing off stops every renderer's
		// rebroadcast at once. Non-matching property names fall through to the image changed
		// notice.
		if (DataReviewSyncModel.getInstance().isSynced())
		{
			if (_Event.getPropertyName().equals("DataReview.t_change"))
			{
				// Sends the model's current index rather than a value from the event. Every
				// receiver, including this one, sets its model to the same number.
				EventNotifier.notifyDataReviewRequest(DataReviewEvent.SYNC_TIME_INDEX_CHANGE, -1, this.getDataReviewModel()
						.getDRTimeIndex());
			}
			else if (_Event.getPropertyName().equals("DataReview.z_change"))
			{
				EventNotifier.notifyDataReviewRequest(DataReviewEvent.SYNC_Z_INDEX_CHANGE, -1, this.getDataReviewModel()
						.getDRZIndex());
			}
			else if (_Event.getPropertyName().equals("DataReview.f_change"))
			{
				EventNotifier.notifyDataReviewRequest(DataReviewEvent.SYNC_FIELD_INDEX_CHANGE, -1, this.getDataReviewModel()
						.getDRFieldIndex());
			}
			else if (_Event.getPropertyName().equals("DataReview.wellid_change"))
			{
				// The well id is sent as a String. dataReviewRequest casts it back to String,
				// while the three index cases are cast to Integer.
				EventNotifier.notifyDataReviewRequest(DataReviewEvent.SYNC_WELLID_CHANGE, -1, this.getDataReviewModel()
						.getDRWellId());
			}
		}
		// Sent for every property change, including names with no sync handling, and whether or
		// not syncing is on.
		EventNotifier.notifyDataReviewRequest(DataReviewEvent.DATA_REVIEW_IMAGE_CHANGED, null, this.getDataReviewModel());
	}

	@Override
	public String getNoImageText()
	{
		// The embedded newlines break the placeholder into three lines.
		return "No Image.\nDouble click or drag-n-drop a field from the\nPlate Overview to display an image.";
	}

	/**********************************************************************************************************************************************************************************************************************************
	 * DataReviewListener methods
	 *********************************************************************************************************************************************************************************************************************************/
	@Override
	public void dataReviewRequest(DataReviewEvent _Event)
	{
		// Each sync id updates one value on this renderer's model. The payload must have the type
		// the matching branch casts to, or a ClassCastException is thrown. Ids not listed here are
		// ignored.
		if (_Event.getId() == DataReviewEvent.SYNC_TIME_INDEX_CHANGE)
		{
			this.getDataReviewModel().setDRTimeIndex((Integer) _Event.getValue1());
		}
		else if (_Event.getId() == DataReviewEvent.SYNC_Z_INDEX_CHANGE)
		{
			this.getDataReviewModel().setDRZIndex((Integer) _Event.getValue1());
		}
		else if (_Event.getId() == DataReviewEvent.SYNC_FIELD_INDEX_CHANGE)
		{
			this.getDataReviewModel().setDRFieldIndex((Integer) _Event.getValue1());
		}
		else if (_Event.getId() == DataReviewEvent.SYNC_WELLID_CHANGE)
		{
			this.getDataReviewModel().setDRWellId((String) _Event.getValue1());
		}
		else if (_Event.getId() == DataReviewEvent.SYNC_INIT)
		{
			IDataReviewOverviewModel _model = (IDataReviewOverviewModel) _Event.getValue1();
			// Copies field, time, channel and z from the sender's model in one call. The well id
			// and image stack are left as they are.
			this.getDataReviewModel().setDRFTCZIndices(_model.getDRFieldIndex(), _model.getDRTimeIndex(), _model.getDRChannelIndex(), _model.getDRZIndex());
		}
	}

	@Override
	public void imageStackConfigChanged(ImageStackConfigEvent _Event)
	{
		// Stack keys other than 2 leave the renderer unchanged.
		if (_Event.getStackKey() == 2)
		{
			// Clears the image stack, selects well "A01" and sets field, z and time to -1,
			// following the stack, well, field, z, time order that RebuildImageExplorer also uses.
			this.getDataReviewModel().setDRIWFZTIndices(null, "A01", -1, -1, -1);
			this.getToolbar().lockUI();
		}
	}

}
