/*
 * Edits one aspirate step of a liquid-handling protocol. Volume, flow rate and delay spinners, a
 * plate combo box and plate/bottle radio buttons each write straight into the
 * LiquidHandlingAspirateEvent held in m_CurrentEvent. updateGuiInfoFromIndexTreeNode must run
 * first, because every listener does nothing while m_CurrentEvent is null. During that load the
 * m_NotifyOtherGuy flag is cleared, so the values pushed into the widgets are not echoed back into
 * the event, and the flag is set again afterwards. Volume is snapped to multiples of 10 by
 * _getNearestValue on load and on edit, but flow rate only on edit. lockUI and unlockUI switch the
 * editing controls off and on together.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.data.LiquidHandlingAspirateEvent;
import com.api.applications.boxer.ui.panels.protocoleditor.LiquidHandingCardPanel;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.util.SortableVector;
import com.api.ui.UIUtility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//===========================================================================
public class EventAspirateCard extends LiquidHandlingCard {

	/**
	 * Values are whole numbers; the volume model starts at 50 within
	 * m_MinVolume_ul..m_MaxVolume_ul.
	 */
	private final BoxerNumberSpinner m_VolumeSpinner;
	private final BoxerNumberSpinner m_FlowRateSpinner;
	private final BoxerNumberSpinner m_DelaySpinner;

	private final JComboBox m_CompoundPlateComboBox;
	private final ButtonGroup m_CompoundGroup;
	private final JRadioButton m_CompoundPlateRadioButton;
	private final JRadioButton m_CompoundBottleRadioButton;

	/**
	 * Event being edited; null until the first tree node is loaded, and every listener checks for
	 * null before writing to it.
	 */
	private LiquidHandlingAspirateEvent m_CurrentEvent = null;
	/**
	 * Gate for the listeners: false while the constructor builds widgets and while
	 * updateGuiInfoFromIndexTreeNode copies the event into them, so those programmatic changes do
	 * not write back into the event.
	 */
	private boolean m_NotifyOtherGuy = false;

	/**
	 * Bounds and step for volume are shared by the spinner model, its tooltip, the clamping on
	 * load and the rounding in the listener, so changing one value here moves all four.
	 */
	private int m_MinVolume_ul = 10;
	private int m_MaxVolume_ul = 100;
	private int m_MinVolumeIncrement_ul = 10;

	/**
	 * HTML tooltip text used as the card tooltip and appended to the plate radio button and volume
	 * label tooltips.
	 */
	private String m_AspirationLocationToolTipText = "<HTML>When aspirating from the compound plate, the LH needle is positioned 1mm from the bottom of well,<BR>as calculated from (Bottom Height + Bottom Thickness + 1 mm)";

	// _getNearestValue =========================================================
	private int _getNearestValue(int p_RequestedValue, int p_increment) {
		// Rounds to the nearest multiple of p_increment, with halves going up, by dividing, adding
		// 0.5 and truncating with the int cast before scaling back. For example, 47 with step 10
		// gives 4.7+0.5=5.2, truncated to 5, so 50; 44 gives 4.9, truncated to 4, so 40; 45 gives
		// exactly 5.0, so 50.
		double d_value = p_RequestedValue;
		double d_inc = p_increment;
		double d_rounded = d_inc * (int) (0.5 + d_value / d_inc);

		return (int) d_rounded;
	};

	// Constructor =============================================================
	public EventAspirateCard(LiquidHandingCardPanel p_ParentPanel) {
		super(p_ParentPanel);

		setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Aspirate Parameters"),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));

		setToolTipText(m_AspirationLocationToolTipText);

		// All spinners share this 100-pixel-wide size; setting maximum, minimum and preferred
		// alike keeps the grid from stretching or shrinking them.
		Dimension spinnerDimension = new Dimension(100,
				UIUtility.getDefaultWidgetHeight());

		BoxerSpinnerNumberModel spinnerModel = new BoxerSpinnerNumberModel(50,
				m_MinVolume_ul, m_MaxVolume_ul, m_MinVolumeIncrement_ul);
		m_VolumeSpinner = new BoxerNumberSpinner(spinnerModel);
		m_VolumeSpinner
				.setToolTipText("Select an apiration volume in "
						+ m_MinVolumeIncrement_ul
						+ " ul increments. Min volume=" + m_MinVolume_ul
						+ ", max volume=" + m_MaxVolume_ul + " ul");
		m_VolumeSpinner.setMaximumSize(spinnerDimension);
		m_VolumeSpinner.setMinimumSize(spinnerDimension);
		m_VolumeSpinner.setPreferredSize(spinnerDimension);
		m_VolumeSpinner.enforceLimits(true);
		// Rounds whatever was typed or stepped to a 10 ul multiple, stores it in the event, then
		// writes it back to the spinner, so a typed 73 becomes 70 in both. Any change event raised
		// by that setValue rounds an already-rounded value to itself, so the loop stops at once.
		m_VolumeSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (m_NotifyOtherGuy == true && m_CurrentEvent != null) {
					Integer value_Integer = (Integer) m_VolumeSpinner.getValue();
					int nearestValue_ul = _getNearestValue(value_Integer.intValue(),
							m_MinVolumeIncrement_ul);

					// Notify the node object
					m_CurrentEvent.setVolume_ul(nearestValue_ul);
					m_VolumeSpinner.setValue(nearestValue_ul);
				}
			}
		});

		// Flow-rate bounds come from the application config and are cast to int, which drops any
		// fraction; the default is 50 and the step is 10.
		BoxerSpinnerNumberModel spinnerModel2 = new BoxerSpinnerNumberModel(50, // Default
				// Value
				(int) BoxerConfigEngine.getSharedInstance()
						.getBoxerApplicationConfigInfo()
						.getLiquidHandlingMinFlowRate(), // min
				(int) BoxerConfigEngine.getSharedInstance()
						.getBoxerApplicationConfigInfo()
						.getLiquidHandlingMaxFlowRate(), // max
				10); // step

		m_FlowRateSpinner = new BoxerNumberSpinner(spinnerModel2);
		m_FlowRateSpinner.setMaximumSize(spinnerDimension);
		m_FlowRateSpinner.setMinimumSize(spinnerDimension);
		m_FlowRateSpinner.setPreferredSize(spinnerDimension);
		m_FlowRateSpinner.enforceLimits(true);
		m_FlowRateSpinner
				.setToolTipText("Aspiration flow rate in ul/sec. The pump is calibrated and tested at 90 ul/sec");
		// Snaps the flow rate to a multiple of 10 in the same way as volume, so 86 becomes 90 in
		// both the event and the spinner.
		m_FlowRateSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (m_NotifyOtherGuy == true && m_CurrentEvent != null) {
					Integer value_Integer = (Integer) m_FlowRateSpinner.getValue();
					int nearestValue_ul = _getNearestValue(value_Integer.intValue(), 10);

					// Notify the node object
					m_CurrentEvent.setFlowRate(nearestValue_ul);
					m_FlowRateSpinner.setValue(nearestValue_ul);

					// Notify the node object
					m_CurrentEvent.setFlowRate(nearestValue_ul);

				}
			}
		});

		// Delay runs from 0 to 20 seconds in steps of 1 and starts at 0.
		BoxerSpinnerNumberModel spinnerModel3 = new BoxerSpinnerNumberModel(0, // Default
				// Value
				0, // min
				20, // max
				1); // step

		// The editor's text field is made editable so that a delay can be typed as well as
		// stepped.
		m_DelaySpinner = new BoxerNumberSpinner(spinnerModel3);
		((JSpinner.DefaultEditor) m_DelaySpinner.getEditor()).getTextField()
				.setEditable(true);
		m_DelaySpinner.setMaximumSize(spinnerDimension);
		m_DelaySpinner.setMinimumSize(spinnerDimension);
		m_DelaySpinner.setPreferredSize(spinnerDimension);
		m_DelaySpinner
				.setToolTipText("Delay time immediately before the start of apiration.");
		m_DelaySpinner.enforceLimits(true);
		// Delay needs no rounding because its step is 1; the spinner value is unboxed and passed
		// straight to the event.
		m_DelaySpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (m_NotifyOtherGuy == true && m_CurrentEvent != null) {
					Integer value_Integer = (Integer) m_DelaySpinner.getValue();
					int delay_sec = value_Integer;
					// Notify the node object
					m_CurrentEvent.setDelay_sec(delay_sec);
				}
			}
		});

		Dimension comboBoxDimension = new Dimension(160,
				UIUtility.getDefaultWidgetHeight());

		// Filled with Plate objects from the parent's plate list; the event stores only the
		// selected plate's name.
		m_CompoundPlateComboBox = new JComboBox();
		m_CompoundPlateComboBox.setMaximumSize(comboBoxDimension);
		m_CompoundPlateComboBox.setMinimumSize(comboBoxDimension);
		m_CompoundPlateComboBox.setPreferredSize(comboBoxDimension);
		_initializePlateComboBox();
		// Stores the selected plate's name; updateGuiInfoFromIndexTreeNode later maps that name
		// back to a Plate through findPlateByName.
		m_CompoundPlateComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (m_NotifyOtherGuy == true && m_CurrentEvent != null) {
					Plate selectedPlate = (Plate) m_CompoundPlateComboBox
							.getSelectedItem();
					String plateName = selectedPlate.getName();

					m_CurrentEvent.setCompoundPlateName(plateName);
				}
			}
		});

		// The group makes the two radio buttons mutually exclusive; plate is selected by default.
		m_CompoundGroup = new ButtonGroup();

		m_CompoundPlateRadioButton = new JRadioButton("Compound Plate");
		m_CompoundPlateRadioButton.setSelected(true);
		m_CompoundPlateRadioButton
				.setToolTipText("<HTML>Aspirate reagents from a compound plate rather than a bottle.<BR>"
						+ m_AspirationLocationToolTipText);
		// Both button listeners write both flags from the current button states, so after a click
		// the event's plate and bottle flags mirror the group. m_CompoundBottleRadioButton is
		// assigned only below, but it is read only when an action fires, by which time it is set.
		m_CompoundPlateRadioButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (m_NotifyOtherGuy == true && m_CurrentEvent != null) {
					m_CurrentEvent.setCompoundPlateSelected(m_CompoundPlateRadioButton
							.isSelected());
					m_CurrentEvent.setCompoundBottlSelected(m_CompoundBottleRadioButton
							.isSelected());
				}
			}
		});

		m_CompoundBottleRadioButton = new JRadioButton("Compound Bottle");
		m_CompoundBottleRadioButton
				.setToolTipText("<HTML>Obtain reagents from a compound bottle rather than a plate.");
		m_CompoundBottleRadioButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (m_NotifyOtherGuy == true && m_CurrentEvent != null) {
					m_CurrentEvent.setCompoundPlateSelected(m_CompoundPlateRadioButton
							.isSelected());
					m_CurrentEvent.setCompoundBottlSelected(m_CompoundBottleRadioButton
							.isSelected());
				}
			}
		});

		m_CompoundGroup.add(m_CompoundPlateRadioButton);
		m_CompoundGroup.add(m_CompoundBottleRadioButton);

		this.setLayout(new BorderLayout());

		// Volume, flow rate and delay sit in three grid rows of label, spinner and unit label,
		// with row as the row counter.
		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new GridBagLayout());
		centerPanel.setBorder(new EtchedBorder());

		this.add(centerPanel, BorderLayout.CENTER);

		int row = 0;

		JLabel volumeLabel = new JLabel("Volume: ", SwingUtilities.RIGHT);
		volumeLabel
				.setToolTipText("<HTML>Volume of fluid to draw into the needle.<BR>"
						+ m_AspirationLocationToolTipText);
		centerPanel.add(volumeLabel, new GridBagConstraints(0, row, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(1, 1, 1, 1), 0, 0));
		centerPanel.add(m_VolumeSpinner, new GridBagConstraints(1, row, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		centerPanel.add(new JLabel(" \u00b5L", SwingUtilities.LEFT),
				new GridBagConstraints(2, row, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(1, 1, 1, 1), 0, 0));

		row++;

		JLabel flowRateLabel = new JLabel("Flow Rate: ", SwingUtilities.RIGHT);
		centerPanel.add(flowRateLabel, new GridBagConstraints(0, row, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(1, 1, 1, 1), 0, 0));
		centerPanel.add(m_FlowRateSpinner, new GridBagConstraints(1, row, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		centerPanel.add(new JLabel(" \u00b5L/sec", SwingUtilities.LEFT),
				new GridBagConstraints(2, row, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(1, 1, 1, 1), 0, 0));

		row++;

		JLabel delayLabel = new JLabel("Delay: ", SwingUtilities.RIGHT);
		delayLabel
				.setToolTipText("A delay may be needed after aspiration to allow viscous fluids to fill the needle.");
		centerPanel.add(delayLabel, new GridBagConstraints(0, row, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(1, 1, 1, 1), 0, 0));
		centerPanel.add(m_DelaySpinner, new GridBagConstraints(1, row, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		centerPanel.add(new JLabel(" sec", SwingUtilities.LEFT),
				new GridBagConstraints(2, row, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(1, 1, 1, 1), 0, 0));

		// The compound panel is built but not added to the card.
		JPanel compoundPanel = new JPanel();
		compoundPanel.setLayout(new GridBagLayout());
		compoundPanel.setBorder(new CompoundBorder(new EtchedBorder(),
				new EmptyBorder(40, 00, 40, 0)));

		// Two grid rows: the plate button beside the combo box, then the bottle button.
		int row2 = 0;

		compoundPanel
				.add(m_CompoundPlateRadioButton, new GridBagConstraints(0,
						row2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.BOTH, new Insets(1, 1, 1, 1),
						0, 0));
		compoundPanel.add(m_CompoundPlateComboBox, new GridBagConstraints(1,
				row2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

		row2++;

		compoundPanel.add(m_CompoundBottleRadioButton,
				new GridBagConstraints(0, row2, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(1, 1, 1, 1), 0, 0));

		// Listeners become live only now, after every widget exists, and they still do nothing
		// until an event is loaded.
		m_NotifyOtherGuy = true;
	};

	// _initializePlateComboBox ==================================================
	private void _initializePlateComboBox() {
		// A null list leaves the combo box empty; the plate list is read only here, once, at
		// construction.
		SortableVector plates = m_ParentPanel.getPlateList();
		if (null != plates) {
			for (int i = 0; i < plates.size(); i++) {
				Plate currPlate = (Plate) plates.elementAt(i);
				m_CompoundPlateComboBox.addItem(currPlate);
			}
		}
	}

	// updateGuiInfoFromIndexTreeNode
	// ===============================================
	// The GUI is associated with a selected node on the tree
	@Override
	public void updateGuiInfoFromIndexTreeNode(
			LiquidHandingIndexTreeNode p_IndexTreeNode) {

		// Disable all GUI notifications in order to update contents
		// from the current event node (m_CurrentEvent).
		m_NotifyOtherGuy = false;
		// The node's value must be a LiquidHandlingAspirateEvent, or the cast throws
		// ClassCastException.
		m_CurrentEvent = (LiquidHandlingAspirateEvent) p_IndexTreeNode
				.getValue();

		// The stored volume is clamped to 10..100 and rounded to a 10 ul step, then written back
		// into the event so the event and spinner agree: 7 becomes 10, 130 becomes 100 and 63
		// becomes 60.
		int volume = (new Integer(m_CurrentEvent.getVolume_ul())).intValue();
		if (volume < m_MinVolume_ul) {
			volume = m_MinVolume_ul;
		}
		if (volume > m_MaxVolume_ul) {
			volume = m_MaxVolume_ul;
		}
		int nearestVolume = _getNearestValue(volume, m_MinVolumeIncrement_ul);
		m_VolumeSpinner.setValue(nearestVolume);
		m_CurrentEvent.setVolume_ul(nearestVolume);

		// Flow rate and delay are copied as stored, with no clamping or rounding here.
		Integer flowRate = new Integer(m_CurrentEvent.getFlowRate());
		m_FlowRateSpinner.setValue(flowRate);

		Integer delay = new Integer(m_CurrentEvent.getDelay_sec());
		m_DelaySpinner.setValue(delay);

		String plateName = m_CurrentEvent.getCompoundPlateName();
		// The stored name is mapped back to a Plate from the parent panel so it can be selected;
		// any action event this raises is ignored because the flag is false.
		m_CompoundPlateComboBox
				.setSelectedItem(m_ParentPanel.findPlateByName(plateName));

		// setSelected fires no action event, so copying the flags into the buttons leaves the
		// event untouched.
		m_CompoundPlateRadioButton.setSelected(m_CurrentEvent
				.isCompoundPlateSelected());
		m_CompoundBottleRadioButton.setSelected(m_CurrentEvent
				.isCompoundBottlSelected());

		// Enable GUI notification
		m_NotifyOtherGuy = true;
	};

	// lockUI ==================================================================
	@Override
	public void lockUI() {
		// Disables all six editing controls; unlockUI re-enables the same six.
		m_VolumeSpinner.setEnabled(false);
		m_FlowRateSpinner.setEnabled(false);
		m_DelaySpinner.setEnabled(false);

		m_CompoundPlateComboBox.setEnabled(false);
		m_CompoundPlateRadioButton.setEnabled(false);
		m_CompoundBottleRadioButton.setEnabled(false);
	}

	// unlockUI ================================================================
	@Override
	public void unlockUI() {
		m_VolumeSpinner.setEnabled(true);
		m_FlowRateSpinner.setEnabled(true);
		m_DelaySpinner.setEnabled(true);

		m_CompoundPlateComboBox.setEnabled(true);
		m_CompoundPlateRadioButton.setEnabled(true);
		m_CompoundBottleRadioButton.setEnabled(true);
	}
}; // class EventAspirateCard
