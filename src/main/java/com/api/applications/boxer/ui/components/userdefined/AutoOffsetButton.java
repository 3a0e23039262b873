/*
 * A toolbar button that measures each channel's Z focus offset for the current acquisition
 * protocol and stores the results in the protocol's wavelengths. When pressed, it checks the
 * protocol's laser and software autofocus settings. It then either offers to zero the offsets,
 * only posts a status, or opens a modal progress dialog. That dialog starts a worker thread which
 * finds a reference Z (laser autofocus or the initial Z) and runs short software autofocus on each
 * channel. It writes each difference from the reference as that channel's offset and shows a
 * results table. The button, dialog and thread share one scan manager, and cancelling works only
 * through a stop flag the thread polls.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.HwafEvent;
import com.api.applications.boxer.listeners.HwafListener;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.ICSController;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.exception.CameraOutsideScanableAreaException;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.framework.util.Cursors;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;

/**
 * A button for determining the Z offset needed between the autofocus result and the plane of best focus
 * for each channel of the current protocol.
 */
public class AutoOffsetButton extends JButton implements ActionListener, HwafListener {

	/**
	 * Created on the first run and reused afterwards, so a later run can stop the thread object
	 * left by the previous one before starting a new thread.
	 */
	private StartAutoOffsetDialog m_StartAutoOffsetDialog = null;
	/**
	 * Taken from the shared instance in the constructor. If it is null, it is fetched again from
	 * the app window when a run starts. The worker thread reads it through the outer instance.
	 */
	private ScanManager m_ScanManager;
	
	/**
	 * Added to the button's screen Y when placing the start dialog. The X shift is a fixed 20, so
	 * a button at (100, 400) puts the dialog at (120, 410).
	 */
	private static final int Y_POSITION_OFFSET = 10;
	
