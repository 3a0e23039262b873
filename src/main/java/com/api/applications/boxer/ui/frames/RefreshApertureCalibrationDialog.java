package com.api.applications.boxer.ui.frames;

import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.ui.frames.panels.IRefreshApertureCalibrationUI;
import com.api.applications.boxer.ui.frames.panels.RefreshApertureCalibrationInternalFramePanel;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.LensIdMap;
import com.api.icsconnector.hardware.ICFilterSet;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.tools.color.ColorMapManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

@SuppressWarnings("serial")
public class RefreshApertureCalibrationDialog extends JDialog implements
		IRefreshApertureCalibrationUI {

	/**
	 * The constructor is public, so dialogs besides this shared instance can be created.
	 */
	private static IRefreshApertureCalibrationUI s_Instance = null;

	private BoxerAppWindow m_MainFrame = null;
	private ScanManager m_ScanManager = null;

	private RefreshApertureCalibrationInternalFramePanel m_InternalProxy = null;

	private int m_LensId = 0;
	private int m_WvIndex = 0;
	private String m_Color;
	private String m_MagString;

	private int[] m_OrigColorMap = null;
	// incoming wavelength settings to restore after we change it for calibration
	private Wavelength m_CachedWv = null;

	/**
	 * The owner from the first call is kept; later arguments are ignored.
	 */
	public static synchronized IRefreshApertureCalibrationUI getSharedInstance(
			final BoxerAppWindow mainFrame) {
		if (s_Instance == null) {
			s_Instance = new RefreshApertureCalibrationDialog(mainFrame);
		}
		return s_Instance;
	}

	public RefreshApertureCalibrationDialog(final BoxerAppWindow mainFrame) {
		super(mainFrame);
		m_MainFrame = mainFrame;
		_init();
	}

	private void _init() {
		_setTitle();
		setLayout(new BorderLayout());
		m_ScanManager = m_MainFrame.getScanManager();

		// initialized with empty magnification string and color (will be
		// overridden on reset)
		m_InternalProxy = new RefreshApertureCalibrationInternalFramePanel(
				m_MainFrame, "", "", m_LensId, m_WvIndex);
		m_InternalProxy.getCancelButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				_dispose();
			}
		});
		add(m_InternalProxy);
		pack();

	}

	private void _setTitle() {
		String title = "Aperture Calibration";
		// The suffix is added only for a positive lens id; for example, mag "20x" and color "Red"
		// give "Aperture Calibration: 20x/Red".
		if (m_LensId > 0) {
			title += (": " + String.format("%s/%s", m_MagString, m_Color));
		}
		setTitle(title);
	}
	
	/**
	 * Reconfigure the dialog for a new "run". The dialog is re-used for a sequence of
	 * aperture activation calibrations.
	 * 
	 * @param mag magnification string
	 * @param lensId lens id
	 * @param wavelength color or wavelength name of the excitation filter
	 */
	public void reset(String mag, int lensId, String wavelength) {
		// The wavelength must be non-null. Call this before cacheSettings, because the cached and
		// restored wavelength is chosen by m_WvIndex.
		m_LensId = lensId;
		m_Color = wavelength;
		m_MagString = mag;

		ICFilterSet fs = ICScanner.getSharedInstance().getFilterSet();
		// On BlueFin, filters are named by wavelength rather than color
		String bds = "Blue";
		if ( BaseApplication.isBlueFin()) {
			bds = "488";
		}
		// "RGB" calibrates with the blue excitation filter, named "488" on BlueFin and "Blue"
		// otherwise.
		m_WvIndex = fs.getExFilterWheel().getFilterIndexByName(m_Color.equals("RGB")? bds: m_Color);

		m_InternalProxy.reset(m_MagString, m_Color, m_LensId, m_WvIndex);
		
		_setTitle();
	}

	@Override
	public void open() {
		m_InternalProxy.open();
		setVisible(true);
	}

	@Override
	public void setProcessInfoMessage(final String msg) {
		m_InternalProxy.setProcessInfoMessage(msg);
	}

	@Override
	public void setProcessInfoErrorMessage(String msg) {
		m_InternalProxy.setProcessInfoErrorMessage(msg);
	}

	/**
	 * Set the visibility of this dialog, switching the viewer to a monochrome color map
	 * while shown and restoring the previous settings when hidden.
	 * 
	 * @param visible  true if this dialog is to be made visible
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void setVisible(boolean visible) {
		// Showing saves a clone of the viewer colormap. Showing twice without hiding in between
		// would save the monochrome map as the original.
		if (visible) {
			// use grayscale images
			ViewerImagePanel vip = BoxerAppWindow.getProtocolByChannelRenderer().getViewerPanel();
			m_OrigColorMap = vip.getColormap().clone();
			vip.setColormap(ColorMapManager.getMonochromeColorMap().getColorMap());
			
		} else {	// clean up the mess we made
			// Put things back where we found them.
			restoreSettings();
			// Null when the dialog was never shown.
			if (m_OrigColorMap != null) {
				BoxerAppWindow.getProtocolByChannelRenderer().getViewerPanel().setColormap(m_OrigColorMap);
			}
		}
		super.setVisible(visible);
	}

	/**
	 * The galvo is re-enabled before hiding; if that fails, it is logged and the dialog is still
	 * hidden.
	 */
	private void _dispose() {
		try {
			
			// re-enable the galvo
			m_ScanManager.getICCommands().psUseGalvo(true);
			m_ScanManager.refreshGalvoCoordMap();
			
		} catch (Exception e) {
			Debug.warn(this, "Refresh Aperture Calibration: USE_GALVO failed: "
					+ e.getMessage());
		}
		setVisible(false);

	}
	
	/** 
	 * Cache the current wavelength settings and switch the galvo to fixed mode.
	 */
	public void cacheSettings() {
		// If the protocol has no wavelength at m_WvIndex, nothing is cached, but the galvo still
		// goes to fixed mode.
		AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol();
		if (currentProtocol != null && currentProtocol.getWavelengths() != null
				&& currentProtocol.getWavelengths().size() > m_WvIndex) {
			m_CachedWv = (Wavelength) ((Wavelength) currentProtocol.getWavelengths().get(m_WvIndex)).clone();
		} 
		LensIdMap.setGalvoMode(LensIdMap.GalvoMode.FIXED);
	}
	
	/** 
	 * Reset the acquisition protocol to its state before entering Aperture Calibration.
	 */
	@SuppressWarnings("deprecation")
	public void restoreSettings() {
		// back to sweep mode
		LensIdMap.setGalvoMode(LensIdMap.GalvoMode.SWEEP);
		
		AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol();
		if (currentProtocol != null 
				&& m_CachedWv != null 
				&& currentProtocol.getWavelengths() != null
				&& currentProtocol.getWavelengths().size() > m_WvIndex) {
			// The cached wavelength is put back at the index it came from. The cache is not
			// cleared, so each later restore puts the same object back.
			currentProtocol.getWavelengths().set(m_WvIndex, m_CachedWv);
			NonProtocolModel.getInstance().setCurrentWavelength(m_CachedWv);
		}
	}

}
