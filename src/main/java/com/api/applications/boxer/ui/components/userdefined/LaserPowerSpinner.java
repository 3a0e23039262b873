/*
 * Edits a channel's laser power as a whole percentage. Protocol and channel events call
 * _updateLaserPower, which shows the current channel's stored power. User edits, through
 * stateChanged or any focus loss, call _updateProtocol, which writes the spinner value into the
 * channel as an int when it differs and fires a channel-modified event. m_IsListening1 is cleared
 * during that write so the resulting event does not reload the spinner.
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
import com.api.applications.boxer.listeners.ChannelModifiedListener;
import com.api.applications.boxer.listeners.ChannelsListener;
import com.api.applications.boxer.listeners.CurrentChannelListener;
import com.api.applications.boxer.listeners.CurrentProtocolListener;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberEditor;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class LaserPowerSpinner
   extends BoxerNumberSpinner
   implements ChangeListener, FocusListener, CurrentProtocolListener, CurrentChannelListener, ChannelsListener, ChannelModifiedListener    
{
  /**
   * False only while _updateProtocol writes, which stops _updateLaserPower from resetting the
   * value from the channel mid-write.
   */
  private boolean m_IsListening1 = true;

  /**
   * Constructor
   */
  public LaserPowerSpinner()
  {
     super();

     // Create a SpinnerNumberModel for a percentage value
     setModel(new BoxerSpinnerNumberModel(8.0, 1.0, 100.0, 2.0));
     enforceLimits(true);

     // Init pattern for formatter
     DecimalFormat decimalPercentageFormatter = new DecimalFormat("0%");
     // A multiplier of 1 makes a value of 8 display as "8%" instead of the default 800%.
     decimalPercentageFormatter.setMultiplier(1);
     NumberFormatter formatter = new NumberFormatter(decimalPercentageFormatter);
     // Text is parsed to Integer, while the model itself is built from doubles.
     formatter.setValueClass(Integer.class);
     setNumberFormatter(new DefaultFormatterFactory(formatter));
     setSmallIncrement(getIncrement());

     // Add Listener to Spinner
     addChangeListener(this);
     // Add Listener to TextField of Spinner
     ((BoxerSpinnerNumberEditor)this.getEditor()).getTextField().addFocusListener(this);

     // Register Wavelength Listeners
     EventNotifier.addPropertyListener("protocol.protocol", this);
     EventNotifier.addPropertyListener("protocol.channels.channel_modified", this);
     EventNotifier.addPropertyListener("protocol.channels", this);
     EventNotifier.addPropertyListener("channelmodel.channel", this);
  } // LaserPowerSpinner


  /**
   * ChannelModified Change Listener
   *
   * @override
   */
  public void channelModified(ChannelModifiedEvent event)
  {
     _updateLaserPower();
  } // channelModified()


  /**
   * ChannelsModified Change Listener
   *
   * @override
   */
  public void channelsChange(ChannelsEvent event)
  {
     _updateLaserPower();
  } // channelsChange()


  /**
   * CurrentChannelChanged Change Listener
   *
   * @override
   */
  public void currentChannelChange(CurrentChannelEvent event)
  {
     _updateLaserPower();
  } // currentChannelChange()


  /**
   * CurrentProtocolChanged Change Listener
   *
   * @override
   */
  public void protocolChange(CurrentProtocolEvent event)
  {
     _updateLaserPower();
  } // protocolChange()


  /**
   * Focus Listener
   *
   * @override
   */
  public void focusGained(FocusEvent event)
  {
     //do nothing
  } // focusGained()


  /**
   * Focus Listener
   *
   * @override
   */
  public void focusLost(FocusEvent event)
  {
     // Unlike the aperture spinner, every focus loss commits, keyboard traversal included.
     _updateProtocol();
  } // focusLost()


  /**
   * Change Listener
   *
   * @override
   */
  public void stateChanged(ChangeEvent event)
  {
     // This also fires when _updateLaserPower sets the value from the channel; _updateProtocol
     // then finds no difference and writes nothing.
     _updateProtocol();
  } // stateChanged()


  private void _updateProtocol()
  {
     // Disabled the possibility to pass in a infinite call-loop
     m_IsListening1 = false;

     try
     {

        // The spinner value is compared as an int via MicroscopyCardPanel.Int; for example, 8.0
        // against a stored 8 counts as unchanged, so no event is fired.
        Wavelength currentWavelength = NonProtocolModel.getInstance().getCurrentWavelength();

        // Check for changes in the laser power value
        if (currentWavelength != null && com.api.applications.boxer.ui.panels.protocoleditor.MicroscopyCardPanel.Int(getValue()).intValue() != currentWavelength.getLaser_power_pct())
        {
           currentWavelength.setLaser_power_pct(com.api.applications.boxer.ui.panels.protocoleditor.MicroscopyCardPanel.Int(getValue()));
           // The event is fired with no reason argument, unlike the aperture spinner, which passes
           // APERTURE_SETTING.
           EventNotifier.notifyChannelModified(ProtocolConfig.getCurrentProtocol(), currentWavelength);
        } // if
     }
     finally
     {
        // Restored in finally so a failed notification cannot block later display updates.
        m_IsListening1 = true;
     } // finally
  } // _updateProtocol()


  private void _updateLaserPower()
  {
     Wavelength currentWavelength = NonProtocolModel.getInstance().getCurrentWavelength();

     // Show the laser power of the current channel
     if (currentWavelength != null && m_IsListening1)
     {
        this.setValue(currentWavelength.getLaser_power_pct());
     } // if
  } // _updateLaserPower()
} // class LaserPowerSpinner
