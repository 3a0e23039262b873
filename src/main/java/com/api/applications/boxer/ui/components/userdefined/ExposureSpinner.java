/*
 * Edits a channel's exposure time in seconds. _init builds the spinner model from the application
 * config limits and installs the shared exposure-time formatter. Unless the spinner is passive,
 * _init also adds a change listener and registers for channel events. The listener validates the
 * entered value with Wavelength.validateExposure, stores it on the channel and calls
 * notifyChannelsChanged. Incoming channel events go through _updateValue, which shows the
 * channel's exposure raised to the filter's minimum if needed and uses that minimum as the spinner
 * floor. m_Wavelength is the channel being edited and is shared by both paths. m_IsListening is
 * cleared during the write-back so that the events it causes are ignored.
 */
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
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class ExposureSpinner
   extends BoxerNumberSpinner
   implements ChannelsListener, CurrentChannelListener, ChannelModifiedListener
{
	/**
	 * Set in _init to the editor's text field; setEnabled relies on it being non-null.
	 */
	private JFormattedTextField m_ExposureField        = null;
   private boolean             m_IsListening          = true;
   /**
    * When true, _init adds no change listener and registers for no events, so the spinner only
    * displays values.
    */
   private boolean             m_IsPassive            = false;
   private BoxerApplicationConfigInfo m_AppInfo       = null;

   /**
    * Channel currently shown. channelModified compares it by reference, not by equals.
    */
   private Wavelength m_Wavelength = null;


	public ExposureSpinner()
	{
    super();
    _init(null);
	}

	public ExposureSpinner(boolean passive)
	{
    // Must be set before _init, because _init reads it to decide whether to attach listeners.
    m_IsPassive = passive;
    _init(null);
	}


   public void setEnabled(boolean isEnabled)
   {
      super.setEnabled(isEnabled);
      // The editor text field is enabled or disabled together with the spinner.
      m_ExposureField.setEnabled(isEnabled);
   } //setEnabled()

   
   

   /**
    * Channels Listener Method
    *
    * @override
    */
   @Override
   public void channelsChange(ChannelsEvent event)
   {
      if( m_IsListening )
      {
    	 // Both the stored channel and the displayed value come from the model's current
    	 // wavelength.
    	 m_Wavelength = NonProtocolModel.getInstance().getCurrentWavelength();
         _updateValue(NonProtocolModel.getInstance().getCurrentWavelength());
      }
   }
	


   /**
    * Current Channel Change Listener Method
    *
    * @override
    */
   @Override
   public void currentChannelChange(CurrentChannelEvent event)
   {
      if( m_IsListening )
      {
    	 // Takes the channel carried by the event rather than re-reading the model.
    	 m_Wavelength = event.getChannel();
         _updateValue( event.getChannel() );       	 
      }
	}
	

   /**
    * Channels Modified Listener Method
    *
    * @override
    */
   @Override
   public void channelModified(ChannelModifiedEvent event)
   {
	    if( m_IsListening )
	    {			  
		  	 // Only reacts when the modified channel belongs to the current protocol and is the
		  	 // very same object being edited.
		  	 if( event.isFromCurrentProtocol() ) {
		     	if( this.m_Wavelength == event.getChannel() ) {
		     		_updateValue( this.m_Wavelength );
		     	}
	    	 }
	      
	    }   	 
	}   
   
      
   
   
   private void _updateValue(Wavelength wl)
   {
   	// The channel is stored even when it is null, so a null channel clears the edited channel but
   	// leaves the displayed value unchanged.
   	this.m_Wavelength = wl;
    if( this.m_Wavelength != null ) {
       double value = this.m_Wavelength.getExposure_sec();
       // The displayed value is raised to the per-filter minimum; for example, an exposure of
       // 0.005 with a minimum of 0.01 shows 0.01. In an active spinner this setValue fires the
       // change listener, which then writes the raised value back to the channel.
       double min   = m_AppInfo.getMinExposureTime_secs( this.m_Wavelength.getExFilterName() );
       
       if( value < min ) {
          value = min;
       }
      this.setValue( value );
      this.setMinimum( min );      
    }
   }
	   
	   
	


	private void _init(BoxerSpinnerNumberModel spinModel)
   {
    m_AppInfo = BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo();
    
		// An HTML tooltip explains the CTRL and SHIFT arrow step modifiers.
		this.setToolTipText(   "<HTML>" +
                      "Set the exposure time of the channel." +
		                  "<BR>" +
		                  "<Table cellpadding=\"0\">" +
		                    "<TR>" +
		                      "<TD>" +
		                        "<I>Hint:</I>" +
		                      "</TD>" +
		                      "<TD>" +
		                          "CTRL+arrow = 10 x Increment" +
		                      "</TD>" +
		                    "</TR>" +
		                    "<TR>" +
		                      "<TD></TD>" +
		                      "<TD>" +
		                         "SHIFT+arrow=Increment/10" +
		                      "</TD>" +
		                    "</TR>" +
                     "</TABLE>" );

		
		NumberFormatter expTimeFormatter = BaseApplication.getInstance().getExpTimeFormatter();
		
		// Both constructors pass null, so the model is always built here from the config.
		if( spinModel == null ) {
			double value    = .1; // default
			double minValue = m_AppInfo.getMinExposureTime_secs();
			double maxValue = m_AppInfo.getMaxExposureTime_secs();
			
			// A non-increasing range is widened to twice the minimum; for example, a min of 0.5
			// and a max of 0.2 gives a max of 1.0.
			if ( maxValue <= minValue)
			{
				maxValue = minValue * 2;
			} // if
			// The default of 0.1 is clamped into range, first against the maximum and then the
			// minimum; a min of 0.2 yields 0.2, and a max of 0.05 yields 0.05.
			if ( value > maxValue)
			{
				value = maxValue;
			} // if
			if ( minValue > value)
			{
				value = minValue;
			} // if
			double step     = m_AppInfo.getStepExposureTime_secs();

			this.setModel( new BoxerSpinnerNumberModel(value, minValue, maxValue, step) );
		}
	    

		this.enforceLimits(true);
		// Assumes the editor is a JSpinner.DefaultEditor.
		m_ExposureField = ((JSpinner.DefaultEditor)this.getEditor()).getTextField();
		m_ExposureField.setFont(IUIResources.getStandardFont(IUIResources.StandardFont.DEFAULT));
		m_ExposureField.setEditable(true);

		
		DefaultFormatterFactory factory = new DefaultFormatterFactory(expTimeFormatter,
				                                                        expTimeFormatter,
				                                                        expTimeFormatter);
		  		// The same formatter serves the default, display and edit states.
		  		m_ExposureField.setFormatterFactory(factory);
				
		if( m_IsPassive == false ) {
	      this.addChangeListener(      
	              new ChangeListener()
	              {
	                 public void stateChanged(ChangeEvent event)
	                 {
	                   try
	                    {
	                       // Cleared so that the channel events triggered by notifyChannelsChanged
	                       // below do not call _updateValue during this write.
	                       m_IsListening = false;
	                       
	                       if( m_Wavelength != null ) {
	                     	  double  waveVal = m_Wavelength.getExposure_sec();
	                     	  double  spinVal = (Double)getModel().getValue();
	                     	  
	                  				// A tolerance of 1e-6 keeps floating-point noise from counting
	                  				// as an edit; 0.1 against 0.1000000001 is treated as equal.
	                  				if( Math.abs(waveVal - spinVal) > 0.000001 ) {
			                     	  
	                 				  // Get valid value and override the spinner value if they are different	                     		  
	                     		   double validValue = m_Wavelength.validateExposure( spinVal );	                     		 
	                     		   // setValue fires this same listener again with the validated
	                     		   // value before the write below runs.
	                     		   if( validValue != spinVal ) {
	                     			  setValue(validValue);
		                     	  }
			                     		 
	                     		  // Update wavelength with the validated value
			                      m_Wavelength.setExposure_sec(validValue);		                     		   
			                      EventNotifier.notifyChannelsChanged();
		                     }
	                       }
	                    }
	                    catch(Exception ex)
	                    {
	                       // Any failure is logged as a warning and swallowed, and the spinner
	                       // keeps whatever value it shows.
	                       Debug.warn(this, "Unable to set exposure: " + ex.getMessage());
	                    }
	                    finally
	                    {
	                       // Always restored, so a failed validation cannot leave the spinner deaf
	                       // to channel events.
	                       m_IsListening  = true;                 
	                    }
	                 } // stateChanged()
	              }); // addChangeListener()

	      
	      // Register this spinner as Listener for specific event types
	      EventNotifier.addPropertyListener("channelmodel.channel", this);	      
	      // Protocol-level events are not registered here, unlike the other spinners.
	      EventNotifier.addPropertyListener("protocol.channels.channel_modified", this);
	      EventNotifier.addPropertyListener("protocol.channels", this);    
	   
		}
	}
	
	
	} // class ExposureSpinner
