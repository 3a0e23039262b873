package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigEngine;
import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigInfo;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ObjectiveLensInfo;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.CurrentProtocolEvent;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ObjectiveEvent;
import com.api.applications.boxer.listeners.CurrentProtocolListener;
import com.api.applications.boxer.listeners.ObjectiveListener;
import com.api.applications.boxer.ui.actions.ChangeObjectiveAction;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.icsconnector.events.ICScannerEvent;
import com.api.icsconnector.events.ICScannerListener;
import com.api.ui.UIUtility;

import java.awt.Dimension;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

/**
 * This is a combo box that modifies the current wizard's objective lens info
 * 
 */
public class ObjectiveComboBox extends JComboBox<DeltaVisionObjectiveLensConfigInfo> 
								implements PropertyChangeListener, ICScannerListener, 
											CurrentProtocolListener, ObjectiveListener {
	/**
	 * Kept so the same listener can be detached and reattached around programmatic selections.
	 */
	private ItemListener m_ComboBoxListener;
	/**
	 * False while ChangeObjectiveAction reports it is working, so the protocol and objective
	 * events it causes do not move the selection again.
	 */
	private boolean m_IsListening = true;
	/**
	 * Cleared during protocol switches so selecting that protocol's objective does not offer to
	 * reset offsets.
	 */
	private boolean m_CheckOffsets = true;

	/**
	 * Construct an ObjectiveComboBox.
	 * 
	 * @param parent The protocol editor wizard UI that is the parent of this component.
	 */
	public ObjectiveComboBox(IProtocolEditorWizardUI parent) {
		super(new DefaultComboBoxModel());
		_buildComboBox(parent);
		// A non-empty tooltip registers the box with the tooltip manager; the shown text comes
		// from getToolTipText(MouseEvent).
		this.setToolTipText(" ");
		EventNotifier.getInstance().addPropertyChangeListener(this);
		EventNotifier.addPropertyListener("protocol.protocol", this);
		EventNotifier.addPropertyListener("protocol.objectiveLensInfo", this);
	}
	
    /**
     * Post a tool tip for the currently selected objective
     */
	@Override
    public String getToolTipText(MouseEvent evt) {
    	// An empty string is returned when no model or no selection exists.
    	String result = "";
    	if (this.getModel() != null && this.getModel().getSelectedItem() != null) {
    		result = this.getModel().getSelectedItem().toString();
    	}
    	return result;
    }
    
	/**
	 * Don't use the object after the cleanup is called.
	 */
	public void cleanup() {
		EventNotifier.getInstance().removePropertyChangeListener(this);
		EventNotifier.removePropertyListener("protocol.protocol", this);
		EventNotifier.removePropertyListener("protocol.objectiveLensInfo", this);
		((ChangeObjectiveAction) m_ComboBoxListener).removePropertyChangeListener(this);
	}

	/*
	 * Build the combo box so that it has the elements it needs to function properly
	 */
	private void _buildComboBox(IProtocolEditorWizardUI parent) {
		this.setMaximumSize(new Dimension(1000, UIUtility.getDefaultWidgetHeight()));
		
		DefaultComboBoxModel model = (DefaultComboBoxModel) this.getModel();
		// The earlier selection is read before the list is cleared so it can be restored after
		// refilling.
		Object selected = model.getSelectedItem();
		model.removeAllElements();

		for (DeltaVisionObjectiveLensConfigInfo config : 
									DeltaVisionObjectiveLensConfigEngine.getInstance().getDVObjectiveLensConfigList()) {
			model.addElement(config);
		}

		// if the previously selected item is no longer in the list, select the
		// item at index 1; otherwise keep the previous selection
		if (selected != null && model.getIndexOf(selected) < 0) {
			// Falls back to the second entry, so this path needs at least two configured
			// objectives.
			this.setSelectedIndex(1);
		} else {
			this.setSelectedItem(selected);
		}

		// The item listener is attached only after filling and selecting, so building the list
		// never triggers an objective change.
		m_ComboBoxListener = new ChangeObjectiveAction();
		((ChangeObjectiveAction) m_ComboBoxListener).addPropertyChangeListener(this);
		this.addItemListener(m_ComboBoxListener);
	}
	
    /**
     * {@inheritDoc}
     * Called when the current protcol is changed.
     */
	@Override
	public void protocolChange(CurrentProtocolEvent evt) {
		// ignore the case where the property changed on a non-current protocol
		if (m_IsListening && evt.isFromCurrentProtocol()) {
			// There's an issue with changing the combobox selection, would get stuck in a loop where
			// you'd get a message about changing the objective.
			m_CheckOffsets = false;
			_setObjectiveComboBoxSelection(evt.getProtocol().getObjectiveLensInfo());
			m_CheckOffsets = true;
		}
	}

    /**
     * {@inheritDoc}
     * Selects the new objective when the current protocol reports a new objective.
     */
	@Override
	public void objectiveChange(ObjectiveEvent evt) {
		if (m_IsListening && evt.isFromCurrentProtocol()) {
			// Only NEW_OBJECTIVE events move the selection; other reasons are ignored.
			if (evt.getReason() == ObjectiveEvent.Reason.NEW_OBJECTIVE) {
				_setObjectiveComboBoxSelection(evt.getObjectiveLensInfo());
			}
		}
	}

    /**
     * {@inheritDoc}
     * Hears events from the ChangeObjectiveAction, telling this box to stop listening, or when
     * the change has been vetoed and the previous objective must be reselected.
     */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("ChangeObjectiveAction.working")) {
			// A working value of true stops listening and false resumes it; the new value must be
			// a Boolean.
			m_IsListening = !((Boolean) evt.getNewValue()).booleanValue();
		} else if (evt.getPropertyName().equals("ChangeDeviceAction.vetoed")) {
			// On a veto the new value carries the objective to reselect.
			_setObjectiveComboBoxSelection((ObjectiveLensInfo) evt.getNewValue());
		}
	}
	
	/**
	 * Selects the entry whose config id matches the objective, without triggering
	 * ChangeObjectiveAction, then may offer to zero the focus offsets. If no entry matches,
	 * getIndexOf gives -1 and the selection is cleared.
	 */
	private void _setObjectiveComboBoxSelection(ObjectiveLensInfo objective) {
		DefaultComboBoxModel model = (DefaultComboBoxModel) this.getModel();
		int dvObjectiveId = objective.getId();
		DeltaVisionObjectiveLensConfigInfo config = 
			DeltaVisionObjectiveLensConfigEngine.getInstance().getDeltaVisionObjectiveLensConfigInfoById(dvObjectiveId);
		// Detaching the listener keeps this programmatic selection from being treated as a user
		// change of objective.
		this.removeItemListener(m_ComboBoxListener);
		this.setSelectedIndex(model.getIndexOf(config));
		this.addItemListener(m_ComboBoxListener);
		
		// offer to reset the auto focus offsets, which may no longer fit the new objective
		AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol();
		// The prompt appears only outside protocol switches and only when some offset is non-zero.
		if (m_CheckOffsets && AutoOffsetButton.nonZeroOffsets(currentProtocol)) {
			int retval = JOptionPane.showConfirmDialog(null, 
							"<HTML>The objective lens has been changed. The current auto focus offsets may now be incorrect." + 
							"<BR>It is recommended that you remove the offsets." + 
							"<BR><BR>Reset the auto channel offsets to 0?",
							"Remove Auto-Offsets", JOptionPane.YES_NO_OPTION);
			if (retval == JOptionPane.YES_OPTION) {
				for (Wavelength wavelength : currentProtocol.getWavelengths()) {
				    wavelength.setFocusOffset_um(0);
				}
				// One notification is sent after every channel has been zeroed.
				EventNotifier.notifyChannelsChanged();
			}
		}
	}

    /**
     * {@inheritDoc}
     * Called when the scanner status has changed; nothing to do here.
     */
	@Override
	public void ScannerStatusChanged(ICScannerEvent arg0) {
	}

    /*
     * Variables used in the below method override. 
     */
    private boolean layingOut;

    /**
     * Override of do layout method. This method is meant to prevent the combo box
     * from resizing itself when the displayed value is larger than the box size.
     */
    @Override
    public void doLayout() {
      try {
        // While true, getSize reports the real width so child components are laid out inside the
        // actual bounds.
        layingOut = true;
        super.doLayout();
      } finally {
        // Reset in finally so an exception during layout cannot leave getSize stuck on the real
        // width.
        layingOut = false;
      }
    }

    /**
     * Overide of get size. This method is used to prevent the combo
     * box from resizing itself when the value changes.
     * {@inheritDoc}
     */
    @Override
    public Dimension getSize() {
      Dimension dim = super.getSize();
      // Outside layout the width reported is at least the preferred width; a box 120 wide
      // preferring 200 reports 200.
      if (!layingOut) {
        dim.width = Math.max(dim.width, getPreferredSize().width);
      }
      return dim;
    }
}
