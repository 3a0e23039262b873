/*
 * Takes a single camera snapshot with the scanner's current excitation and emission filters.
 * Callers pass exposure, ROI, binning and optional stage and plate positions to execute, which
 * stores them in fields and then runs doWork on a SwingWorker thread or on the calling thread.
 * doWork builds a ChannelSetupInfo, adjusts it when the focus finder lock is held or an open
 * aperture is forced, and asks ScanManager for a plain or a retake snapshot. Nothing runs while a
 * scan is in process or robotics is active.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.exception.CameraOutsideScanableAreaException;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.framework.util.Cursors;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingWorker;

/**
 * <code>ImageSnapshotAction</code>
 * Takes a snapshot image with the current filters and the given exposure, ROI and binning.
 */
public class	ImageSnapshotAction extends AbstractAction
{
	/**
	 * Each static helper uses a fresh instance, so separate calls never share the stored fields.
	 */
	public static void exec() {
		new ImageSnapshotAction().	execute( );
	}

	public static void exec(double exposure, CameraRoiSettings roiValue, int binning, boolean forceOpenAperture, boolean async) {
		new ImageSnapshotAction( ).execute(exposure, roiValue, binning, forceOpenAperture, async, null, null, null, null, null, null, false);	
	}

	public static void exec(double exposure, CameraRoiSettings roiValue, int binning, boolean forceOpenAperture, boolean async, Double newX_cc, Double newY_cc, 
			Double newZ_plate, Double newLatchZ_plate, Double newRoughZ_plate, Double newFineZ_plate) {
		// Only this overload passes true for recomputeZ_cc, which sends doWork down the retake
		// path with the given positions.
		new ImageSnapshotAction( ).execute(exposure, roiValue, binning, forceOpenAperture, async, newX_cc, newY_cc, newZ_plate, newLatchZ_plate, newRoughZ_plate, newFineZ_plate, true);	
	}
	
	public	ImageSnapshotAction ()
	{
	}
	


	public	void		actionPerformed(
									    ActionEvent actionEvent)
	{
	  execute();
	}
	
	public void execute()
	{
		ICScanner	scanner = ICScanner.getSharedInstance();
		// Uses the camera's current exposure and ROI and the scanner's binning, with no forced
		// aperture, and always runs asynchronously.
		execute( scanner.getCamera().getExposure_sec(), scanner.getCamera().getRoiValue(), scanner.getBinning(), false, true, null, null, null, null, null, null, false );
	}