	/**
	 * Returns true at the first wavelength whose offset is not exactly zero, and false for an
	 * empty list. The test is exact, so even 0.001 counts as non-zero.
	 */
	public static boolean nonZeroOffsets(AcquisitionProtocol prot) {
		List<Wavelength> wavelengths = prot.getWavelengths();
		for(Wavelength wl : wavelengths) {
			if (wl.getFocusOffset_um() != 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * C-tor
	 */
	public AutoOffsetButton() {
		super("Auto Offset");
		
		// The same text is restored in hwafOffsetEnabled when the disabled reason is not
		// NO_OBJECTIVE, so any change here must be repeated there.
		this.setToolTipText("<HTML>Automatically determine the Z offset(s) between the AF result and the plane of best focus.<BR>"
				+ "Different AF methods will need different Z offsets, and the behavior of this procedure will depend on the AF settings.<BR><BR>"
				+"Auto Offset Methods:<UL>"
				+ "<LI>Laser AF only: start with laser AF and then use software AF to determine the Z offset(s) needed"
				+ " to achieve focus.<BR>"
				+ "<LI>Software AF First wavelength: move to the known Z position and then use software AF to determine the focal plane of the first wavelength.<BR>"
				+ "Next, use software AF to determine the Z offset(s) of the remaining wavelengths. The first wavelength's shift will always be zero.<BR>"
				+ "<LI>Software AF Every wavelength: set all Z offsets to 0.<BR>"
				+ "<LI>Laser & Software AF First wavelength: similar to LAF only, but the first wavelength's shift will always be set to zero.<BR>"
				+ "<LI>Laser & Software AF Every wavelength: set all Z offsets to 0.</UL></HTML>");
		// Stays disabled until an hwaf offset event for the current protocol enables it.
		this.setEnabled(false);
		this.addActionListener(this);
		this.m_ScanManager = ScanManager.getSharedInstance();
		
		// Subscribes to "protocol.hwaf" events, which drive hwafOffsetEnabled below.
		EventNotifier.addPropertyListener("protocol.hwaf", this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		AcquisitionProtocol prot = ProtocolConfig.getCurrentProtocol();
		assert(prot != null);
		if (prot == null) return;
		// Software AF on "every" channel never measures anything, whether or not laser AF is also
		// on. With non-zero offsets it offers to zero them. Otherwise it only shows the wait
		// cursor briefly and posts a status message.
		if (prot.getSoftwareAutofocus().isEnabled() && (prot.getSoftwareAutofocus().getFocus_channel().equals("every"))) {
			if (nonZeroOffsets(prot)) {
				// Still have non-zero offsets; offer to zero them out
				int ans = JOptionPane.showConfirmDialog(this, "<HTML>When using Software Autofocus to focus every channel, the offsets should be zero."
						+"<BR><BR>Zero out all offsets?", "Remove Auto-Offsets", JOptionPane.YES_NO_OPTION);
				if (ans == JOptionPane.YES_OPTION) {
					List<Wavelength> wavelengths = prot.getWavelengths();
					for(Wavelength wl : wavelengths) {
						wl.setFocusOffset_um(0.0);
					}
					// Listeners are told the channel data changed so views show the zeroed
					// offsets. Both Yes and No return without measuring.
					EventNotifier.notifyChannelsChanged();
				}
				return;
			}
			// 1: cursor change request
			EventNotifier.notifyMainFrameRequest(1, Cursors.WAIT_CURSOR, null);
			
			try {
				// A short pause so the wait cursor is visible before the status message replaces
				// it. It runs on the calling thread, and an interrupt is ignored.
				Thread.sleep(200);
			} catch (InterruptedException e1) {
			}
			
			// 2: status request
			EventNotifier.notifyMainFrameRequest(2, "For Software Autofocus on Every Channel all offsets are set to 0.", null);
			// Request type 1 with a null cursor puts the normal cursor back.
			EventNotifier.notifyMainFrameRequest(1, null, null);
			return;
		} else if (!prot.getLaserAutoFocus().isEnabled()&& prot.getSoftwareAutofocus().isEnabled() && 
				(prot.getSoftwareAutofocus().getInitFocus_cc() == 0.0)) {
			// Only an explicit Yes goes ahead with initial Z = 0. No, or closing the dialog
			// (CLOSED_OPTION), stops here.
			int ans2=JOptionPane.showConfirmDialog(this, "<HTML>Initial Z = 0."
					+"<BR><BR>When using Software Autofocus, the Initial Z value is used to locate focus.<BR>"
					+ "It is recommended you set the initial Z before performing the Software Autofocus."
				    +"<BR><BR> Do you want to perform the Software Autofocus using initial Z = 0.?"
					, "Software Autofocus with Initial Z = 0.", JOptionPane.YES_NO_OPTION);
			
			// Anything other than Yes, including closing the window, returns with nothing changed.
			if(ans2 != JOptionPane.YES_OPTION )
			{
			    return;
			}
		}

		// Three setting combinations start a run. Laser only gives absolute offsets (true, false).
		// Laser plus software on "first" gives offsets relative to the first channel (true, true).
		// Software on "first" without laser starts from initial Z and gives relative offsets
		// (false, true). Any other combination, such as no autofocus enabled or a focus channel
		// string other than "first" or "every", does nothing.
		if (prot.getLaserAutoFocus().isEnabled() && !prot.getSoftwareAutofocus().isEnabled()) {
			// Laser AF Only
			_runAutoOffset(this.getLocationOnScreen(), true, false);
		}
		else if (prot.getLaserAutoFocus().isEnabled() && prot.getSoftwareAutofocus().isEnabled() && 
				prot.getSoftwareAutofocus().getFocus_channel().equals("first")) {
			// Laser & Software AF on First channel
			// Laser AF must be performed first
			_runAutoOffset(this.getLocationOnScreen(), true, true);
		} else if (!prot.getLaserAutoFocus().isEnabled() && prot.getSoftwareAutofocus().isEnabled() && 
				prot.getSoftwareAutofocus().getFocus_channel().equals("first")) {
			// Software AF on First channel (use InitFocus as the starting point)
			_runAutoOffset(this.getLocationOnScreen(), false, true);
		}

	}

	@Override
	public void hwafChanged(HwafEvent evt) {
		// NOP
	}

	@Override
	public void hwafOffsetEnabled(HwafEvent evt) {
		// Events about other protocols are ignored. Enablement follows the event's flag, and only
		// NO_OBJECTIVE swaps in the short hint tooltip.
		if (evt.isFromCurrentProtocol()) {
			this.setEnabled(evt.getOffsetEnabled());
			HwafEvent.DisabledReason reason = evt.getReason();
			if (reason == HwafEvent.DisabledReason.NO_OBJECTIVE) {
				setToolTipText("Select an objective before calculating Z offsets");
			} else {
				setToolTipText("<HTML>Automatically determine the Z offset(s) between the AF result and the plane of best focus.<BR>"
					+ "Different AF methods will need different Z offsets, and the behavior of this procedure will depend on the AF settings.<BR><BR>"
					+"Auto Offset Methods:<UL>"
					+ "<LI>Laser AF only: start with laser AF and then use software AF to determine the Z offset(s) needed"
					+ " to achieve focus.<BR>"
					+ "<LI>Software AF First wavelength: move to the known Z position and then use software AF to determine the focal plane of the first wavelength.<BR>"
					+ "Next, use software AF to determine the Z offset(s) of the remaining wavelengths. The first wavelength's shift will always be zero.<BR>"
					+ "<LI>Software AF Every wavelength: set all Z offsets to 0.<BR>"
					+ "<LI>Laser & Software AF First wavelength: similar to LAF only, but the first wavelength's shift will always be set to zero.<BR>"
					+ "<LI>Laser & Software AF Every wavelength: set all Z offsets to 0.</UL></HTML>");	
			}
		}
	}

	
	/**
	 * Start the procedure.
	 * @param parentPos is the screen position the dialog is placed relative to, may be null.
	 * @param useLaf when true, laser autofocus is used, otherwise the initial Z position is used.
	 * @param relativeOffsets when true, offsets are made relative to the first channel.
	 */
	private void _runAutoOffset(Point parentPos, boolean useLaf, boolean relativeOffsets) {
		// The dialog is built once and kept.
		if (this.m_StartAutoOffsetDialog == null) {
			this.m_StartAutoOffsetDialog = new StartAutoOffsetDialog();
		}

		if (parentPos != null) {
			// A null position keeps the dialog where it was last placed, or where the constructor
			// centred it.
			this.m_StartAutoOffsetDialog.setLocation(parentPos.x + 20, parentPos.y + Y_POSITION_OFFSET);
		}

		// The dialog is modal, so this call returns only once the dialog is disposed, or at once
		// if a pre-check fails.
		this.m_StartAutoOffsetDialog._startAutoOffsetProcess(useLaf, relativeOffsets);
	}

	/**
	 * Inner class for displaying the results of calculating the Z offsets
	 */
	private class ResultsDialog extends JDialog {

		private JLabel m_ResultsLabel = null;
		private JButton m_OkButton = null;

		/**
		 * C-tor
		 */
		public ResultsDialog(String results) {
			// Modal with no owner frame, so setVisible(true) blocks the calling thread, which here
			// is the worker thread, until OK hides it.
			super((Frame)null, true);
			this.setTitle("Offset Measurements");

			// If neither image loads, the default window icon is kept.
			Image im = SimpleImageIcon.loadImage("/images/r_autofocus.png");
			if (im == null) {
				// fall back icon
				im = SimpleImageIcon.loadImage("/images/app_fallback_icon.gif");
			}
			if (im != null) {
				this.setIconImage(im);
			}
			// The centring uses 340x140, but pack() below resizes the dialog, and the worker moves
			// it to the progress dialog's location.
			GuiUtil.centerWindow(this, 340, 140);
			this.setResizable(false);

			Container cp = this.getContentPane();

			JPanel borderPanel = new JPanel();
			borderPanel.setLayout(new BorderLayout());
			cp.add(borderPanel, BorderLayout.CENTER);

			// The text is an HTML table, which JLabel renders as markup.
			this.m_ResultsLabel = new JLabel(results);
			JPanel panel = new JPanel();
            panel.add(this.m_ResultsLabel);
			borderPanel.add(panel, BorderLayout.CENTER);

            this.m_OkButton = new JButton("OK");
            this.m_OkButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// OK only hides the dialog, and a new one is created for every finished run.
					setVisible(false);
				}
			});

			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
			panel.add(this.m_OkButton);
			borderPanel.add(panel, BorderLayout.SOUTH);

			this.pack();
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			// Narrow results widen to 250. For example, 180 becomes 250, while 220 stays 220
			// because only widths under 200 change.
			if (d.width < 200) {
				d = new Dimension(250, d.height);
			}
			return d;
		}

	}
	
	
	/**
	 * Inner class start and stop the acquisition.
	 */
	private class StartAutoOffsetDialog extends JDialog {

		private JLabel m_InfoLabel = null;
		private JProgressBar m_StepProgressBar = null;
		private JButton m_CancelButton = null;

		// the auto offset process instance
		private ProcessAutoOffsetThread m_ProcessAutoOffsetThread = null;

		/**
		 * C-tor
		 */
		public StartAutoOffsetDialog() {
			// Modal and owned by the main window's frame, so setVisible(true) in
			// _startAutoOffsetProcess blocks until dispose.
			super(JOptionPane.getFrameForComponent(BoxerAppWindow.getSharedInstance()), true);
			this.setTitle("Auto Offset");
			GuiUtil.centerWindow(this, 300, 140);
			this.setResizable(false);

			Container cp = this.getContentPane();

			JPanel borderPanel = new JPanel();
			borderPanel.setBorder(GuiUtil.etchedBorder);
			borderPanel.setLayout(new BorderLayout());
			cp.add(borderPanel, BorderLayout.CENTER);

			JPanel panel = new JPanel();
			// Placeholder text and the 20% bar value are shown only until the run first updates
			// them.
			String infoText = "Channel : --- | --- - 100% complete";
			
			this.m_InfoLabel = new JLabel(infoText);
			this.m_StepProgressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
			this.m_StepProgressBar.setValue(20);
			panel.add(this.m_InfoLabel);
			panel.add(this.m_StepProgressBar);
			borderPanel.add(panel, BorderLayout.CENTER);

			this.m_CancelButton = new JButton("Cancel");
			this.m_CancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Cancel and the title-bar close (see the listener below) both go through
					// _cancel, so the worker is always told to stop.
					_cancel();
				}
			});

			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		    panel.add(this.m_CancelButton);

