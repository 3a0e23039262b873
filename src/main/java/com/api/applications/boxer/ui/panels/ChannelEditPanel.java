/*
 * Swing form for one imaging channel (a Wavelength). It covers label, excitation and emission
 * filters, target type, exposure, AF offset, image mode and a nested image-parameters panel; on
 * confocal systems it adds open aperture, laser power and aperture controls, plus edge confocal
 * controls when licensed. updateGuiInfoFromChannel pushes a channel into the controls with
 * m_IsListening cleared so listeners ignore those programmatic changes, and
 * retrieveChannelInfoFromGui reads the controls back into a Wavelength. Many listeners build a
 * scratch Wavelength from the current controls to validate a new selection or exposure and revert
 * or correct it. The edge width is held in m_Edge_width_rows, where -1 means default, and is
 * stored per channel index in NonProtocolModel.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.Polychroic;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.ui.components.userdefined.ApertureSpinner;
import com.api.applications.boxer.ui.components.userdefined.EmFilterComboBoxModel;
import com.api.applications.boxer.ui.components.userdefined.ExFilterComboBoxModel;
import com.api.applications.boxer.ui.components.userdefined.ExposureSpinner;
import com.api.applications.boxer.ui.components.userdefined.ImageTypeBaseComboBox;
import com.api.applications.boxer.ui.components.userdefined.TargetTypeComboBoxModel;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.utils.ProtocolFormatters;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberEditor;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.applications.BaseApplication;
import com.api.icsconnector.data.LensIdMap;
import com.api.icsconnector.data.UserDefinedWavelength;
import com.api.icsconnector.hardware.ICFilterWheel;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.ui.components.ComboBoxItem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Re-fires property changes from the nested params panel under its own name, so callers can listen
 * on this panel alone.
 */
public class ChannelEditPanel extends JPanel implements PropertyChangeListener
{
	private JTextField m_LabelField;
	private JComboBox<ComboBoxItem> m_EmComboBox;
	private JComboBox<ComboBoxItem> m_ExComboBox;
	private JComboBox<ComboBoxItem> m_TargetTypeComboBox;
	private ExposureSpinner m_ExpSpinner;
	private JComboBox<ComboBoxItem> m_ImageTypeComboBox;

	/**
	 * Nested editor for mode-specific parameters; it is switched with show(modeName) and reads and
	 * writes the same Wavelength as this panel.
	 */
	private ImgParamsEditorPanel m_ImgParamsPanel;

	/**
	 * Confocal-only controls, from here to m_ApertureSpinnerLabel; they stay null on widefield
	 * systems, which is why reads of them are guarded or confined to confocal paths.
	 */
	private JCheckBox m_OpenAperture;
	private BoxerNumberSpinner m_LaserPowerSpinner;
	private ApertureSpinner m_ApertureSpinner;
	private JLabel m_ApertureSpinnerLabel;
	private BoxerNumberSpinner m_AFOffsetSpinner;
	/**
	 * Edge confocal controls; null unless the scanner reports edge confocal as licensed.
	 */
	private JCheckBox m_EdgeConfocalMode;
	private JLabel m_EdgeConfocalRowsLabel;
	private BoxerNumberSpinner m_EdgeConfocalRows;

	/**
	 * Cleared while values are set programmatically so the change and item listeners return early
	 * instead of validating or reverting; always restored in a finally block.
	 */
	private boolean m_IsListening = true;
	/**
	 * Until set, _updateAperture forces the aperture spinner to 3.0 AU instead of applying a row
	 * count; it is set by loading a closed-aperture channel or toggling the open aperture box.
	 */
	private boolean m_IsInitialized = false;
	/**
	 * Recomputed from the assembled wave on every _retrieveChannelInfoFromGui call, and read when
	 * enabling the edge confocal controls.
	 */
	private boolean m_EdgeConfocalIsAllowed = false;

	/**
	 * User-chosen edge width in rows for the current channel; -1 means use the default, and any
	 * aperture spinner change resets it to -1.
	 */
	private int m_Edge_width_rows = -1;

	//========================================================================

	public ChannelEditPanel()
	{
		_init();
	}

	//========================================================================

	@Override
	public void propertyChange(PropertyChangeEvent p_Event)
	{
		// Forwards the event with this panel as the new source; it is registered only for the
		// params panel's EDITZSTACK property.
		firePropertyChange(p_Event.getPropertyName(), p_Event.getOldValue(), p_Event.getNewValue());
	}

	//========================================================================

	private void setConfocalRowsDisplayValue(final int rows)
	{
		// Adjust the rows to the current channel settings and lens
		int adjusted_rows = NonProtocolModel.getAdjustedEdgeConfocalRows(rows, _retrieveChannelInfoFromGui(null, false), ScanManager.getSharedInstance().getCurrentLens().getId());

		// Without this guard, setValue would re-enter the rows listener, which would store the
		// adjusted figure as the user's own edge width and call back into this method.
		this.m_IsListening = false;
			try
			{
				// The edge width spinner only exists when edge confocal is licensed
				if(this.m_EdgeConfocalRows != null)
				{
					this.m_EdgeConfocalRows.setValue(adjusted_rows);
				}
			}
			finally
			{
				this.m_IsListening = true;
			}
	}