	public void execute(double exposure, CameraRoiSettings roiValue, int binning, boolean forceOpenAperture,  boolean async, Double newX_cc, Double newY_cc, 
			Double newZ_plate, Double newLatchZ_plate, Double newRoughZ_plate, Double newFineZ_plate, boolean recomputeZ_cc) {	

		// use parameters to override camera setup
		m_Exposure = exposure;
		m_Roi = roiValue;
		m_Binning = binning;
		m_ForceOpenAperture = forceOpenAperture;
		// newZ_plate is stored in m_Z_cc, and the latch, rough and fine plate values go to
		// m_Xn_cc, m_Yn_cc and m_Zn_cc in that order.
		m_X_cc = newX_cc;
		m_Y_cc = newY_cc;
		m_Z_cc = newZ_plate;

		m_Xn_cc = newLatchZ_plate;
		m_Yn_cc = newRoughZ_plate;
		m_Zn_cc = newFineZ_plate;
		m_IsRetake = recomputeZ_cc;

		// When a scan is running or robotics is active the request is dropped silently, although
		// the fields above have already been overwritten.
		if (!ScanManager.getSharedInstance().isScanInProcess()) {
			if ( !RoboticsServerSocketManager.isActive() ){
				// The worker reads the fields only when doWork runs, so they must stay unchanged
				// on this instance until then.
				if (async) {
					new SwingWorker<Void, Void>()
					{
						//  perform work off the action thread
						protected Void doInBackground() throws Exception
						{
							Thread.currentThread().setName("ImageSnapshotBThread");
							doWork();
							return null;
						}
					}.execute();
				}
				else {
					doWork();
				}
			}
		}
	}
	public void doWork() {
		final ScanManager manager = ScanManager.getSharedInstance();
		try {
			EventNotifier.notifyMainFrameRequest(1, Cursors.WAIT_CURSOR, null);

			ICScanner scanner = ICScanner.getSharedInstance();
			ChannelSetupInfo snapshotChannel = new ChannelSetupInfo(
					scanner.getCurrentEmissionFilter().getFilterName(),
					scanner.getCurrentExcitationFilter().getFilterName(),
					m_Exposure);
			snapshotChannel.setLaserPower_frac(scanner.getCurrentExcitationFilter().getLaserPower());
			snapshotChannel.setApertureRows(scanner.getCamera().getShutterRows());
			snapshotChannel.setEdgeConfocalMode(scanner.getCamera().getEdgeConfocalMode());

			// no edge confocal mode while the focus finder is locked
			if (ConcurrencyManager.s_FocusFinderLock.isLocked()) {
				// While the focus finder lock is held, this check and the two below turn edge
				// confocal off, set channel index -1 and use a single frame; each check reads the
				// lock again.
				snapshotChannel.setEdgeConfocalMode(false);
			}

			Wavelength currentWavelength = NonProtocolModel.getInstance().getCurrentWavelength();
			int wavelengthIndex = ProtocolConfig.getCurrentProtocol().getWavelengthIndex(currentWavelength);

			// no channel index while the focus finder is locked
			if (ConcurrencyManager.s_FocusFinderLock.isLocked()) {
				wavelengthIndex = -1;
			}
			snapshotChannel.setChannelIndex(wavelengthIndex);

			// single frame while the focus finder is locked
			if (ConcurrencyManager.s_FocusFinderLock.isLocked()) {
				snapshotChannel.setFramesToAvg(1);
			}
			else {
				// Outside the lock, frame averaging comes from the current non-protocol
				// wavelength, and its DOF factor is applied in both cases.
				snapshotChannel.setFramesToAvg(currentWavelength.getFramesToAvg());
			}

			snapshotChannel.setDOF_Factor(currentWavelength.getDOF_Factor());

			CameraRoiSettings roi = m_Roi;
			int binning = m_Binning;

			// A forced open aperture replaces the camera's shutter row count with the configured
			// open-aperture row count.
			if (m_ForceOpenAperture) {
				snapshotChannel.setApertureRows(BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo().getOpenApertureNumRows());
			}

			BoxerAppWindow.getPlateViewerUI().setCurrentPreviewChannel(snapshotChannel);
			// The retake path passes the stored positions and ignores the ROI, the plain path uses
			// the ROI and no positions, and both pass the single binning value twice.
			if (m_IsRetake) {
				manager.justRetakePsSnapShot(snapshotChannel, binning, binning, m_X_cc, m_Y_cc, m_Z_cc, m_Xn_cc, m_Yn_cc, m_Zn_cc);
			}
			else {
				manager.justPsSnapShot(snapshotChannel, roi, binning, binning);
			}
		}
		catch (CameraOutsideScanableAreaException ex) {
			// ignored
		}
		catch (Exception e) {
			// A CameraOutsideScanableAreaException ends the snapshot with no log and no recovery;
			// every other failure is logged and handed to recoverFromException.
			Debug.warn("Snapshot failed : ", e);
			manager.recoverFromException(e);
		}
		finally {
			// Clears the wait cursor set at the start on every path, including the ignored
			// exception.
			EventNotifier.notifyMainFrameRequest(1, null, null);
		}
	}	
	
	private	double	m_Exposure;
	private	int	m_Binning;

	//  current stage position - camera coordinates
	private Double m_X_cc;
	private Double m_Y_cc;
	private Double m_Z_cc;

	// plate motor positions - used for interal operations.
	private Double m_Xn_cc;
	private Double m_Yn_cc;
	private Double m_Zn_cc;

	private	CameraRoiSettings	m_Roi;
	private	boolean						m_ForceOpenAperture;

	private boolean m_IsRetake = false;
}
