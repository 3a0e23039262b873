/*
 * Selects the imaging mode of the current channel. When the user picks an item, itemStateChanged
 * checks it against the channel with Wavelength.isImagingModeValid. If it is valid, the mode is
 * stored, Z-step count, frames-to-average or DOF factor are adjusted by mode family, a
 * channel-modified event is fired and the linked 3D parameters are refreshed. Protocol and channel
 * events call _update, which reselects the channel's stored mode. _update sets m_Passive so its
 * programmatic selection is ignored by itemStateChanged. itemStateChanged clears m_IsListening so
 * the events it fires do not trigger a reselect.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.ChannelModifiedEvent;
import com.api.applications.boxer.events.ChannelsEvent;
import com.api.applications.boxer.events.CurrentChannelEvent;
import com.api.applications.boxer.events.CurrentProtocolEvent;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.listeners.ChannelModifiedListener;
import com.api.applications.boxer.listeners.ChannelsListener;
import com.api.applications.boxer.listeners.CurrentChannelListener;
import com.api.applications.boxer.listeners.CurrentProtocolListener;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

public class ImageTypeComboBox
   extends ImageTypeBaseComboBox
   implements ItemListener, CurrentProtocolListener, CurrentChannelListener, ChannelModifiedListener, ChannelsListener 
{

  /**
   * False while itemStateChanged runs; _update does nothing then.
   */
  private boolean m_IsListening = true;
  /**
   * True while _update changes the selection in code, so itemStateChanged ignores those item
   * events.
   */
  private boolean m_Passive     = false;  

  public ImageTypeComboBox()
  {
     super();
     this.addItemListener(this);
     
     
     // Register for Protocol and channel events
     EventNotifier.addPropertyListener("protocol.protocol", this);
     EventNotifier.addPropertyListener("channelmodel.channel", this);
     EventNotifier.addPropertyListener("protocol.channels.channel_modified", this);
     EventNotifier.addPropertyListener("protocol.channels", this);        
  } // ImageTypeComboBox

  
  /**
   * ItemListener - Change of selection
   *
   * @override
   */
  public void itemStateChanged(ItemEvent event)
  { 
     
     // Cleared before the early returns below; the finally block restores it on every path.
     m_IsListening = false;
     
     try {
        // Only respond to the currently selected item
        if( event.getStateChange() == ItemEvent.DESELECTED ) {
           return;
        }

        // Don't respond to programmatic changes
        if( m_Passive == true ) {
           return;
        }     

        Wavelength wave = NonProtocolModel.getInstance().getCurrentWavelength();
        if( wave == null ) {
           return;
        }
   
        // Validate the incoming ImageType that it is still a match for the current Filter          
        String  selectedItem = event.getItem().toString();
        // An item that is not valid for the current channel's settings is rejected and the display
        // reverts.
        if( Wavelength.isImagingModeValid( selectedItem, NonProtocolModel.getInstance().getCurrentWavelength() ) == true ) {
           wave.setImageModeName(selectedItem);  
          
           String mode = wave.getImageModeName();
           
           // DIC, phase contrast and signal max always use 3 Z steps and a single frame.
           if( ImageModeConfig.isMatchingAndValid(mode, ImageModeConfig.IMAGE_TYPE_DIC)            == true ||
               ImageModeConfig.isMatchingAndValid(mode, ImageModeConfig.IMAGE_TYPE_PHASE_CONTRAST) == true ||
               ImageModeConfig.isMatchingAndValid(mode, ImageModeConfig.IMAGE_TYPE_SIGNAL_MAX)     == true ) {
              wave.setNumZ_steps(3);
              wave.setFramesToAvg(1);
           }
           else if( wave.is3DorProjection() ) {
              // 3D and projection modes need at least 3 Z steps; a value of 1 becomes 3, while 5
              // stays 5. A zero Z step size is only logged.
              if( wave.getNumZ_steps() < 3 ) {
        	wave.setNumZ_steps(3);
              }

              if( wave.getZ_step_um() == 0 ) {
        	Debug.info("Warning: 3D sectioning Z step size is zero. Continuing...");
              }
              wave.setFramesToAvg(1);
           }
           else {          

        	   
        	   // Flat phase sets only the DOF factor to 8.0 and leaves Z steps and frames
        	   // untouched. Every other mode is reduced to a single plane and a single frame.
        	   if( ImageModeConfig.isMatchingAndValid(mode, ImageModeConfig.IMAGE_TYPE_FLAT_PHASE) == true ) {
        		   wave.setDOF_Factor(8.0);  
        	   }
        	   else {
        		   wave.setNumZ_steps(1);
        		   wave.setFramesToAvg(1);          		   
        	   }
        	   
           }
           
           // The protocol is fetched here for the 3D link update further down.
           AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();   
           EventNotifier.notifyChannelModified(ProtocolConfig.getCurrentProtocol(), wave);
           
           // Update linked/coupled 3D parameters
           BoxerAppWindow.getProtocolEditorWizardUI().getMicroscopyCardPanel().updateLink3DParameters(protocol);
        }
        else {
           
           // Re-enabled early because _update does nothing while the flag is false. The reselect
           // it performs raises item events that m_Passive suppresses.
           m_IsListening = true;

           // Invalid (incoming) value for this wavelength - so show the previous (unchanged) value
           _update();
        }
     
     }
     finally{
        m_IsListening = true;   
     }
  } // itemStateChanged()




  /**
   * Current Protocol Listener - Change Protocol
   *
   * @override
   */
  public void protocolChange(CurrentProtocolEvent event)
  {
     _update();
  } // protocolChange                                                                                                                                         


  /**
   * Current Channel Listener - Change Channel
   *
   * @override
   */                                                                                                           
  public void currentChannelChange(CurrentChannelEvent event)
  {
     _update();
  } // currentChannelChange()                                                                           


  /**
   * Channel Modified Change Listener
   *
   * @override
   */
  public void channelModified(ChannelModifiedEvent event)
  {
     _update();
  } // channelModified()                                                                                                                                         


  public void channelsChange(ChannelsEvent event)
  {
     _update();
  } // channelsChange()
  	
  
  
  

  /**
   * Provides the tooltips for the display item.
   * 
   * @override
   */
  public String getToolTipText(MouseEvent event) 
  {
    // Used when no model is set; any other model must be an ImageTypeComboBoxModel or the cast
    // fails.
    String toolTip = "Imaging Mode";
    
    if( this.getModel() != null ) {
       ImageTypeComboBoxModel model = (ImageTypeComboBoxModel)this.getModel();
       toolTip = model.getToolTipText();
    }
    
    return( toolTip );
  } // getToolTipText() 
  
  
  

  
  private void _update()
  {
     
     if (m_IsListening) 
     {
        m_Passive = true;

        try {
           Wavelength currentWavelength = NonProtocolModel.getInstance().getCurrentWavelength();
           if (currentWavelength != null) 
           {
              // Selects by the stored mode name string.
              this.getModel().setSelectedItem(currentWavelength.getImageModeName());
           }          
        }
        finally {
           m_Passive = false;
        }
     }
          
  } // _update()
  



 
}
