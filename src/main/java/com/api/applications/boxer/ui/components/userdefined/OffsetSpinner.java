package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.ChannelModifiedEvent;
import com.api.applications.boxer.events.ChannelsEvent;
import com.api.applications.boxer.events.CurrentChannelEvent;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.listeners.ChannelModifiedListener;
import com.api.applications.boxer.listeners.ChannelsListener;
import com.api.applications.boxer.listeners.CurrentChannelListener;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.applications.boxer.ui.panels.utils.ProtocolFormatters;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.util.Debug;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * This is the spinner used to configure the focus offset for a channel
 * given it's wavelength.
 * 
 */
public class OffsetSpinner extends BoxerNumberSpinner implements ChannelsListener, 
																	CurrentChannelListener,
																	ChannelModifiedListener {
	private JFormattedTextField m_OffsetField;
	/**
	 * False while this spinner writes the offset itself, so the events it raises do not echo back
	 * into the value.
	 */
	private boolean m_IsListening = true;
	private boolean m_IsPassive = false;
	private NumberFormatter m_OffsetFormatter;
	/**
	 * The channel being edited; spinner changes are ignored until a channel event sets it.
	 */
	private Wavelength m_Wavelength = null;

	/**
	 * Construct an OffsetSpinner
	 */
	public OffsetSpinner() {
		super();
		_init(null);
	}

	/**
	 * Construct an OffsetSpinner
	 * 
	 * @param passive Whether the OffsetSpinner will listen for events or not.
	 */
	public OffsetSpinner(boolean passive) {
		super();
		m_IsPassive = passive;
		_init(null);
	}

    /**
     * {@inheritDoc}
     * Also enables or disables the text field.
     */
	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		// The editor's text field is switched with the spinner so it cannot be typed into while
		// disabled.
		m_OffsetField.setEnabled(b);
	}

    /**
     * {@inheritDoc}
     * Called when the channels have changed.
     */
	@Override
	public void channelsChange(ChannelsEvent evt) {
		if (m_IsListening) {
			// The channel is read from NonProtocolModel, not from the event.
			m_Wavelength = NonProtocolModel.getInstance().getCurrentWavelength();
			if (m_Wavelength != null) {
				setValue(m_Wavelength.getFocusOffset_um());
			}
		}
	}

    /**
     * {@inheritDoc}
     * Called when the current channel changes.
     */
	@Override
	public void currentChannelChange(CurrentChannelEvent evt) {
		if (m_IsListening) {
			m_Wavelength = evt.getChannel();
			if (m_Wavelength != null) {
				setValue(m_Wavelength.getFocusOffset_um());
			}
		}
	}

    /**
     * {@inheritDoc}
     * Called when a channel has been modified
     */
	@Override
	public void channelModified(ChannelModifiedEvent evt) {
		// Reacts only when the modified channel is the same object being edited.
		if (m_IsListening && evt.isFromCurrentProtocol() && 
				(m_Wavelength == evt.getChannel() && m_Wavelength != null)) {
			setValue(m_Wavelength.getFocusOffset_um());
		}
	}

	/*
	 * Initialize the OffsetSpinner with the given model, if the model is null, initialize 
	 * with a default model.
	 */
	private void _init(BoxerSpinnerNumberModel model) {
	    setToolTipText("<HTML>Set the focus offset of the channel.<BR><Table cellpadding=\"0\"><TR><TD><I>Hint:</I></TD><TD>CTRL+arrow = 10 x Increment</TD></TR><TR><TD></TD><TD>SHIFT+arrow=Increment/10</TD></TR></TABLE>");
	    // This is the shared ProtocolFormatters instance, so setting the value class here applies
	    // to every field using it.
	    m_OffsetFormatter = ProtocolFormatters.ZOffsetFormatter;
	    m_OffsetFormatter.setValueClass(double.class);

	    //
	    //	setup the spinner's model
	    if (model == null) {
		    BoxerApplicationConfigInfo config = BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo();
		    double value = 0;
		    double minimum = config.getMinZOffset();
		    double maximum = config.getMaxZOffset();
		    // A degenerate range is widened; min 5 and max 5 become 5 to 5.1.
		    if (maximum <= minimum) {
		    	maximum = minimum + 0.1;
		    }
		    // Keeps the initial value 0 reachable from above; min -10 and max -5 become -10 to 0.
		    maximum = Math.max(maximum, value);
		    double increment = config.getZOffsetIncreaseStep();
		    setModel(new BoxerSpinnerNumberModel((double) value, (double) minimum, (double) maximum, increment));
	    }
    
	    // The editor must be a DefaultEditor to reach its text field.
	    JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) getEditor();
	    m_OffsetField = editor.getTextField();
	    m_OffsetField.setFont(IUIResources.getStandardFont(IUIResources.StandardFont.DEFAULT));
	    m_OffsetField.setEditable(true);

	    // attach the formatters to the field to mask it's value
	    DefaultFormatterFactory formatterFactory = new DefaultFormatterFactory(m_OffsetFormatter, 
	    																				m_OffsetFormatter, m_OffsetFormatter);
	    m_OffsetField.setFormatterFactory(formatterFactory);

	    // set the spinner so that it updates the current Focus offset
	    if (!m_IsPassive) {
	        this.addChangeListener(new ChangeListener() {
		        @Override
		        public void stateChanged(ChangeEvent evt) {
		        	try {
		        		// Listening is off for the whole update and restored in finally, even
		        		// after an exception.
		        		m_IsListening = false;
		        		if (m_Wavelength != null) {
			        		double currentOffset = m_Wavelength.getFocusOffset_um();
			        		double newOffset = (double) ((Number) getModel().getValue()).doubleValue();
			        		// Differences up to 1e-6 are treated as equal, so echoes and rounding
			        		// do not rewrite the channel or renotify.
			        		if (Math.abs(currentOffset - newOffset) > 1e-06) {
				        		setValue(newOffset);
				        		m_Wavelength.setFocusOffset_um(newOffset);
				        		// Notification comes after the channel holds the new offset.
				        		EventNotifier.notifyChannelsChanged();
			        		}
		        		}
		        	} catch (Exception e) {
		        		Debug.warn(this, "Unable to set exposure: " + e.getMessage());
		        	} finally {
		        		m_IsListening = true;
		        	}
		        }
	        });
    
	    	//
	    	// listen to the channel changes
	    	EventNotifier.addPropertyListener("channelmodel.channel", this);
	    	EventNotifier.addPropertyListener("protocol.channels.channel_modified", this);
	    	EventNotifier.addPropertyListener("protocol.channels", this);
	    }
	}
}
