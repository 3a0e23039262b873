/*
 * Loads an image stack file on a SwingWorker background thread, validates it, wraps it for the
 * model and sets the model's display indices to the first image found, on channel 0. Any
 * validation warning, a missing image or an exception sets m_Error. done then runs on the event
 * dispatch thread. It posts a failed or finished state and status, then either returns the model
 * to IDLE or, when data loading was requested and nothing failed, starts a
 * _VolumeViewerThread_DataLoader and passes on the create-frames flag.
 */
package com.api.applications.boxer.data.volumeviewer;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.framework.util.Debug;
import com.api.scripting.impl_p.JyImageStack;

import java.io.File;
import java.util.List;

import javax.swing.SwingWorker;

/*  Composition of initial load operation */
class _VolumeViewerThread_ImageStackReader extends SwingWorker<Void, Void> {

	private final VolumeViewerDataModel m_Model;
	protected     File                  m_File;
	private       boolean               m_LoadData;
	private       boolean               m_CreateFrames;
	/**
	 * Written on the worker thread and read in done, which SwingWorker runs on the event dispatch
	 * thread only after doInBackground has returned.
	 */
	private       boolean               m_Error;

	// CTOR
	//
	public _VolumeViewerThread_ImageStackReader(final VolumeViewerDataModel model, final File imageStackFile,
		final boolean loadData, final boolean createframes)
	{   m_Model             = model;
	    m_File              = imageStackFile;
		m_LoadData          = loadData;
		m_CreateFrames      = createframes;
		m_Error             = false; }

	@Override protected Void doInBackground() throws Exception {

		try {
			m_Model.setState(VolumeViewerResources.State.LOADING_IMAGE_STACK_START);
			m_Model.notifyPropertyChange("VV.status", "Reading image stack " + m_File.getName(), null);

			//	Load Image Stack				//
			ImageStackConfig.loadFile(m_File);
			final ImageStack imageStack = ImageStackConfig.getOpenedImageStack();

			// Check for match to parameters we support for now		//
			List<String> warnings = VolumeViewerUtils.validateImageStack(imageStack);
			m_Model.setWarnings(warnings);
			// Any warning at all aborts the load; the warnings stay on the model for display.
			if (warnings.size() > 0)
			{
				m_Error = true;
				return null;
			}

			m_Model.setJyImageStack(new JyImageStack(imageStack));       // ENSURE THIS IS FREED IF OTHERWISE EXIT EARLY

			imageStack.refreshMap();
			ImageStack.WFTZCKey key = imageStack.findFirstImage();
			// The first image key is usable only with a non-empty well id and non-negative field
			// and time indices.
			if ((key.wellId == null) || (key.wellId.isEmpty()) || (key.fieldIndex < 0) || (key.timeIndex < 0))
			{
				Debug.warn("No images found");
				m_Error = true;
				return null;
			}

			// The fourth index, fixed at 0, is the Z position.
			m_Model.getDRModel().setDRIWFZTIndices(imageStack, key.wellId, key.fieldIndex, 0, key.timeIndex);  // Z

			// use the first channel
			//
			int     ch    = 0;
			// Uses the protocol's first wavelength; a list with no wavelengths throws, which the
			// catch below reports as a failed read.
			String channelName = imageStack.getProtocol().getWavelengths()
				.get(ch).wavelengthPairAsStrings();

			m_Model.getDRModel().setDRChannelIndex(ch, channelName);

		} catch (Exception e) {
			m_Error     = true;
			Debug.warn("Image stack read failed", e);
		}

		return null;
	}

	/* invoked with data from worker thread in EDT */
	@Override public void done() {

		if (m_Error) {
			m_Model.    setState(VolumeViewerResources.State.LOADING_IMAGE_STACK_FAILED);
			m_Model.notifyPropertyChange("VV.status", "Image stack read failed: " + m_File.getName(), null);
		} else {
			m_Model.    setState(VolumeViewerResources.State.LOADING_IMAGE_STACK_END);
			m_Model.notifyPropertyChange("VV.status", "Done reading image stack " + m_File.getName(), null);
		}

		// After an error, IDLE follows the FAILED state just set, so listeners see both states in
		// turn.
		if (m_Error || ! m_LoadData) {
			m_Model.setState(VolumeViewerResources.State.IDLE);
		} else {
			// Load the data frames
			//
			_VolumeViewerThread_DataLoader controller = new _VolumeViewerThread_DataLoader(m_Model, m_CreateFrames);
			controller .execute();
		}
	}

} // _VolumeViewerThread_ImageStackReader
