package com.api.applications.boxer.events;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Wavelength;

/**
 * 
 * Event sent when some channel characteristics are modified
 *
 */
public class ChannelModifiedEvent
	extends ProtocolPropertyEvent 
{
	/**
	 * 
	 * Event types
	 *
	 */
	public enum Reason { UNSPECIFIED, APERTURE_SETTING
	}

	/**
	 * Channel and reason are stored as given, without a null check, so getReason can return null
	 * rather than UNSPECIFIED.
	 */
	private Wavelength	m_Channel;
	private Reason		m_Reason;
	
	
	//--------------------------------------------------------------------------
	/**
	 * 
	 * Constructor
	 * 
	 * @param	source	protocol
	 */
	public ChannelModifiedEvent (AcquisitionProtocol source, Wavelength channel, Reason reason) 
	{		
		// Base constructor
		 
		super (new Boolean (true), source);		
		m_Channel = channel;
		m_Reason = reason;
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Get the event reason. 
	 * 
	 * @return	the reason
	 */
	public Reason getReason ()
	{
		return (m_Reason);
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Get the changed channel.
	 * @return	the channel
	 */
	public Wavelength getChannel ()
	{
		return (m_Channel);
	}
}
