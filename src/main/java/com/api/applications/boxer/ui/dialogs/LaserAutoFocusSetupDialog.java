/*
 * Singleton dialog that gathers laser autofocus settings and starts a run. The settings are the
 * start and end Z, bottom thickness, Z offset, how many peaks to expect, which peak to use, and
 * laser power. The constructor lays out one label/control row per setting and wires the Run and
 * Find Default Values buttons. The getters turn the controls into numbers, using -1 when a value
 * cannot be read. Run pushes those numbers into LaserAutoFocusSetupUtil's shared instance and then
 * asks the main window's scan manager to autofocus. Find Default Values goes the other way,
 * copying the util's defaults back into the controls.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.applications.boxer.utils.LaserAutoFocusSetupUtil;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.exception.CameraOutsideScanableAreaException;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.iwl.util.CommonUtil;
import com.api.iwl.util.GuiUtil;
import com.api.ui.UIUtility;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.NumberFormatter;

public class LaserAutoFocusSetupDialog extends JDialog
{
	private BoxerAppWindow m_MainFrame = null;
	/**
	 * Single shared dialog, created lazily by getSharedInstance and kept for the life of the
	 * class.
	 */
	private static LaserAutoFocusSetupDialog s_Instance = null;
	private final int m_DialogWidth = 300;
	private final int m_DialogHeight = 280;
	private final JTextField m_StartZField;
	private final JTextField m_EndZField;
	private final JTextField m_BottomThicknessField;
	private final JTextField m_ZOffsetField;
	private final BoxerNumberSpinner m_NumberOfPeaksSpinner;
	private final BoxerNumberSpinner m_ExpectedPeakNumberSpinner;
	private final JCheckBox m_MoveToCurrentZCheckBox;
	
	private JButton m_RunButton = null;
	private JButton m_FindDefaultValueButton = null;
	/**
	 * Device name that refresh last saw. It lets refresh leave an edited bottom thickness alone
	 * until the protocol's device changes.
	 */
	private String m_CurrentPlateName = null;
	private JSlider m_PowerSlider = null;
	private JLabel m_PowerLabel = null;
	/**
	 * Two-decimal Double formatter used only to render the power value in m_PowerLabel.
	 */
	private NumberFormatter m_LaserAFFormatter = null;
	/**
	 * Laser power as a fraction from 0.0 to 1.0, written by the slider listener. It starts at 1.0
	 * to match the slider's initial value of 100 and the label text "1.00".
	 */
	private double m_Power = 1.0;

	/**
	 * Synchronized so two first calls cannot build two dialogs. The mainFrame argument is used
	 * only by the call that creates the instance; later arguments are ignored.
	 */
	public static synchronized LaserAutoFocusSetupDialog getSharedInstance(BoxerAppWindow mainFrame) {
		if (s_Instance == null) {
			s_Instance = new LaserAutoFocusSetupDialog(mainFrame);
		}

		return s_Instance;
	}

	private LaserAutoFocusSetupDialog(BoxerAppWindow mainFrame) {
		super(mainFrame);
		m_MainFrame = mainFrame;
		m_LaserAFFormatter = new NumberFormatter(new DecimalFormat("###########0.00"));
		m_LaserAFFormatter.setValueClass(Double.class);
		setTitle("Laser Autofocus Setup");
		GuiUtil.centerWindow(this, m_DialogWidth, m_DialogHeight);
		setResizable(false);
		Container container = getContentPane();

		JPanel controlPanel = new JPanel();
		controlPanel.setBorder(GuiUtil.etchedBorder);
		controlPanel.setLayout(new GridBagLayout());
		container.add(controlPanel, BorderLayout.CENTER);

		// Initial Z range comes from the slide's scan bounds for the current lens, read once here.
		// Constructing the dialog therefore needs ICScanner and ScanManager ready, and these
		// fields change later only by user edits or Find Default Values.
		double minZ_cc = ICScanner.getSharedInstance().getSlide().getScanBoundMinZ_cc(ScanManager.getSharedInstance().getCurrentLens());
		double maxZ_cc = ICScanner.getSharedInstance().getSlide().getScanBoundMaxZ_cc(ScanManager.getSharedInstance().getCurrentLens());
		Dimension defaultWidgetSize = new Dimension(100, UIUtility.getDefaultWidgetHeight());
		m_StartZField = new JTextField("" + minZ_cc);
		m_StartZField.setMaximumSize(defaultWidgetSize);
		m_StartZField.setMinimumSize(defaultWidgetSize);
		m_StartZField.setPreferredSize(defaultWidgetSize);
		m_EndZField = new JTextField("" + maxZ_cc);
		m_EndZField.setMaximumSize(defaultWidgetSize);
		m_EndZField.setMinimumSize(defaultWidgetSize);
		m_EndZField.setPreferredSize(defaultWidgetSize);
		m_BottomThicknessField = new JTextField("100");
		m_BottomThicknessField.setMaximumSize(defaultWidgetSize);
		m_BottomThicknessField.setMinimumSize(defaultWidgetSize);
		m_BottomThicknessField.setPreferredSize(defaultWidgetSize);
		m_ZOffsetField = new JTextField("0");
		m_ZOffsetField.setMaximumSize(defaultWidgetSize);
		m_ZOffsetField.setMinimumSize(defaultWidgetSize);
		m_ZOffsetField.setPreferredSize(defaultWidgetSize);
		BoxerSpinnerNumberModel numPeaksModel = new BoxerSpinnerNumberModel(2, 1, 3, 1);
		m_NumberOfPeaksSpinner = new BoxerNumberSpinner(numPeaksModel);
		m_NumberOfPeaksSpinner.setMaximumSize(defaultWidgetSize);
		m_NumberOfPeaksSpinner.setMinimumSize(defaultWidgetSize);
		m_NumberOfPeaksSpinner.setPreferredSize(defaultWidgetSize);
		m_NumberOfPeaksSpinner.enforceLimits(true);
		// This spinner shows a 1-based peak number. getExpectedPeakNumber subtracts 1 and
		// _retrieveDefaultValues adds 1, so the rest of the code works with a 0-based index.
		BoxerSpinnerNumberModel hitPeakModel = new BoxerSpinnerNumberModel(2, 1, 2, 1);
		m_ExpectedPeakNumberSpinner = new BoxerNumberSpinner(hitPeakModel);
		m_ExpectedPeakNumberSpinner.setMaximumSize(defaultWidgetSize);
		m_ExpectedPeakNumberSpinner.setMinimumSize(defaultWidgetSize);
		m_ExpectedPeakNumberSpinner.setPreferredSize(defaultWidgetSize);
		m_ExpectedPeakNumberSpinner.enforceLimits(true);
		m_MoveToCurrentZCheckBox = new JCheckBox("");
		m_MoveToCurrentZCheckBox.setSelected(true);
		
		// Orientation 0 is horizontal, the range is 0 to 100, and the start value is 100. The
		// listener divides the value by 100 to get m_Power.
		m_PowerSlider = new JSlider(0,0,100,100);
		m_PowerSlider.setMajorTickSpacing(10);
		m_PowerSlider.setMinorTickSpacing(5);
		m_PowerSlider.setPaintTicks(true);
		m_PowerSlider.setPaintLabels(true);
		m_PowerSlider.setBorder(BorderFactory.createEmptyBorder(5, 2, 5, 2));
		
		Dimension sliderSize = new Dimension(100,60);
		m_PowerSlider.setMaximumSize(sliderSize);
		m_PowerSlider.setMinimumSize(sliderSize);
		m_PowerSlider.setPreferredSize(sliderSize);
		
		// Replaces the numeric labels with "Low" at 0 and "High" at 100, while the ticks still
		// paint every 10 and 5.
		Hashtable<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();
		labels.put(new Integer(0), new JLabel("Low"));
		labels.put(new Integer(100), new JLabel("High"));
		m_PowerSlider.setLabelTable(labels);
		
		// Turns the slider value into a power fraction and updates the label. For example, 75
		// gives m_Power 0.75 and the label "Power       0.75". The label is created below; this
		// works because no change event fires before then.
		m_PowerSlider.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent event){
				int value = m_PowerSlider.getValue();
				m_Power = (float)value / 100.f;
				String labelText = "Power"+ "       " + CommonUtil.getRequiredDoubleFormatString(m_Power, m_LaserAFFormatter);
				m_PowerLabel.setText(labelText);
			}
		});
		
		m_PowerLabel = new JLabel("Power       1.00", SwingConstants.LEFT);

		m_RunButton = new JButton("Run");
		m_RunButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				_runLaserAutoFocus();
			}
		});

		m_FindDefaultValueButton = new JButton("Find Default Values");
		m_FindDefaultValueButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				_retrieveDefaultValues();
			}
		});

		// Each row puts a label in column 0 and its control in column 1. Adding a row means
		// inserting the pair and incrementing row so later rows shift down.
		int row = 0;
		controlPanel.add(new JLabel("Start Z  (µm)", SwingConstants.LEFT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		controlPanel.add(m_StartZField, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		row++;
		controlPanel.add(new JLabel("End Z  (µm)", SwingConstants.LEFT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		controlPanel.add(m_EndZField, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		row++;
		controlPanel.add(new JLabel("Bottom Thickness (µm)", SwingConstants.LEFT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		controlPanel.add(m_BottomThicknessField, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		row++;
		controlPanel.add(new JLabel("Z Offset (µm)", SwingConstants.LEFT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		controlPanel.add(m_ZOffsetField, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		row++;
		controlPanel.add(new JLabel("Expected Number of Peaks", SwingConstants.LEFT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		controlPanel.add(m_NumberOfPeaksSpinner, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		row++;
		controlPanel.add(new JLabel("Expected Peak Number", SwingConstants.LEFT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		controlPanel.add(m_ExpectedPeakNumberSpinner, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		row++;
		
		controlPanel.add(m_PowerLabel, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		controlPanel.add(m_PowerSlider, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		row++;
		
		controlPanel.add(m_FindDefaultValueButton, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		controlPanel.add(m_RunButton, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
	}

	/**
	 * Does nothing without a current protocol or device. Otherwise it overwrites the bottom
	 * thickness field only when the device name differs from the last one seen, so calling it
	 * repeatedly keeps a value the user typed for the same device.
	 */
	public void refresh() {
		AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol();
		if (currentProtocol != null)
		{
			IDevice device = currentProtocol.getDevice();
			if (device != null)
			{
				Object result = null;
				String deviceName = device.getName();
				if (m_CurrentPlateName == null || !m_CurrentPlateName.equals(deviceName))
				{
					m_CurrentPlateName = deviceName;
					m_BottomThicknessField.setText("" + device.getBottomThickness_um());
				}
			}
		}
	}

	/**
	 * Parses the field text. Any parse failure is logged and yields -1.0, which callers receive
	 * like an ordinary value.
	 */
	public double getStartZ() {
		double retval = -1.0;
		String value = m_StartZField.getText();
		try {
			retval = Double.parseDouble(value);
		}
		catch (Exception e) {
			Debug.warn(this, "Failed to parse value '" + value + "' for start Z position");
		}

		return retval;
	}

	/**
	 * Same parse rule as getStartZ: unreadable text logs a warning and returns -1.0.
	 */
	public double getEndZ() {
		double retval = -1.0;
		String value = m_EndZField.getText();
		try {
			retval = Double.parseDouble(value);
		}
		catch (Exception e) {
			Debug.warn(this, "Failed to parse value '" + value + "' for end Z position");
		}

		return retval;
	}

	/**
	 * Parse-or--1.0 rule. This value is passed to psLaserAutoFocus directly rather than through
	 * LaserAutoFocusSetupUtil.
	 */
	public double getBottomThickness_um() {
		double retval = -1.0;
		String value = m_BottomThicknessField.getText();
		try {
			retval = Double.parseDouble(value);
		}
		catch (Exception e) {
			Debug.warn(this, "Failed to parse value '" + value + "' for bottom thickness");
		}

		return retval;
	}

	/**
	 * Parse-or--1.0 rule. An empty field also lands in the catch and gives -1.0.
	 */
	public double getZOffset() {
		double retval = -1.0;
		String value = m_ZOffsetField.getText();
		try {
			retval = Double.parseDouble(value);
		}
		catch (Exception e) {
			Debug.warn(this, "Failed to parse value '" + value + "' for Z offset");
		}

		return retval;
	}

	/**
	 * Returns the spinner's Integer value. It returns -1 only when the spinner has no value.
	 */
	public int getExpectedNumberOfPeaks() {
		int retval = -1;
		Object value = m_NumberOfPeaksSpinner.getValue();
		if (value != null) {
			retval = ((Integer)value).intValue();
		}

		return retval;
	}

	/**
	 * Converts the 1-based spinner value to a 0-based index, so spinner value 2 returns 1. It
	 * returns -1 only when the spinner has no value.
	 */
	public int getExpectedPeakNumber() {
		int retval = -1;
		Object value = m_ExpectedPeakNumberSpinner.getValue();
		if (value != null) {
			retval = ((Integer)value).intValue()-1;
		}

		return retval;
	}

	public boolean shouldMoveToCurrentZ() {
		return m_MoveToCurrentZCheckBox.isSelected();
	}
	
	/**
	 * Fraction kept by the slider listener; it is not re-read from the slider here.
	 */
	public double getPower(){
		return m_Power;
	}

	/**
	 * Checks for a protocol and a device first. Each failure reports to both the status line and
	 * an error dialog, then returns before any scanner call.
	 */
	private void _runLaserAutoFocus() {
		AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol();
		if (currentProtocol == null)
		{
			String title = "Laser Autofocus Problem";
			String msg = "The acquisition protocol is undefined.";
			m_MainFrame.displayStatus(title + ": " + msg);
			m_MainFrame.displayErrorMessage(title, msg);
			return;
		}
		if (currentProtocol.getDevice() == null)
		{
			String title = "Laser Autofocus Problem";
			String msg = "The plate/slide type is not defined in the acquisition protocol.";
			m_MainFrame.displayStatus(title + ": " + msg);
			m_MainFrame.displayErrorMessage(title, msg);
			return;
		}
		// Minimum exposure for autofocus comes from the application config, not from this dialog.
		double minAutoFocusExposureTime_sec = BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo().getMinAutoFocusExposureTime_secs();
		double bottomThickness_um = this.getBottomThickness_um();
		// Parameters must be stored in the util before psLaserAutoFocus runs. The peak index
		// passed here is 0-based.
		LaserAutoFocusSetupUtil.getSharedInstance().setParameters(
				this.getStartZ(),
				this.getEndZ(),
				this.getZOffset(),
				this.getExpectedPeakNumber(),
				this.getExpectedNumberOfPeaks(), 
				this.getPower());
		ICScanner icsServer = ICScanner.getSharedInstance();
		// Channel setup reflects whatever emission filter, excitation filter and camera exposure
		// the scanner has at this moment.
		ChannelSetupInfo channelSetupInfo = new ChannelSetupInfo(icsServer.getCurrentEmissionFilter().getFilterName(),
				icsServer.getCurrentExcitationFilter().getFilterName(),
				icsServer.getCamera().getExposure_sec());
		// The same bin factor is passed for both binning arguments.
		int binFactor = icsServer.getBinning();

		// Refuses to start while a scan is running or the robotics socket is active; in that case
		// it only shows a busy status.
		if (!m_MainFrame.getScanManager().isScanInProcess() && !RoboticsServerSocketManager.isActive()) {

			try {
				m_MainFrame.getScanManager().psLaserAutoFocus(channelSetupInfo, binFactor, binFactor, minAutoFocusExposureTime_sec, bottomThickness_um);
			}
			catch (CameraOutsideScanableAreaException e) {
				// intentionally ignored
			}
			catch (Exception e)
			{
				// The in-process flag is cleared first so the guard above does not block later
				// runs. After that come the status and log, the autofocus card's Z info refresh,
				// and recovery.
				m_MainFrame.getScanManager().setScanInProcess(false);
				m_MainFrame.displayStatus("Laser Autofocus failed", e.getMessage());
				Debug.warn(this, "Failed to run laser autofocus : ", e);
				BoxerAppWindow.getProtocolEditorWizardUI().getAutofocusCardPanel().refreshFirstChannelZPositionInfo();
				m_MainFrame.getScanManager().recoverFromException(e);
			}
		}
		else {
			m_MainFrame.displayStatus("System busy", "Cannot not run laser autofocus");
		}
	}

	/**
	 * Asks LaserAutoFocusSetupUtil for default parameters and writes them into the controls.
	 * Bottom thickness comes from the device, not from the util; without a device it is left as it
	 * is, as refresh leaves it.
	 */
	private void _retrieveDefaultValues() {
		LaserAutoFocusSetupUtil setupUtil = LaserAutoFocusSetupUtil.getSharedInstance();
		// Passing null asks the util to compute its defaults before the getters below read them.
		setupUtil.setDefaultParameters(null);
		double startZ_cc = setupUtil.getStartZ_cc();
		double endZ_cc = setupUtil.getEndZ_cc();
		IDevice device = ProtocolConfig.getCurrentProtocol().getDevice();
		int numPeaks = setupUtil.getExpectedNumPeaks();
		int peakNum = setupUtil.getExpectedPeakNum();
		double zOffset_um = setupUtil.getZOffset_um();
		double power = setupUtil.getPower_frac();
		// "%.0f" rounds to whole micrometres, so 1234.6 shows as "1235". The Z offset below keeps
		// one decimal.
		m_StartZField.setText("" + String.format("%.0f", startZ_cc));
		m_EndZField.setText("" + String.format("%.0f", endZ_cc));
		if (device != null) {
			m_BottomThicknessField.setText("" + String.format("%.0f", device.getBottomThickness_um()));
		}
		m_ZOffsetField.setText("" + String.format("%.1f", zOffset_um));
		m_NumberOfPeaksSpinner.setValue(new Integer(numPeaks));
		// The util holds a 0-based peak index; adding 1 converts it to the spinner's 1-based
		// value.
		m_ExpectedPeakNumberSpinner.setValue(new Integer(peakNum+1));
		// Truncates the power to a slider step, so 0.756 becomes 75. setValue fires the change
		// listener, which sets m_Power to 0.75 and updates the label.
		m_PowerSlider.setValue((int)(power*100.0));
	}

}
