/*
 * Edits the wash volume of one LiquidHandlingWashEvent through a single spinner.
 * updateGuiInfoFromIndexTreeNode loads the event with the m_NotifyOtherGuy flag cleared. Once a
 * node is loaded, the spinner listener writes later edits back to the event. Volumes are kept
 * between 1000 and 25000 ul in 100 ul steps both on load and on edit.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling;

import com.api.applications.boxer.data.LiquidHandlingWashEvent;
import com.api.applications.boxer.ui.panels.protocoleditor.LiquidHandingCardPanel;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.ui.UIUtility;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//===========================================================================
public class EventWashCard extends LiquidHandlingCard {

	private final BoxerNumberSpinner m_VolumeSpinner;
	private LiquidHandlingWashEvent m_CurrentEvent = null;
	private boolean m_NotifyOtherGuy = false;
	/**
	 * Volume bounds, start value and step in ul. They must stay declared before toolTipText,
	 * because field initializers run in textual order and the text reads m_MinVolume and
	 * m_MaxVolume.
	 */
	private int m_MinVolume = 1000, m_MaxVolume = 25000, m_InitialVolume = 1000;
	private int m_VolumeInc = 100;

	private String toolTipText = "<HTML>Move the tip to the washing position and pump the requested amount of fluid from the wash bottle.<BR>Wash volumes may be between "
			+ m_MinVolume + " and " + m_MaxVolume + " ul";

	// _getNearestVol =========================================================
	private int _getNearestVol(int _in_FromUserVol) {
		// Rounds to the nearest multiple of m_VolumeInc, with halves going up: 1234 gives
		// 12.34+0.5=12.84, truncated to 12, so 1200; 1250 gives 13.0, so 1300.
		double d_in = _in_FromUserVol;
		double d_inc = m_VolumeInc;
		double d_vol = (int) (0.5 + (d_in / d_inc));
		d_vol *= (d_inc);
		int v_nnet = (int) d_vol;
		return (v_nnet);
	}

	// Constructor =============================================================
	public EventWashCard(LiquidHandingCardPanel p_ParentPanel) {
		super(p_ParentPanel);

		setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Wash Parameters"),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));

		Dimension spinnerDimension = new Dimension(100,
				UIUtility.getDefaultWidgetHeight());

		BoxerSpinnerNumberModel volume_model = new BoxerSpinnerNumberModel(
				m_InitialVolume, m_MinVolume, m_MaxVolume, m_VolumeInc);

		m_VolumeSpinner = new BoxerNumberSpinner(volume_model);
		m_VolumeSpinner.setMaximumSize(spinnerDimension);
		m_VolumeSpinner.setMinimumSize(spinnerDimension);
		m_VolumeSpinner.setPreferredSize(spinnerDimension);
		m_VolumeSpinner.setToolTipText(toolTipText);
		m_VolumeSpinner.enforceLimits(true);
		// Rounds the spinner value to a 100 ul step and stores it in both the event and the
		// spinner; a re-raised change event rounds the rounded value to itself and stops.
		m_VolumeSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (m_NotifyOtherGuy == true && m_CurrentEvent != null) {
					Integer v_in = (Integer) m_VolumeSpinner.getValue();
					int volume_ul = _getNearestVol(v_in);
					m_CurrentEvent.setVolume_ul(_getNearestVol(volume_ul));
					m_VolumeSpinner.setValue(volume_ul);
				}
			}
		});

		// The single row of label, spinner and unit label is laid out directly on the card.
		this.setLayout(new GridBagLayout());

		int v_row = 0;

		JLabel wash_volume = new JLabel("Wash Volume: ", SwingUtilities.RIGHT);
		wash_volume.setToolTipText(toolTipText);
		this.add(wash_volume, new GridBagConstraints(0, v_row, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(1, 1, 1, 1), 0, 0));

		this.add(m_VolumeSpinner, new GridBagConstraints(1, v_row, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(1, 1, 1, 1), 0, 0));
		this.add(new JLabel(" \u00b5L", SwingUtilities.LEFT),
				new GridBagConstraints(2, v_row, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(1, 1, 1, 1), 0, 0));

		// Listeners act only from here on, and even then only after an event is loaded.
		m_NotifyOtherGuy = true;
	};

	// updateGuiInfoFromIndexTreeNode
	// ===============================================
	// The GUI is associated with a selected node on the tree
	@Override
	public void updateGuiInfoFromIndexTreeNode(
			LiquidHandingIndexTreeNode p_IndexTreeNode) {

		// Disable all GUI notifications in order to update contents
		// from the current event node (m_CurrentEvent).
		m_NotifyOtherGuy = false;
		// The cast throws ClassCastException unless the node holds a LiquidHandlingWashEvent.
		m_CurrentEvent = (LiquidHandlingWashEvent) p_IndexTreeNode.getValue();

		// The stored volume is clamped to 1000..25000 and then rounded, and the result is written
		// back so the event matches the spinner: 500 becomes 1000, 30000 becomes 25000 and 4460
		// becomes 4500.
		int volume = (new Integer(m_CurrentEvent.getVolume_ul())).intValue();
		if (volume < m_MinVolume) {
			volume = m_MinVolume;
		}
		if (volume > m_MaxVolume) {
			volume = m_MaxVolume;
		}

		volume = _getNearestVol(volume);
		m_CurrentEvent.setVolume_ul(volume);
		m_VolumeSpinner.setValue(volume);

		// Enable GUI notification
		m_NotifyOtherGuy = true;
	};

	// lockUI ==================================================================
	@Override
	public void lockUI() {
		// The volume spinner is the only control to lock; unlockUI reverses this.
		m_VolumeSpinner.setEnabled(false);
	}

	// unlockUI ================================================================
	@Override
	public void unlockUI() {
		m_VolumeSpinner.setEnabled(true);
	}
}; // class EventWashCard