	//========================================================================

	public void updateGuiInfoFromChannel(Wavelength p_Wave)
	{
		// A null channel leaves every control unchanged.
		if(p_Wave == null)
		{
			return;
		}

		// Listeners stay off for the whole load, so selecting filters or a mode does not trigger
		// validation, reverts or exposure correction against a half-loaded form.
		m_IsListening = false;
		try
		{
			// A closed aperture marks the panel initialized so _updateAperture applies the
			// channel's stored rows rather than the 3.0 AU default.
			if(p_Wave.getOpenAperture() == false)
			{
				m_IsInitialized = true;
			}
			String p_ExFilterName = p_Wave.getExFilterName();

			m_LabelField.setText(p_Wave.getLabel_Em());
			m_EmComboBox.getModel().setSelectedItem(new ComboBoxItem(p_Wave.getEmFilterName()));
			m_ExComboBox.getModel().setSelectedItem(new ComboBoxItem(p_ExFilterName));
			// Target type and image mode are selected by their raw values, while the filter names
			// are wrapped in ComboBoxItem.
			m_TargetTypeComboBox.getModel().setSelectedItem(p_Wave.getTargetType());

			m_ExpSpinner.setValue(p_Wave.getExposure_sec());
			final String name = p_Wave.getImageModeName();
			m_ImageTypeComboBox.getModel().setSelectedItem(name);
			// The params panel is switched to the mode's view before being filled from the
			// channel.
			m_ImgParamsPanel.show(name);
			m_ImgParamsPanel.updateGuiInfoFromChannel(p_Wave);

			m_AFOffsetSpinner.setValue(p_Wave.getFocusOffset_um());

			// On widefield systems, the following parameters should not be
			// updated as they cannot be modified
			if(BaseApplication.getInstance().isConfocal())
			{
				m_LaserPowerSpinner.setValue(Double.valueOf(p_Wave.getLaser_power_pct()));
				m_OpenAperture.setSelected(p_Wave.getOpenAperture());
				// Reads the filters back from the controls, so it has to follow the filter
				// selection above; it also enables or disables the aperture controls and clamps
				// exposure.
				_adjustForBrightfield();
				_updateAperture(p_Wave, p_Wave.getAperture_rows());

				// Loaded only after _updateAperture, because the aperture spinner listener resets
				// m_Edge_width_rows to -1 on every change and would otherwise discard the stored
				// width. The array is indexed by the channel's index.
				m_Edge_width_rows = NonProtocolModel.getInstance().getEdgeConfocalRows()[p_Wave.getIndex()];
				_updateEdgeConfocalRows(p_Wave);
			}
		}
		finally
		{
			m_IsListening = true;
		}
	}

	//========================================================================

	private void _updateEdgeConfocalRows(Wavelength p_Wave)
	{
		// Does nothing unless edge confocal is licensed; the rows spinner is enabled only when the
		// aperture is closed and edge mode is checked.
		if(m_EdgeConfocalMode != null)
		{
			m_EdgeConfocalMode.setSelected(p_Wave.getEdgeConfocalMode());
			setConfocalRowsDisplayValue(m_Edge_width_rows);

			boolean enabled = !p_Wave.getOpenAperture() && m_EdgeConfocalMode.isSelected();
			m_EdgeConfocalRows.setEnabled(enabled);
			m_EdgeConfocalRowsLabel.setEnabled(enabled);
		}
	}

	//========================================================================

	private int _getEdgeConfocalRows(Wavelength p_Wave)
	{
		// Returns the stored edge width, or the wave's aperture rows when none is set; for
		// example, with -1 stored and 7 aperture rows it returns 7.
		int rows = m_Edge_width_rows;

		if(rows < 0)
		{
			rows = p_Wave.getAperture_rows();
		}

		return rows;
	}

	//========================================================================

