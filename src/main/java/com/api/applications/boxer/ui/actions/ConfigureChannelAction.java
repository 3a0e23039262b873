/*
 * Applies a user defined wavelength's settings to an existing channel held by the action.
 * actionPerformed passes the fields set at construction to execute. execute writes the filter
 * names and their wavelengths, the name, the polychroic and, on confocal systems, the laser and
 * aperture settings onto that channel, then notifies listeners that channels changed.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.data.protocoldesign.Polychroic;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.framework.applications.BaseApplication;
import com.api.icsconnector.data.UserDefinedWavelength;
import com.api.icsconnector.hardware.ICFilterWheel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action for configure channel.
 *
 */
@SuppressWarnings("serial")
public class ConfigureChannelAction extends AbstractAction
{
    /**
     * The channel that every execute call modifies, whatever wavelength is passed in.
     */
    private Wavelength              m_Wavelength        = null;
    private UserDefinedWavelength  m_UserWavelength    = null;
    
    /*-[ CONSTRUCTORS ]------------------------------------------------*/
    
	/**
	 * Class constructor.
	 *
	 */
	public ConfigureChannelAction(final Wavelength wavelength,
	                                final UserDefinedWavelength userWavelength)
	{
	    m_Wavelength = wavelength;
        m_UserWavelength = userWavelength;
	}
	
	/**
	 * Executes the action, it applies the filters, name, polychroic and confocal settings
	 * of the user defined wavelength to the channel given at construction.
	 * @param wavelength - not used
	 * @param userWavelength - user defined wavelength to apply
	 */
    public void execute(
        final Wavelength wavelength,
        final UserDefinedWavelength userWavelength)
    {
        // Nothing changes when no protocol is current.
        if (ProtocolConfig.getCurrentProtocol() != null)
        {
            String filtName = userWavelength.getEmFilterName();            
            m_Wavelength.setEmFilterName( filtName );
	        // Wavelengths are looked up by filter name, with false for the emission filter and
	        // true for the excitation filter.
	        m_Wavelength.setEmFilterWavelength_nm(ICFilterWheel.getFilterWavelength_nm(filtName, false));

	        filtName = userWavelength.getExFilterName();            
	        m_Wavelength.setExFilterName( filtName );
	        m_Wavelength.setExFilterWavelength_nm( ICFilterWheel.getFilterWavelength_nm(filtName, true));
	        
	        m_Wavelength.setLabel("");
            // The channel is marked user defined, with its label cleared and its name taken from
            // the user defined wavelength.
            m_Wavelength.setUser_defined(true);
            m_Wavelength.setName(userWavelength.getName());
                       
	        if (userWavelength != null && userWavelength.getSelectedPolychroic() != null)
	        {
	            // The new polychroic gets the same protocol member owner as the channel.
	            Polychroic polychroic = new Polychroic( m_Wavelength.getProtocolMemberOwner(), 
	                                                    userWavelength.getSelectedPolychroic(), null);
	            m_Wavelength.setWave_polychroic(polychroic);
	        }
	        else 
	        {
	            m_Wavelength.setWave_polychroic(null);
	        }   
	        
	        if (BaseApplication.getInstance().isConfocal())
	        {
	            m_Wavelength.setLaser_power_pct(userWavelength.getLaserPower_pct());
	            m_Wavelength.setOpenAperture(!userWavelength.isConfocal());
	            // On confocal systems edge confocal mode is switched off; aperture rows change
	            // only for a confocal user wavelength, and an open aperture is used otherwise.
	            m_Wavelength.setEdgeConfocalMode(false);                
	            if (userWavelength.isConfocal())
	            {
	                m_Wavelength.setAperture_rows(userWavelength.getSlitRows());
	            }
	        } 
	        // Notifies the change
	        EventNotifier.notifyChannelsChanged();                                     
        }
    }
	/**
	 * Executes the action
	 */
	public void actionPerformed(final ActionEvent e)
	{
		execute(m_Wavelength, m_UserWavelength);
	}
}
