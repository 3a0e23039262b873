/*
 * Shows an aperture value for the current channel and keeps it in step with that channel's
 * aperture row count. Protocol, channel and objective events from EventNotifier call
 * _updateAperture, which loads the optics for the selected lens into the spinner (excitation
 * wavelength, NA, pixel size and row limits) and then shows the channel's stored rows. User edits
 * flow the other way: stateChanged and non-traversal focus loss call _updateProtocol, which
 * converts the value to rows with apertureToRows and fires a channel-modified event. Two flags
 * keep these paths from feeding each other: m_IsListening1 blocks _updateAperture while
 * _updateProtocol writes, and m_IsListening2 blocks _updateProtocol while an objective change
 * refreshes the display.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.ChannelModifiedEvent;
import com.api.applications.boxer.events.ChannelsEvent;
import com.api.applications.boxer.events.CurrentChannelEvent;
import com.api.applications.boxer.events.CurrentProtocolEvent;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ObjectiveEvent;
import com.api.applications.boxer.listeners.ChannelModifiedListener;
import com.api.applications.boxer.listeners.ChannelsListener;
import com.api.applications.boxer.listeners.CurrentChannelListener;
import com.api.applications.boxer.listeners.CurrentProtocolListener;
import com.api.applications.boxer.listeners.ObjectiveListener;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.utils.BoxerSpinnerNumberEditor;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.icsconnector.data.LensIdMap;
import com.api.icsconnector.hardware.ICFilterWheel;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class ExApertureSpinner
   extends ApertureSpinner
   implements ObjectiveListener, ChangeListener, FocusListener, CurrentProtocolListener, CurrentChannelListener, ChannelsListener, ChannelModifiedListener    
{
		/**
		 * Cleared for the whole of _updateProtocol, so the channel-modified event it fires does
		 * not run _updateAperture and overwrite the value just entered.
		 */
		private boolean m_IsListening1 = true;
		/**
		 * Cleared only while objectiveChange refreshes the spinner, so the change events caused by
		 * those programmatic sets do not write rows back into the channel.
		 */
		private boolean m_IsListening2 = true;
    /**
     * Constructor
     */
    public ExApertureSpinner()
    {
       super();

       // Starts at 3.0 in the range 0.0 to 5.0, with a step of 0.1.
       setModel(new BoxerSpinnerNumberModel(3.0, 0.0, 5.0, 0.1));
       
       // Init pattern for formatter
       NumberFormatter formatter = new NumberFormatter(new DecimalFormat("#0.00"));
       // Edited text is parsed into a Double and shown with two decimals, so 2.5 displays as
       // "2.50".
       formatter.setValueClass(Double.class);
       setNumberFormatter(new DefaultFormatterFactory(formatter, formatter, formatter));

       // Add Listener to Spinner
       addChangeListener(this);
       // Add Listener to TextField of Spinner
       ((BoxerSpinnerNumberEditor)this.getEditor()).getTextField().addFocusListener(this);

       // Register Wavelength Listeners
       EventNotifier.addPropertyListener("protocol.protocol", this);
       // One object registers for several topics; each matching listener method below simply
       // re-reads the current channel through _updateAperture.
       EventNotifier.addPropertyListener("protocol.channels.channel_modified", this);
       EventNotifier.addPropertyListener("protocol.channels", this);
       EventNotifier.addPropertyListener("channelmodel.channel", this);

       // Register objective listener
       EventNotifier.addPropertyListener("protocol.objectiveLensInfo", this);
    }

		@Override
		public void currentChannelChange(CurrentChannelEvent evt) {
			_updateAperture();

		}

		@Override
		public void channelModified(ChannelModifiedEvent evt) {
			_updateAperture();
		}

		@Override
		public void channelsChange(ChannelsEvent evt) {
			_updateAperture();
		}

		@Override
		public void protocolChange(CurrentProtocolEvent evt) {
			_updateAperture();
		}

		@Override
		public void objectiveChange(ObjectiveEvent evt) {
				// Uses the lens id carried by the event rather than the one selected in the
				// objective panel, and mutes stateChanged for the duration.
				m_IsListening2 = false;
				_updateAperture(evt.getObjectiveLensInfo().getId());
				m_IsListening2 = true;
		}


    /**
     * Change Listener
     * @param evt
     */
    public void stateChanged(ChangeEvent evt)
    {
    		if(m_IsListening2 == false) {
    			return;
    		}
       _updateProtocol();
    } // stateChanged()

    /**
     * Focus Listener
     * @param evt
     */
    public void focusGained(FocusEvent evt)
    {
       //do nothing
    } // focusGained()



    /**
     * A commit happens only when focus leaves by other means, such as a mouse click. Keyboard
     * traversal in any direction does not commit.
     */
    @Override
    public void focusLost(FocusEvent event)
    {
	  	 	 // Only update when focus was not lost through keyboard traversal
	  	 	 if (!event.getCause().equals(FocusEvent.Cause.TRAVERSAL)            && 
	     			 !event.getCause().equals(FocusEvent.Cause.TRAVERSAL_UP)         && 
	     			 !event.getCause().equals(FocusEvent.Cause.TRAVERSAL_DOWN)       && 
	     			 !event.getCause().equals(FocusEvent.Cause.TRAVERSAL_FORWARD)    && 
	     			 !event.getCause().equals(FocusEvent.Cause.TRAVERSAL_BACKWARD) ){ 
	    		 _updateProtocol();
	     }
    	
    }


    private void _updateProtocol()
    {
       // Disable the possibility to pass in a infinite call-loop
       m_IsListening1 = false;
       try
       {
          Double val = 0.0;
          // The spinner value is passed through MicroscopyCardPanel.Dbl before being converted to
          // rows.
          val = com.api.applications.boxer.ui.panels.protocoleditor.MicroscopyCardPanel.Dbl(this.getValue());

          Wavelength currentWavelength = NonProtocolModel.getInstance().getCurrentWavelength();
          if (currentWavelength != null )
          {
              // The row count depends on the channel's open aperture and excitation filter as well
              // as on the entered value.
              int rows = apertureToRows(currentWavelength.getOpenAperture(), currentWavelength.getExFilterName(),
                      com.api.applications.boxer.ui.panels.protocoleditor.MicroscopyCardPanel.Dbl(val));

              // The channel is written and an event fired only when the row count actually
              // changes, so committing the same value twice is silent.
              if (rows != currentWavelength.getAperture_rows())
              {
                  currentWavelength.setAperture_rows(rows);
                  EventNotifier.notifyChannelModified(ProtocolConfig.getCurrentProtocol(), currentWavelength,
                          ChannelModifiedEvent.Reason.APERTURE_SETTING);
              } // if
          }
       }
       finally
       {
          // The flag is restored in finally, so an exception in the conversion or the notification
          // cannot leave the aperture display permanently muted.
          m_IsListening1 = true;
       } // finally
    } // _updateProtocol()
    
    
    private void _updateAperture()
    {
  		// Used for channel and protocol events, which carry no lens id of their own.
  		int id = BoxerAppWindow.getProtocolEditorWizardUI().getObjectiveCardPanel().getSelectedLensId();
  		_updateAperture(id);
    }
    
    

    private void _updateAperture(int lensId)
    {
       Wavelength currentWavelength = NonProtocolModel.getInstance().getCurrentWavelength();
       // Nothing is updated when there is no current channel, when a write-back is in progress, or
       // when lensId is -1.
       if ((currentWavelength != null) && m_IsListening1 && lensId != -1 ) 
       {
       	// If the lookup yields null, the spinner keeps its previous optics and value.
       	LensIdMap lensIdMap = (LensIdMap) ScanManager.getSharedInstance().getLensIdMapList().get(lensId);       	
        if (lensIdMap != null) 
        {
        	ICScanner scanner = ICScanner.getSharedInstance();
        	ICLen lensDefZero = scanner.getICLenList().getLensById(lensId);
        	
  				// Looks up the excitation wavelength in nm from the channel's excitation filter
  				// name.
  				setWavelength(ICFilterWheel.getFilterWavelength_nm(currentWavelength.getExFilterName(), true));
  				setNA(lensDefZero.getNA());
  				// Pixel size in the specimen is the camera pixel size divided by the
  				// magnification; for example, 6.45 µm at 20x gives 0.3225 µm.
  				setPixelSize(scanner.getCamera().getCCDPixelSizeX_um() / lensDefZero.getMagnification());
  				setMinRows(lensIdMap.getLineConfocalRowsMin());
  				setMaxRows(lensIdMap.getLineConfocalRowsMax());
       	
            // The channel's open aperture and stored rows are applied only after the lens
            // parameters and row limits above have been set.
            setOpenAperture(currentWavelength.getOpenAperture());
            setRowsValue(currentWavelength.getAperture_rows());
        }
       } // if
    } // _updateAperture()
} // class ExApertureSpinner