	private void _adjustForBrightfield()
	{
		// Brightfield is detected only by an excitation filter named exactly "Brightfield"; a null
		// name counts as not brightfield.
		final Wavelength wave = _retrieveChannelInfoFromGui(null, false);
		String exfiltername = wave.getExFilterName();
		boolean isbrightfield = (exfiltername != null) && exfiltername.equals("Brightfield");

		m_LaserPowerSpinner.setEnabled(!isbrightfield);
		m_OpenAperture.setEnabled(!isbrightfield);

		if(m_EdgeConfocalMode != null)
		{
			// Edge confocal can be enabled only when the last assembled wave allowed it and the
			// channel is not brightfield.
			m_EdgeConfocalMode.setEnabled(m_EdgeConfocalIsAllowed && (!isbrightfield));
		}

		// Allow enable of the aperture only when a lens has been selected and a valid value
		// exists in the lens tables
		boolean apertureenabled = _lensIsValid() && (!isbrightfield) && (m_OpenAperture.isSelected() == false);
		m_ApertureSpinner.setEnabled(apertureenabled);
		m_ApertureSpinnerLabel.setEnabled(apertureenabled);

		// Adjust minimum exposure if brightfield is now selected
		BoxerConfigEngine engine = BoxerConfigEngine.getSharedInstance();
		BoxerApplicationConfigInfo info = engine.getBoxerApplicationConfigInfo();
		final double mintime = info.getMinExposureTime_secs(exfiltername);
		// The value is raised before the minimum is changed, so the spinner never holds a value
		// below its new minimum; for example, a minimum of 0.05 with a current 0.01 sets the value
		// to 0.05 and then the minimum to 0.05. A lower minimum leaves the value unchanged.
		double val = ((Double) m_ExpSpinner.getValue()).doubleValue();
		m_ExpSpinner.setValue(Math.max(mintime, val));
		m_ExpSpinner.setMinimum(mintime);
	}

	//========================================================================

	public Wavelength retrieveChannelInfoFromGui(Wavelength p_Wave)
	{
		// Writes the controls into the given channel and also saves its edge width to
		// NonProtocolModel.
		return _retrieveChannelInfoFromGui(p_Wave, true);
	}

	//========================================================================

	// SIDE EFFECT:  Updates m_EdgeConfocalIsAllowed and, when requested, the stored edge confocal rows
	private Wavelength _retrieveChannelInfoFromGui(Wavelength p_Wave, boolean update_stored_edge_rows)
	{
		Wavelength wave = p_Wave;
		// A null argument yields a scratch default wave, open and without edge mode, used by
		// listeners only for validation; update_stored_edge_rows is then irrelevant because
		// storage also requires a real channel.
		if(wave == null)
		{
			wave = Wavelength.getDefaultWavelength();
			wave.setOpenAperture(true);
			wave.setEdgeConfocalMode(false);
			m_EdgeConfocalIsAllowed = false;
		}

		// Captured before the index is reset to 0 below; the edge width is stored under this
		// original index.
		final int index = wave.getIndex();

		// The channel's wheel name, if it has one, refers to a user-defined wavelength; if the
		// chosen filters no longer match that definition's pair, the channel counts as edited.
		final String wheel_name_preserved_by_changing_chan_defaults = wave.getName();

		final String new_ex_filter_name = m_ExComboBox.getModel().getSelectedItem().toString();
		final String new_em_filter_name = m_EmComboBox.getModel().getSelectedItem().toString();

		UserDefinedWavelength old_udw = null;
		boolean wheel_edited = false;
		if(wheel_name_preserved_by_changing_chan_defaults != null)
		{
			BoxerConfigEngine engine = BoxerConfigEngine.getSharedInstance();
			old_udw = engine.getUserDefinedWavelengthConfigInfo().getUserDefinedWavelengthByName(wheel_name_preserved_by_changing_chan_defaults);
			if(old_udw != null)
			{
				// For example, a definition with excitation A and emission B, with A and C now
				// selected, gives wheel_edited true.
				wheel_edited = !(new_ex_filter_name.equals(old_udw.getExFilterName()) && new_em_filter_name.equals(old_udw.getEmFilterName()));
			}
		}

		wave.setLabel(m_LabelField.getText());
		if(wheel_edited)
		{
			// Wheel has been user-modified, so wiping name
			wave.setUser_defined(false);
			wave.setName(null);
			// An edited channel with no label of its own keeps its old name as a label with an
			// asterisk appended, for example "DAPI" becomes "DAPI*".
			if((wave.getLabel(false) == null || wave.getLabel(false).isEmpty()) && wheel_name_preserved_by_changing_chan_defaults != null)
			{
				wave.setLabel(wheel_name_preserved_by_changing_chan_defaults + "*");
			}
		}

		wave.setExFilterName(new_ex_filter_name);
		// Filter wavelengths in nm are looked up from the names; true selects the excitation wheel
		// and false the emission wheel.
		wave.setExFilterWavelength_nm(ICFilterWheel.getFilterWavelength_nm(new_ex_filter_name, true));
		wave.setEmFilterName(new_em_filter_name);
		wave.setEmFilterWavelength_nm(ICFilterWheel.getFilterWavelength_nm(new_em_filter_name, false));

		wave.setTargetType(m_TargetTypeComboBox.getSelectedItem().toString());

		wave.setExposure_sec(((Double) m_ExpSpinner.getValue()));

		wave.setImageModeName(m_ImageTypeComboBox.getModel().getSelectedItem().toString());
		// Mode parameters are validated and corrected on the wave before the params panel writes
		// its values into it.
		m_ImgParamsPanel.validateAndCorrect(wave);
		m_ImgParamsPanel.retrieveChannelInfoFromGui(wave);

		wave.setIndex(0);

		wave.setFocusOffset_um(((Double) m_AFOffsetSpinner.getValue()));

		// Open aperture forces edge mode off; the aperture, shown in AU, is converted to rows
		// using the excitation filter because the stored value is in rows.
		if((m_OpenAperture != null) && (m_ApertureSpinner != null))
		{
			wave.setOpenAperture(m_OpenAperture.isSelected());
			if(wave.getOpenAperture())
			{
				wave.setEdgeConfocalMode(false);
			}
			// The file should save the aperture in rows
			wave.setAperture_rows(ApertureSpinner.apertureToRows(false, new_ex_filter_name, ((Double) m_ApertureSpinner.getValue())));
		}
		else
		{
			// Widefield channels are always saved as open aperture, using the configured
			// open-aperture row count.
			wave.setOpenAperture(true);
			wave.setEdgeConfocalMode(false);
			wave.setAperture_rows(BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo().getOpenApertureNumRows());
		}

		// Evaluated after the aperture fields are set, since the result may depend on them.
		m_EdgeConfocalIsAllowed = wave.allowsEdgeConfocalMode();

		if(m_EdgeConfocalMode != null)
		{
			// The edge checkbox is read after the open-aperture box, so a checked edge mode wins
			// and closes the aperture in the saved wave.
			wave.setEdgeConfocalMode(m_EdgeConfocalMode.isSelected());
			if(wave.getEdgeConfocalMode())
			{
				wave.setOpenAperture(false);
			}
			// Only real channels write their edge width; scratch validation waves never touch the
			// stored model.
			if(p_Wave != null && update_stored_edge_rows)
			{
				NonProtocolModel.getInstance().setEdgeConfocalRows(index, m_Edge_width_rows);
			}
		}

		if(m_LaserPowerSpinner != null)
		{
			// The percentage is truncated to an int, so a spinner value of 55.0 saves 55.
			wave.setLaser_power_pct(((Double) m_LaserPowerSpinner.getValue()).intValue());
		}
		else
		{
			// For widefield systems, Wavelength requires a power_pct
			wave.setLaser_power_pct(50);
		}

		BoxerConfigEngine engine = BoxerConfigEngine.getSharedInstance();
		UserDefinedWavelength udw_obj = engine.getUserDefinedWavelengthConfigInfo().getUserDefinedWavelengthByName(new_ex_filter_name); // Should this be based on new name?
		// The polychroic comes from the user-defined wavelength named after the excitation filter;
		// it is cleared when there is no such definition or it has no selected polychroic.
		if(udw_obj != null)
		{
			if(udw_obj.getSelectedPolychroic() == null)
			{
				wave.setWave_polychroic(null);
			}
			else
			{
				wave.setWave_polychroic(new Polychroic(wave.getProtocolMemberOwner(), udw_obj.getSelectedPolychroic(), null));
			}
		}
		else
		{
			wave.setWave_polychroic(null);
		}

		return wave;
	}