		    JPanel borderPanelBottom = new JPanel();
		    borderPanelBottom.setLayout(new BorderLayout());
			JSeparator rule = new JSeparator(JSeparator.HORIZONTAL);
			borderPanelBottom.add(rule, BorderLayout.NORTH);
			borderPanelBottom.add(panel, BorderLayout.CENTER);
			borderPanel.add(borderPanelBottom, BorderLayout.SOUTH);

			this.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					_cancel();
				}
			});
		}

		/**
		 * Start the process.
		 * @param useLaf when true, laser autofocus is used, otherwise the initial Z position is used.
		 * @param relativeOffsets when true, offsets are made relative to the first channel.
		 */
		private void _startAutoOffsetProcess(boolean useLaf, boolean relativeOffsets) {

			// Covers the case where the shared scan manager was not available when the button was
			// built.
			if (m_ScanManager == null) {
				m_ScanManager = BoxerAppWindow.getSharedInstance().getScanManager();
			}

			// before we even attempt to continue, make sure the protocol is defined.
			if (ProtocolConfig.getCurrentProtocol() == null) {

				// Without a protocol, no device or wavelengths exist, so the error is shown on
				// both the status bar and a dialog, and nothing starts.
				String title = "Auto Offset Problem";
				String text = "The acquisition protocol is not defined.";
				BoxerAppWindow.getSharedInstance().displayStatus(title + ": " + text);
				BoxerAppWindow.getSharedInstance().displayErrorMessage(title, text);
				return;
			}

			// get the appropriate devices
			IDevice theDevice = ProtocolConfig.getCurrentProtocol().getDevice();

			// make sure the setup info valid

			StringBuilder msBufferBuf = new StringBuilder();
			ChannelSetupInfo chanInfo = null;
			// Only the wizard's first channel is checked, and it is null when the list is null or
			// empty. Any reason for failure is written into msBufferBuf and shown in the else
			// branch.
			Vector<ChannelSetupInfo> channelSetupInfoList =	BoxerAppWindow.getProtocolEditorWizardUI().getChannelSetupInfoList();
			if (channelSetupInfoList != null && channelSetupInfoList.size() > 0) {
				chanInfo = channelSetupInfoList.elementAt(0);
			}
			if (BoxerAppWindow.getSharedInstance().isSnapShotSetupOK(chanInfo, msBufferBuf)) {

				int theLensID = BoxerAppWindow.getProtocolEditorWizardUI().getObjectiveCardPanel().getSelectedLensId();
				// The run puts the selected lens on, so that lens is checked. Without it on the
				// instrument the run keeps the mounted one.
				ICLen theLens = ICScanner.getSharedInstance().getICLenList().getLensById(theLensID);
				if (theLens == null) {
					// Used when the selected id is not in the scanner's lens list.
					theLens = m_ScanManager.getCurrentLens();
				}

		    	// check thickness is compatible with bottom thickness for objective
		    	if((theLens.getWorkingDistance_um() + 170.0) < theDevice.getOpticalBottomThickness_um())
		    	{
		    		// The run is refused when the lens working distance plus 170 is below the
		    		// device's optical bottom thickness. For example, 100 + 170 = 270 < 300 fails.
		    		// The dialog is disposed and no thread starts.
		    		this.dispose();
		    		
					String errmsg = "Laser autofocus with the selected objective (" + theLens.getName() + ") "
							+ "\nis incompatible with the plate/slide ("
							+ ProtocolConfig.getCurrentProtocol().getDevice().getName()+ ")";
					BoxerAppWindow.getSharedInstance().displayErrorMessage("Auto Offset Problem", errmsg);

		    		return;
		    	}
		    	// Sets the label before the dialog is shown, and also posts it to the app status
		    	// bar.
		    	_showInfo("Starting offset measurement...");
		    	
				if (this.m_ProcessAutoOffsetThread != null) {
					// Only sets the old thread's stop flag; it does not wait for it to end.
					this.m_ProcessAutoOffsetThread.stopOperation();
				}
				this.m_ProcessAutoOffsetThread = new ProcessAutoOffsetThread(useLaf, theLensID,
						BoxerAppWindow.getProtocolEditorWizardUI().getMicroscopyCardPanel().getSelectedPolychroicMirrorPosition(), relativeOffsets);
				// The thread is started before the modal setVisible below, which blocks until the
				// thread or _cancel disposes the dialog.
				this.m_ProcessAutoOffsetThread.start();
				
				this.setVisible(true);
			} else {
				String cannotRunMsg = msBufferBuf.toString();
				JOptionPane.showMessageDialog(AutoOffsetButton.this, cannotRunMsg,
						"Cannot run Auto Offset", JOptionPane.ERROR_MESSAGE);
			}
		}

		/**
		 * Cancel the process and Dispose the dialog.
		 */
		private void _cancel() {
			// Only sets the flag. The worker sees it after its current hardware call, then still
			// re-enables the controls and disposes the dialog again.
			if (this.m_ProcessAutoOffsetThread != null) {
				this.m_ProcessAutoOffsetThread.stopOperation();
			}
			BoxerAppWindow.getSharedInstance().displayStatus("Auto Offset", "Measurement canceled.");
			this.dispose();
		}


		/**
		 * Update the info JLabel.
		 * @param text is the new JLabel text.
		 */
		private void _showInfo(String text) {
			// The text also goes to the app status bar, so progress shows even outside the dialog.
			this.m_InfoLabel.setText(text);
			BoxerAppWindow.getSharedInstance().displayStatus(text);
		}
		
		/**
		 * Inner class thread for running the Auto Offset
		 */
		private class ProcessAutoOffsetThread extends Thread {

			/**
			 * Set from the event thread by stopOperation and read by the worker after each
			 * software autofocus and before each channel.
			 */
			private boolean m_Stop = false;
			/**
			 * Chooses between laser autofocus and a move to initial Z for the reference position.
			 */
			private boolean m_UseLAF = true;
			/**
			 * When true, every channel's offset has the first channel's offset subtracted.
			 */
			private boolean m_RelativeOffsets = false; /*offsets relative to first channel*/
			
			/**
			 * The lens and polychroic position taken from the wizard and applied at the start of
			 * run.
			 */
			private int m_ProtocolLenId = -1;
			private int m_ProtocolPolychroicId = -1;

			/**
			 * C-tor
			 */
			public ProcessAutoOffsetThread(boolean useLaf, int theLensID, int polychroicId, boolean relativeOffsets) {
				super("ProcessAutoOffsetThread");
				this.m_UseLAF = useLaf;
				this.m_RelativeOffsets = relativeOffsets;
				this.m_ProtocolPolychroicId = polychroicId;
				this.m_ProtocolLenId = theLensID;
			}

			@Override
			public void run() {

				// disable the controls
				StartAutoOffsetDialog.this.setEnabled(false);
				// Sends a NORMAL-reason hwaf offset event while measuring; NONE is sent when the
				// run ends.
				EventNotifier.notifyHwafOffsetEnabled(HwafEvent.DisabledReason.NORMAL);

				Debug.info(this, "Starting Offset Measurement...");
				// If the lens or polychroic cannot be set, the failure is logged and recovered,
				// and the run carries on with whatever hardware is in place.
				try {
					// set the lens
					BoxerAppWindow.getSharedInstance().getScanManager().setLens(m_ProtocolLenId, true);
				} catch (Exception e) {
					Debug.warn(this, "Failed to change lens", e);
					BoxerAppWindow.getSharedInstance().getScanManager().recoverFromException(e);
				}
				try {
					// set the polychroic
					BoxerAppWindow.getSharedInstance().getScanManager().setPolychroic(
							ICScanner.getSharedInstance().getICPolychroicMirrorList().getPolychroicMirrorAt(m_ProtocolPolychroicId));
				} catch (Exception e) {
					Debug.warn(this, "Failed to change polychroic", e);
					BoxerAppWindow.getSharedInstance().getScanManager().recoverFromException(e);
				}
				// update the scan setup info
				BoxerAppWindow.getSharedInstance().updateScanSetupInfo(AutoOffsetButton.this.m_ScanManager.getScanSetupInfo());

				// get ALL channels

				Vector<ChannelSetupInfo> channelSetupInfoList = null;
				// Channels come from the scan manager's setup after the update, not from the
				// wizard list checked before the run.
				channelSetupInfoList = AutoOffsetButton.this.m_ScanManager.getScanSetupInfo().getChannelSetupInfoList();
				
				int numChannels = channelSetupInfoList.size();
				
				// Rows are added per channel and the table is closed only on success.
				StringBuilder sb = new StringBuilder("<HTML><CENTER><TABLE border=\"0\">");
				sb.append(String.format("<TR><TH><B>Channel</B></TH><TH><B>Offset (%s)</B></TH></TR>", "\u00b5m"));
				

				if (numChannels > 0) {
					// One step for the reference focus plus one per channel. With 3 channels the
					// bar reads 0, 25, 50, 75, then 100.
					int totalOperations = numChannels+1; //channels+Laf
					int currentOperation = 0;

					// notify that we are running the "laser autofocus"
					_showInfo("Laser autofocus...");
					StartAutoOffsetDialog.this.m_StepProgressBar.setValue(currentOperation*100/totalOperations);
					
					try {
						// exposure time for quick autofocus
						float autofocusAcqTime_secs = (float)BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo().getMinAutoFocusExposureTime_secs();
						
						// The search range starts at 300 µm and is raised to 8 depths of field.
						// Two lens ids get 300 or 600 µm more. It is then capped at the working
						// distance and then at half the Z scan range. For example, a depth of
						// field of 50 gives 400, a working distance of 350 gives 350, and a Z
						// range of 600 gives 300.
						double sliceOffset_um = 300;
						double afOffsetRange_um = sliceOffset_um;
						// search range is at least 8 depths of field
						if (afOffsetRange_um < 8*m_ScanManager.getCurrentLens().getDepthOfField_um())
						{
							afOffsetRange_um = 8*m_ScanManager.getCurrentLens().getDepthOfField_um();
						};
						// extend the range for these lenses
						if(AutoOffsetButton.this.m_ScanManager.getCurrentLens().getId() == 12110)
						{	
							afOffsetRange_um = afOffsetRange_um + 300; 
						}
						if(AutoOffsetButton.this.m_ScanManager.getCurrentLens().getId() == 12109)
						{	
							afOffsetRange_um = afOffsetRange_um + 600; 
						}
						
						// ensure not larger than the wd;
						if(afOffsetRange_um>m_ScanManager.getCurrentLens().getWorkingDistance_um())
						{	afOffsetRange_um = m_ScanManager.getCurrentLens().getWorkingDistance_um();		}
						
						double maxOffset_um = (0.5*ICScanner.getSharedInstance().getSlide().getScanRangeZ_um()); /*at most half of the z scan range*/
						if(afOffsetRange_um > maxOffset_um)
						{	afOffsetRange_um = maxOffset_um;		}
						
						int binningX = AutoOffsetButton.this.m_ScanManager.getScanSetupInfo().getBinningX();
						int binningY = AutoOffsetButton.this.m_ScanManager.getScanSetupInfo().getBinningY();
						
						// use the first channel for the initial focus
						ChannelSetupInfo csi = channelSetupInfoList.elementAt(0).clone();
						csi.setZOffset(0.0);
						
						AcquisitionProtocol amd = ProtocolConfig.getCurrentProtocol();
						IDevice device =  amd.getDevice();
						double cameraInitialPosCC = 0;
						double initFocusZ_cc = amd.getSoftwareAutofocus().getInitFocus_cc();
						// The reference Z is either the camera Z after laser autofocus or the
						// configured initial Z, which is cast to float before the move.
						if (this.m_UseLAF) {
							// run the laser autofocus
		                	BoxerAppWindow.getSharedInstance().getScanManager().psLaserAutoFocus(csi, 
		                			binningX, binningY, autofocusAcqTime_secs, device.getBottomThickness_um());					
						
		                	cameraInitialPosCC = ICScanner.getSharedInstance().getCamera().getCameraPositionZ_cc();
						}
						else
						{
							cameraInitialPosCC = initFocusZ_cc;
		                	ICSController.getSharedInstance().moveToZ((float)cameraInitialPosCC); 
						}
						
						// increment the operation count
						currentOperation++;
	                	// Counts the reference focus as one finished step.
	                	StartAutoOffsetDialog.this.m_StepProgressBar.setValue(currentOperation*100/totalOperations);

	                	if(this.m_UseLAF)
	                	{
	                		Debug.info(this, "Z position determined from laser autofocus: "+cameraInitialPosCC);
	                	}
	                	else
	                	{
	                		Debug.info(this, "Using initial Z "+initFocusZ_cc);
	                	}
						
	                	List<Wavelength> allWavelengths = amd.getWavelengths();
					
						// iterate through all of the optical setups
						int i = 0;
						double firstChannelOffset_um = 0;
						// Runs once per channel, in list order, unless a stop was requested.
						while (i < channelSetupInfoList.size() && this.m_Stop == false) {
							// get the current setup
							ChannelSetupInfo channelSetupInfo = (channelSetupInfoList.elementAt(i)).clone();
							double offset = 0;
							
							// A zero offset keeps the software autofocus result measured from the
							// plain reference position.
							channelSetupInfo.setZOffset(0);
							
							// Brightfield channels, matched case-insensitively in the excitation
							// filter name, are not focused. Their offset stays 0 and they do not
							// add to currentOperation.
							if (channelSetupInfo.getExFilterName().toUpperCase().contains("BRIGHTFIELD") == false) {
							
								// autofocus
								_showInfo("Autofocusing channel " + channelSetupInfo.getExFilterName() + " | " 
										+ channelSetupInfo.getEmFilterName() + "...");
								Debug.info(this, "Short range software autofocus for channel "
										+ channelSetupInfo.getExFilterName() + " | " 
										+ channelSetupInfo.getEmFilterName());
								
								m_ScanManager.justPsImageAF(channelSetupInfo, afOffsetRange_um,
										autofocusAcqTime_secs, binningX, binningY);

			                	// After a cancel, this channel's result is neither stored nor
			                	// shown.
			                	if (this.m_Stop == true) break;
			                	
			                	double newZ_cc = ICScanner.getSharedInstance().getCamera().getCameraPositionZ_cc();
			                	// For example, a reference of 1000.0 and a new Z of 1003.5 give an
			                	// offset of 3.5.
			                	offset = newZ_cc - cameraInitialPosCC;
			                	Debug.info(this, "Measured Z offset "+offset+" for "
			                			+ channelSetupInfo.getExFilterName() + " | " + channelSetupInfo.getEmFilterName());

								// increment the operation count
								currentOperation++;
							} else {
								_showInfo("Skipping auto offset measurement for brightfield channel(s)...");
							}
							
							if (i == 0) {
								// If the first channel is brightfield this is 0, so relative
								// offsets equal absolute ones.
								firstChannelOffset_um = offset;
							}
							
							// For example, a first offset of 2.0 and a second of 3.5 become 0.0
							// and 1.5.
							if(this.m_RelativeOffsets)
								offset -= firstChannelOffset_um;
							
							// Wavelengths are matched to channels by index. A shorter wavelength
							// list throws, and the catch below handles it.
							Wavelength curWavelength = allWavelengths.get(i);
							curWavelength.setFocusOffset_um(offset);
							
							// Record offset info
							sb.append(String.format("<TR><TD>%s</TD><TD>%.2f</TD></TR>", channelSetupInfo.getExFilterName(), offset));
							
		                	Debug.info(this, "Moving Z to the laser autofocus result ("+cameraInitialPosCC+")...");
		                	// Going back to the reference makes every channel's autofocus start
		                	// from the same Z.
		                	ICSController.getSharedInstance().moveToZ(cameraInitialPosCC); 
		                	
		                	// increase the value of the operation status
		                	StartAutoOffsetDialog.this.m_StepProgressBar.setValue(currentOperation*100/totalOperations);
							
							// increase the i counter
							i++;
						}
						
						// reset the StepProgress
	                	StartAutoOffsetDialog.this.m_StepProgressBar.setValue(100);
	                	
	                	// Listeners are notified even after a cancel, because offsets already
	                	// written stay in the protocol.
	                	EventNotifier.notifyChannelsChanged();
	                	
						if (this.m_Stop == true) {
		                	_showInfo("Offset measurement cancelled.");
							Debug.info(this, "Offset Measurement Cancelled.");
						} else {
		                	_showInfo("Offset measurement finished.");
							Debug.info(this, "Offset measurement finished.");
							
					    	// show the results
					    	sb.append("</TABLE>");
					    	Point location = StartAutoOffsetDialog.this.getLocation();
					    	// The progress dialog is hidden before the modal results dialog opens
					    	// at the same place. The worker blocks there until OK is pressed.
					    	StartAutoOffsetDialog.this.setVisible(false);
					    	// more than the initial focus operation means at least one channel was measured
					    	if (currentOperation > 1) {
						    	ResultsDialog results = new ResultsDialog(sb.toString());
						    	results.setLocation(location);
					    		results.setVisible(true);
					    	} else {
					    		// Reached when every channel was brightfield, so no offsets were
					    		// measured.
					    		JOptionPane.showMessageDialog(null, "<HTML>Focus offsets cannot be determined for Brightfield channels.", "Skipping Auto Offset", JOptionPane.WARNING_MESSAGE);
					    	}

						}
						
	                } catch (CameraOutsideScanableAreaException c){					
	                } catch (Exception e) {
	                	// handle any of these exceptions
						Debug.warn(this, "Failed to determine offsets : " + e.getMessage());
	                	// An error outside the scannable area is dropped silently; any other error
	                	// is logged and recovered. In both cases offsets written so far stay, and
	                	// the controls are still re-enabled below.
	                	BoxerAppWindow.getSharedInstance().getScanManager().recoverFromException(e);
	                }
						
				} else {
					// notify
					Debug.info(this, "Could not determine offsets, no channels were defined.");
					// An empty channel list skips all hardware moves and only posts this status.
					BoxerAppWindow.getSharedInstance().displayStatus("Cannot run Auto Offset", "No channel have been defined.");
				}

				// enable the controls
				StartAutoOffsetDialog.this.setEnabled(true);
				// Re-enables the controls and sends NONE after success, cancel, error or an empty
				// channel list alike.
				EventNotifier.notifyHwafOffsetEnabled(HwafEvent.DisabledReason.NONE);
				
				// remove the dialog
				StartAutoOffsetDialog.this.dispose();
			}

		/**
		 * Stop the current operation
		 */
		public void stopOperation() {
			// Does not interrupt a hardware call in progress; the loop checks the flag afterwards.
			this.m_Stop = true;
		}

		}
		
	}

}