	//========================================================================

	private void _init()
	{
		// Builds a two-column grid of labels and controls, with c.gridy moving down one row per
		// field; the confocal and edge rows are appended last. Some listeners refer to fields
		// created further down, which is fine because they only fire after construction.
		this.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;

		JLabel nameLabel = new JLabel("Name:");
		nameLabel.setHorizontalAlignment(SwingConstants.LEFT);
		nameLabel.setToolTipText("Channel name");
		c.gridx = 0;
		this.add(nameLabel, c);

		m_LabelField = new JTextField();
		c.gridx = 1;
		this.add(m_LabelField, c);

		JLabel label = new JLabel("Excitation:");
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setToolTipText("The excitation/illumination channel.");
		c.gridx = 0;
		c.gridy++;
		this.add(label, c);

		m_ExComboBox = new JComboBox<ComboBoxItem>(new ExFilterComboBoxModel());
		c.gridx = 1;
		this.add(m_ExComboBox, c);

		label = new JLabel("Emission:");
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setToolTipText("The emission channel.");
		c.gridx = 0;
		c.gridy++;
		this.add(label, c);

		m_EmComboBox = new JComboBox<ComboBoxItem>(new EmFilterComboBoxModel());
		c.gridx = 1;
		this.add(m_EmComboBox, c);

		label = new JLabel("Target Type:");
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setToolTipText("The expected target of the fluorescent probe.");
		c.gridx = 0;
		c.gridy++;
		this.add(label, c);

		m_TargetTypeComboBox = new JComboBox<ComboBoxItem>(new TargetTypeComboBoxModel());
		c.gridx = 1;
		this.add(m_TargetTypeComboBox, c);

		label = new JLabel("Exposure:");
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setToolTipText(BaseApplication.getInstance().getExpTimeToolTip());
		c.gridx = 0;
		c.gridy++;
		this.add(label, c);

		m_ExpSpinner = new ExposureSpinner(true);
		c.gridx = 1;
		this.add(m_ExpSpinner, c);
		// In 2.5-D mode, every exposure change is validated against a scratch wave and the
		// corrected exposure is written back into the spinner.
		m_ExpSpinner.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent p_Evt)
			{
				if(m_IsListening == false)
				{
					return;
				}
				String modename = m_ImageTypeComboBox.getSelectedItem().toString();
				if(modename != null)
				{
					if(ImageModeConfig.isMatchingAndValid(modename, ImageModeConfig.IMAGE_TYPE_2_AND_HALF_D))
					{
						final Wavelength wave = _retrieveChannelInfoFromGui(null, false);
						wave.validateExposure();
						m_ExpSpinner.setValue(wave.getExposure_sec());
					}
				}
			}
		});

		label = new JLabel("AF Offset:");
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setToolTipText("Z offset in um between the AF result and the desired focal plane.");
		c.gridx = 0;
		c.gridy++;
		this.add(label, c);

		m_AFOffsetSpinner = createEditor(EditorType.OFFSET);
		c.gridx = 1;
		this.add(m_AFOffsetSpinner, c);

		label = new JLabel("Image Mode:");
		label.setToolTipText("Imaging mode for this channel. \"2-D\" is the most common selection.");
		label.setHorizontalAlignment(SwingConstants.LEFT);

		c.gridx = 0;
		c.gridy++;
		this.add(label, c);

		m_ImageTypeComboBox = new ImageModeComboBox();
		c.gridx = 1;
		this.add(m_ImageTypeComboBox, c);

		// Img params panel - preferred size is the panel's maximum size
		m_ImgParamsPanel = new ImgParamsEditorPanel(true);
		m_ImgParamsPanel.setPreferredSize(m_ImgParamsPanel.getMaxSize());
		// EDITZSTACK changes from the params panel pass through propertyChange so that listeners
		// on this panel receive them.
		m_ImgParamsPanel.addPropertyChangeListener("EDITZSTACK", this);

		c.gridx = 0;
		c.gridy++;
		// A weighty of 10 on the spanning params row leaves most extra vertical space to that
		// panel.
		c.gridwidth = 2;
		// Largest weighty lets the panel take extra unused space
		c.weighty = 10;
		this.add(m_ImgParamsPanel, c);

		// Remembers the deselected filter and, on the following selection, puts it back if the new
		// filter makes the current image mode invalid.
		m_ExComboBox.addItemListener(new ItemListener()
		{
			private Object m_OldItem = null;

			@Override
			public void itemStateChanged(ItemEvent p_Event)
			{
				if(m_IsListening == false)
				{
					return;
				}
				if(p_Event.getStateChange() == ItemEvent.DESELECTED)
				{
					m_OldItem = p_Event.getItem();
				}
				else
				{
					// Reject changes that make the current imaging mode invalid
					final Wavelength wave = _retrieveChannelInfoFromGui(null, false);
					if(Wavelength.isImagingModeValid(wave.getImageModeName(), wave) == false)
					{
						m_ExComboBox.setSelectedItem(m_OldItem);
					}
				}
			}
		});

		if(BaseApplication.getInstance().isConfocal())
		{

			// Keeps the physical aperture width: on deselect, the AU value is converted to rows
			// with the old filter; on select, those rows are applied under the new filter's
			// wavelength, so the AU figure shown can change.
			m_ExComboBox.addItemListener(new ItemListener()
			{
				// Assumes that the aperture width is an absolute number of rows
				private int m_OldRows;

				@Override
				public void itemStateChanged(ItemEvent p_Event)
				{
					if(m_IsListening == false)
					{
						return;
					}
					// Set the aperture to the row width that matches its current
					// value
					if(p_Event.getStateChange() == ItemEvent.DESELECTED)
					{
						m_OldRows = ApertureSpinner.apertureToRows(false, p_Event.getItem().toString(), ((Double) m_ApertureSpinner.getValue()));
					}

					if(p_Event.getStateChange() == ItemEvent.SELECTED)
					{
						// Need to construct a Wavelength object from the
						// current selection to associate with the new
						// excitation channel
						final Wavelength wave = new Wavelength(null);
						String exfilter = p_Event.getItem().toString();
						wave.setExFilterName(exfilter);
						wave.setExFilterWavelength_nm(ICFilterWheel.getFilterWavelength_nm(exfilter, true));
						wave.setAperture_rows(m_OldRows);
						_updateAperture(wave, wave.getAperture_rows());
						_adjustForBrightfield();
					}
				}

			});

			m_OpenAperture = new JCheckBox("Open Aperture");
			m_OpenAperture.setToolTipText(
					"Simulate a wide-field image by opening the confocal aperture. Open aperture corresponds to " + BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo().getOpenApertureNumRows() + " rows on the image sensor.");
			// Starts open, which matches the default of a scratch wave.
			m_OpenAperture.setSelected(true);
			// Reacts to toggling of the open aperture check box by updating
			// the aperture spinner and the edge confocal settings
			m_OpenAperture.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent p_Event)
				{
					if(m_IsListening == false)
					{
						return;
					}
					// Any user toggle ends the 3.0 AU default, so later aperture updates apply
					// real row counts.
					m_IsInitialized = true;
					if(_lensIsValid())
					{
						final Wavelength wave = _retrieveChannelInfoFromGui(null, false);
						_updateAperture(wave, wave.getAperture_rows());
						_adjustForBrightfield();
					}
					else
					{
						m_ApertureSpinner.setEnabled(false);
						m_ApertureSpinnerLabel.setEnabled(false);
						// The status message appears only when the aperture is being closed
						// without a usable lens; opening needs no aperture value.
						if(p_Event.getStateChange() != ItemEvent.SELECTED)
						{
							final int id = BoxerAppWindow.getProtocolEditorWizardUI().getObjectiveCardPanel().getSelectedLensId();
							BoxerAppWindow.getSharedInstance().displayStatus("Aperture spinner is disabled because lens ID " + id + " cannot be found in lens map");
						}
					}

					// Opening the aperture clears edge mode; closing it refreshes the edge
					// controls from the form.
					if(m_OpenAperture.isSelected() && m_EdgeConfocalMode != null)
					{
						m_EdgeConfocalMode.setSelected(false);
					}
					if( ! m_OpenAperture.isSelected() && m_EdgeConfocalMode != null)
					{
						final Wavelength wave = _retrieveChannelInfoFromGui(null, false);
						_updateEdgeConfocalRows(wave);
					}
				}
			});

			c.gridx = 0;
			c.gridy++;
			c.gridwidth = 2;
			this.add(m_OpenAperture, c);

			c.gridx = 0;
			c.gridy++;
			c.gridwidth = 1;
			label = new JLabel("Laser Power:");
			label.setToolTipText("Illumination laser power on a scale of 1-100%.");
			this.add(label, c);
			NumberFormatter formatter = ProtocolFormatters.LaserPowerFormatter;

			// Laser power ranges from 1 to 100 percent, starts at 100 and steps by 2.
			m_LaserPowerSpinner = new BoxerNumberSpinner(new BoxerSpinnerNumberModel(100.0, 1.0, 100.0, 2.0));
			m_LaserPowerSpinner.enforceLimits(true);
			((BoxerSpinnerNumberEditor) m_LaserPowerSpinner.getEditor()).getTextField().setEditable(true);
			m_LaserPowerSpinner.setNumberFormatter(new DefaultFormatterFactory(formatter, formatter, formatter));
			m_LaserPowerSpinner.setSmallIncrement(2.0);
			c.gridx = 1;
			this.add(m_LaserPowerSpinner, c);

			c.gridx = 0;
			c.gridy++;
			m_ApertureSpinnerLabel = new JLabel("Aperture (AU):");
			m_ApertureSpinnerLabel.setToolTipText("Confocal aperture size as a multiple of the optical resolution (AU=Airy Disk Unit).");
			m_ApertureSpinnerLabel.setEnabled(false);
			this.add(m_ApertureSpinnerLabel, c);

			m_ApertureSpinner = new ApertureSpinner();
			// Aperture in Airy units ranges from 0 to 5, starts at 3.0 and steps by 0.1, shown
			// with two decimals.
			m_ApertureSpinner.setModel(new BoxerSpinnerNumberModel(3.0, 0.0, 5.0, 0.1));
			NumberFormatter decimalFormatter = new NumberFormatter(new DecimalFormat("#0.00"));
			decimalFormatter.setValueClass(Double.class);
			m_ApertureSpinner.setNumberFormatter(new DefaultFormatterFactory(decimalFormatter,decimalFormatter,decimalFormatter));
			c.gridx = 1;
			m_ApertureSpinner.setEnabled(false);
			this.add(m_ApertureSpinner, c);
			m_ApertureSpinner.addChangeListener(new ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent p_Evt)
				{
					// This listener ignores m_IsListening, so programmatic aperture updates also
					// clear a custom edge width; the notice is shown only when a custom width was
					// actually set.
					if(m_Edge_width_rows != -1)
					{
						m_Edge_width_rows = -1;
						EventNotifier.notifyMainFrameRequest(3, "Using Default Edge Width", "The edge width has been reset to the default due to a change in the aperture setting.");
					}
					setConfocalRowsDisplayValue(m_Edge_width_rows);
				}
			});

			// Put the spinner in a valid value state
			final Wavelength wave = new Wavelength(null);
			String exfilter = m_ExComboBox.getModel().getSelectedItem().toString();
			wave.setExFilterName(exfilter);
			wave.setExFilterWavelength_nm(ICFilterWheel.getFilterWavelength_nm(exfilter, true));
			wave.setAperture_rows(ApertureSpinner.apertureToRows(false, exfilter, Double.valueOf(3.0)));
			m_IsListening = false;
				try
				{
					_updateAperture(wave, wave.getAperture_rows());
				}
				finally
				{
					m_IsListening = true;
				}

			if(ScanManager.getSharedInstance().isEdgeConfocalLicensed())
			{
				m_EdgeConfocalMode = new JCheckBox("Edge Confocal");
				m_EdgeConfocalMode.setToolTipText("Use a background removal technique to improve the confocal image.");
				m_EdgeConfocalMode.setSelected(false);
				m_EdgeConfocalMode.setEnabled(false);
				// Checking edge mode re-displays the current width and unchecks open aperture,
				// which runs that box's listener; unchecking only disables the width controls.
				// This listener does not check m_IsListening.
				m_EdgeConfocalMode.addItemListener(
						new ItemListener()
						{
							@Override
							public void itemStateChanged(ItemEvent p_Event)
							{
								if(m_OpenAperture != null)
								{
									if(m_EdgeConfocalMode.isSelected())
									{
										final int rows = ((Integer)m_EdgeConfocalRows.getValue()).intValue();
										setConfocalRowsDisplayValue(rows);
										m_OpenAperture.setSelected(false);
										m_EdgeConfocalRows.setEnabled(true);
										m_EdgeConfocalRowsLabel.setEnabled(true);
									}
									else
									{
										m_EdgeConfocalRows.setEnabled(false);
										m_EdgeConfocalRowsLabel.setEnabled(false);
									}
								}
							}
						}
				);
				c.gridx = 0;
				// Skips a grid row, leaving a blank line above the edge confocal checkbox.
				c.gridy+=2;
				c.gridwidth = 2;
				this.add(m_EdgeConfocalMode, c);

					m_EdgeConfocalRowsLabel = new JLabel("Edge Width:");
					m_EdgeConfocalRowsLabel.setToolTipText("<HTML>The distance in rows between the laser line and the center of the readout aperture during<BR>background image collection.  Enter -1 to reset the value to the default.");
					c.gridx = 0;
					c.gridy++;
					c.gridwidth=1;
					this.add(m_EdgeConfocalRowsLabel, c);

					// Edge width ranges from 0 to 20 rows, starting at 10 and stepping by 1.
					m_EdgeConfocalRows = new BoxerNumberSpinner(new BoxerSpinnerNumberModel(10, 0, 20, 1));
					c.gridx = 1;
					c.gridwidth=2;
					this.add(m_EdgeConfocalRows, c);

					m_EdgeConfocalRows.addChangeListener(
							new ChangeListener()
							{
								@Override
								public void stateChanged(ChangeEvent p_Event)
								{
									if(m_IsListening == false)
									{
										return;
									}
									// The raw user value is stored first and the spinner then
									// shows the value adjusted for channel and lens; the guard
									// inside the setter stops that display from overwriting the
									// stored value.
									m_Edge_width_rows = ((Integer)m_EdgeConfocalRows.getValue()).intValue();
									setConfocalRowsDisplayValue(m_Edge_width_rows);
								}
							}
					);

			}
		}
	}

	//========================================================================

	public static enum EditorType
	{
		/**
		 * Selects the range, step and formatter used by createEditor.
		 */
		ZSLICE, ZSTEP, ZSECTION, OFFSET, FRAME_AVG, DOF_FACTOR,
	}

	//========================================================================

	public static BoxerNumberSpinner createEditor(EditorType p_Type)
	{
		// Fallback values apply only if no case matches; each of the six enum values has its own
		// case, so in practice every case sets its own formatter.
		double val = 0;
		double min = 0;
		double max = 1;
		double step = 0.1;
		NumberFormatter formatter = null;
		BoxerApplicationConfigInfo info = BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo();
		switch(p_Type)
		{
			case ZSLICE:
				val = 3;
				min = info.getMinZScan();
				max = info.getMaxZScan();
				step = 2;
				formatter = ProtocolFormatters.ZSliceFormatter;
				break;
			case ZSECTION:
				val = 1;
				min = 0;
				// Section depth limit is the largest step times the largest slice count; for
				// example, a 2 µm step and 50 slices give 100.
				max = info.getMaxZStep_um() * info.getMaxZScan();
				step = info.getZOffsetIncreaseStep();
				formatter = ProtocolFormatters.ZSectionFormatter;
				break;
			case ZSTEP:
				val = 0.5;
				min = info.getMinZStep_um();
				max = info.getMaxZStep_um();
				step = info.getZOffsetIncreaseStep();
				formatter = ProtocolFormatters.ZStepFormatter;
				break;
			case OFFSET:
				val = 0;
				min = info.getMinZOffset();
				max = info.getMaxZOffset();
				step = info.getZOffsetIncreaseStep();
				formatter = ProtocolFormatters.ZOffsetFormatter;
				break;
				
			case FRAME_AVG:
				val = 1;
				min = 1;
				max = 128;
				step = 1;
				// Frame averaging reuses the slice formatter, and DOF_FACTOR below reuses the step
				// formatter.
				formatter = ProtocolFormatters.ZSliceFormatter;
				break;
				
			case DOF_FACTOR:
				val = 4;
				min = 0.1;
				max = 40;
				step = 1;
				formatter = ProtocolFormatters.ZStepFormatter;
				break;
		}
		BoxerNumberSpinner spinner = new BoxerNumberSpinner(new BoxerSpinnerNumberModel(val, min, max, step));
		// Limits are enforced and the text field is made editable, so typed values are kept within
		// min and max.
		spinner.enforceLimits(true);
		((BoxerSpinnerNumberEditor) spinner.getEditor()).getTextField().setEditable(true);
		spinner.setNumberFormatter(new DefaultFormatterFactory(formatter, formatter, formatter));
		return spinner;
	}

	//========================================================================

	private class ImageModeComboBox extends ImageTypeBaseComboBox implements ItemListener
	{
		/**
		 * Previous selection, restored when a newly chosen mode is invalid for the current
		 * channel.
		 */
		Object m_PreviousItem = 0;

		public ImageModeComboBox()
		{
			addItemListener(this);
		}

		@Override
		public void itemStateChanged(ItemEvent p_Event)
		{
			if(m_IsListening == false)
			{
				return;
			}
			if(p_Event.getStateChange() == ItemEvent.DESELECTED)
			{
				m_PreviousItem = p_Event.getItem();
			}
			if(p_Event.getStateChange() == ItemEvent.SELECTED)
			{
				// Built after the selection changes, so the scratch wave already carries the new
				// mode name.
				final Wavelength wave = _retrieveChannelInfoFromGui(null, false);
				if(Wavelength.isImagingModeValid(wave.getImageModeName(), wave) == false)
				{
						try
						{
							// Reverting can throw when the remembered item is no longer in the
							// list; the invalid choice then stays selected.
							getModel().setSelectedItem(m_PreviousItem);
						}
						catch(Exception x)
						{
							//  Selectable items may change between protocol changes.
						}
					return;
				}

				String modename = p_Event.getItem().toString();
				if(modename != null)
				{
					if(ImageModeConfig.isMatchingAndValid(modename, ImageModeConfig.IMAGE_TYPE_2_AND_HALF_D))
					{
						wave.validateExposure();
						m_ExpSpinner.setValue(wave.getExposure_sec());
					}
				}
				// A fresh wave is built here so it carries any corrected exposure before the
				// params panel reads it and is shown for the new mode.
				m_ImgParamsPanel.retrieveChannelInfoFromGui(_retrieveChannelInfoFromGui(null, false));
				m_ImgParamsPanel.show(modename);
			}
		}
	}

	//========================================================================

	private void _updateAperture(Wavelength p_Wave, int p_Rows)
	{
		// Lens setup needs a positive lens id with a lens map entry; otherwise the spinner keeps
		// its previous physical settings.
		final int lensid = BoxerAppWindow.getProtocolEditorWizardUI().getObjectiveCardPanel().getSelectedLensId();
		if(lensid > 0)
		{
			final LensIdMap map = (LensIdMap) ScanManager.getSharedInstance().getLensIdMapList().get(lensid);
			if(map != null)
			{
				ICScanner scanner = ICScanner.getSharedInstance();
				ICLen lens = scanner.getICLenList().getLensById(lensid);
				final int exwavelength_nm = ICFilterWheel.getFilterWavelength_nm(p_Wave.getExFilterName(), true);
				m_ApertureSpinner.setWavelength(exwavelength_nm);
				m_ApertureSpinner.setNA(lens.getNA());
				// Object-side pixel size is the camera pixel size divided by magnification; for
				// example, 6.5 µm at 20x gives 0.325 µm.
				m_ApertureSpinner.setPixelSize(scanner.getCamera().getCCDPixelSizeX_um() / lens.getMagnification());
				m_ApertureSpinner.setMinRows(map.getLineConfocalRowsMin());
				m_ApertureSpinner.setMaxRows(map.getLineConfocalRowsMax());
				m_ApertureSpinner.setOpenAperture(p_Wave.getOpenAperture());
				// Before initialization the spinner is pinned to 3.0 AU and p_Rows is ignored.
				if(m_IsInitialized)
				{
					m_ApertureSpinner.setRowsValue(p_Rows);
				}
				else
				{
					m_ApertureSpinner.setDirectValue(3.0);
				}
			}
		}

		if(m_EdgeConfocalMode != null)
		{
			// Edge width controls are refreshed whether or not a lens was found; m_OpenAperture is
			// present whenever the edge controls are, since both exist only on confocal systems.
			final boolean enabled = !m_OpenAperture.isSelected() && m_EdgeConfocalMode.isSelected() && m_EdgeConfocalIsAllowed;
			m_EdgeConfocalRows.setEnabled(enabled);
			m_EdgeConfocalRowsLabel.setEnabled(enabled);
		}
	}

	//========================================================================

	private boolean _lensIsValid()
	{
		// A lens counts as valid only with a positive id and an entry in the scanner's lens map,
		// the same test _updateAperture uses.
		boolean lensvalid = false;
		final int lensid = BoxerAppWindow.getProtocolEditorWizardUI().getObjectiveCardPanel().getSelectedLensId();
		if(lensid > 0)
		{
			final LensIdMap map = (LensIdMap) ScanManager.getSharedInstance().getLensIdMapList().get(lensid);
			if(map != null)
			{
				lensvalid = true;
			}
		}
		return lensvalid;
	}
}
