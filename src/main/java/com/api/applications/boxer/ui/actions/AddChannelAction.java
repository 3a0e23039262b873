/*
 * Inserts a new channel wavelength into the current protocol's wavelength list. The static exec
 * forms and the instance execute overloads all lead to the three-argument execute. That method
 * copies the list, inserts the wavelength at the insert point's position or appends it, renumbers
 * every entry, and hands the copy back to the protocol. When no ready wavelength is given,
 * _getWavelength builds one from the default wavelength, taking filters from a user defined
 * wavelength or from the first filter on each scanner wheel.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Polychroic;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.TargetType;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.applications.BaseApplication;
import com.api.icsconnector.data.UserDefinedWavelength;
import com.api.icsconnector.hardware.ICFilter;
import com.api.icsconnector.hardware.ICFilterSet;
import com.api.icsconnector.hardware.ICScanner;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;

/**
 * Action for add channel.
 *
 */
@SuppressWarnings("serial")
public class AddChannelAction extends AbstractAction
{
    
    private Wavelength  m_Wavelength         = null;
    /**
     * Position used by actionPerformed; null means the new wavelength is appended.
     */
    private Wavelength  m_InsertPoint        = null;
    private UserDefinedWavelength
                        m_UserWavelength    = null;
    
    /*-[ CONSTRUCTORS ]------------------------------------------------*/
    
	/**
	 * Class constructor.
	 *
	 */
	public AddChannelAction(
	       final Wavelength insertPoint, 
           final UserDefinedWavelength userWavelength)
	{
		m_UserWavelength = userWavelength;
		m_InsertPoint = insertPoint;
	}

    public static void exec(
            final Wavelength insertPoint, 
            final UserDefinedWavelength userWavelength)
    {
        // A throwaway instance with null fields is enough, because execute works only on its
        // arguments.
        new AddChannelAction(null, null).execute(insertPoint, userWavelength);
    }

    public static void exec(
            final Wavelength insertPoint, 
            final Wavelength aWavelength)
    {
    	exec(insertPoint, aWavelength, true);
    }
	/**
	 * Static method to exec action. A default wavelength is used when none is given.
	 */
    public static void exec(
            final Wavelength insertPoint, 
            Wavelength aWavelength, 
            boolean createUniqueName)
    {
    	// With no wavelength given, one is built from the scanner's first excitation and emission
    	// filters; if that fails the result is null and execute adds nothing.
    	if (aWavelength == null)
    	{
    		aWavelength = _getWavelength(null);
    	}
        new AddChannelAction(null, null).execute(insertPoint, aWavelength, createUniqueName);
    }

	/**
	 * Executes the action with a wavelength built from the given user defined wavelength.
	 * @param insertPoint - wavelength at whose position the new one is inserted
	 * @param userWavelength - user defined wavelength to build the new wavelength from
	 */
	public void execute(
	        final Wavelength insertPoint, 
            final UserDefinedWavelength userWavelength)
		{
		  // _getWavelength may return null after reporting an unknown filter; the null check in
		  // the three-argument execute then makes this call a no-op.
		  Wavelength newWavelength = _getWavelength(userWavelength);
		  execute(insertPoint, newWavelength);
		}
	
	public void execute(final Wavelength insertPoint, final Wavelength aWavelength)
	{
		execute(insertPoint, aWavelength, true);
	}
	
	/**
	 * Executes the action, inserts the new wavelength at the position of the insert point.
	 * If the insert point is not in the list, the new wavelength is appended to the end of list.
	 * @param insertPoint - wavelength at whose position the new one is inserted
	 * @param aWavelength - Wavelength to be inserted
	 * @param createUniqueName - not used
	 */
	public void execute(Wavelength insertPoint, Wavelength aWavelength, boolean createUniqueName)
	{
		AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol();
		// Nothing happens without a current protocol or a wavelength to insert.
		if (currentProtocol != null && aWavelength != null)
		{
			ArrayList<Wavelength> wavelengthList = currentProtocol.getWavelengths();
			// Limit of 15 channels: a list already holding 15 or more is refused with a message
			// and left unchanged.
			if ( wavelengthList!= null && wavelengthList.size() >= 15)
			{
				EventNotifier.notifyMainFrameRequest(3,
													 "Too Many Channels", 
													 "The maximum number of channels has been reached.");
				return;
			}
			
			ArrayList<Wavelength> newList = null;
			if (wavelengthList != null)
			{
				// Works on a shallow copy, so the protocol's own list changes only through
				// setWavelengths at the end.
				newList = (ArrayList<Wavelength>)wavelengthList.clone();
			}
			else
			{
				newList = new ArrayList<Wavelength>();
			}
			
			// indexOf uses equals, and a null or absent insert point gives -1, which appends; for
			// example, list [A, B, C] with insert point B gives index 1 and [A, new, B, C],
			// pushing B down.
			final int insertIndex = (insertPoint == null ? -1 : newList.indexOf(insertPoint));
			if (insertIndex >= 0)
			{
				// Edge widths are adjusted for the insertion index before the wavelength is added.
				NonProtocolModel.getInstance().adjustEdgeWidth_addChannel(insertIndex);
				newList.add(insertIndex, aWavelength);
			}
			else
			{
				newList.add(aWavelength);
			}
			
			int size = newList.size();
			// Every entry is renumbered to its list position, so in the example above the indices
			// run 0 to 3 and B moves from 1 to 2.
			for (int i = 0; i < size; i++)
			{
				((Wavelength)newList.get(i)).setIndex(i);
			}
			
			ProtocolConfig.getCurrentProtocol().setWavelengths(newList);
		}
	}
		
	public void actionPerformed(final ActionEvent e)
	{
		// A ready wavelength takes precedence over one built from the user defined wavelength;
		// with neither set, the action does nothing.
		if (m_Wavelength != null)
		{
		    execute(m_InsertPoint, m_Wavelength);
		} 
		else if (m_UserWavelength != null)
		{
		    execute(
		            m_InsertPoint, 
		            m_UserWavelength);
		}
	}

	private static Wavelength _getWavelength(UserDefinedWavelength userWavelength)
	{
		// See if the given filters exist in this system
		AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol();
  	    // The default wavelength is the base; a user defined wavelength replaces its name and
  	    // clears its label.
  	    Wavelength aWavelength = Wavelength.getDefaultWavelength();
  	    
        if (userWavelength != null)
        {
            aWavelength.setLabel("");
            aWavelength.setName(userWavelength.getName());
        }

        ICFilterSet filterSet = ICScanner.getSharedInstance().getFilterSet();

        ICFilter filter = null;

        // get the specified excitation filter
        String filtName = (userWavelength != null) 
            ? userWavelength.getExFilterName()
                : filterSet.getExFilterWheel().getFilterAt(0).getFilterName();
        // Filter names come from the user defined wavelength, or from position 0 of the wheel when
        // none is given; a name the wheel does not know stops the build with a status message and
        // a null result.
        filter =  filterSet.getExFilterWheel().getFilterByName(filtName);
        if (filter == null)
        {
        	BoxerAppWindow.getSharedInstance().displayStatus(
        			"Unknown Excitation Filter",
        			"The excitation filter " + filtName 
        			+ " does not exist on the system." 
        			+ " You cannot add this channel.");
        	return null;
        }
        else
        {
        	aWavelength.setExFilterName(filtName);
        	aWavelength.setExFilterWavelength_nm(filter.getWaveLength_nm());
        }

        // get the specified emsission filter
        filtName = (userWavelength != null) 
            ? userWavelength.getEmFilterName()
                : filterSet.getEmFilterWheel().getFilterAt(0).getFilterName();
        filter =  filterSet.getEmFilterWheel().getFilterByName(filtName);
        if (filter == null)
        {
        	BoxerAppWindow.getSharedInstance().displayStatus(
        			"Unknown Emission Filter",
        			"The emission filter " + filtName
        			+ " does not exist on the system." 
        			+ " You cannot add this channel.");
        	return null;
        }
        else
        {
        	aWavelength.setEmFilterName(filtName);
        	aWavelength.setEmFilterWavelength_nm(filter.getWaveLength_nm());
        }        

        // A polychroic is attached only when the user defined wavelength selects one; otherwise
        // the polychroic is cleared.
        if (userWavelength != null && userWavelength.getSelectedPolychroic() != null)
        {
            aWavelength.setWave_polychroic(new Polychroic(currentProtocol, 
                    userWavelength.getSelectedPolychroic(), null));
        }
        else 
        {
            aWavelength.setWave_polychroic(null);
        }        
        // The remaining settings are fixed defaults: not user defined, default target type, 0.1
        // second exposure, zero offset, hidden and no visuals.
        aWavelength.setUser_defined(false);

        aWavelength.setTargetType(TargetType.getDefaultTargetType());
        aWavelength.setExposure_sec(0.1);
        aWavelength.setHwafOffset_um(0.0);
        aWavelength.setShow(false);
        
        aWavelength.setVisuals(null);
        
        // Laser power and aperture are copied only on confocal systems with a user defined
        // wavelength; aperture rows are set only when that wavelength is confocal, and an open
        // aperture is used otherwise.
        if (BaseApplication.getInstance().isConfocal() && userWavelength != null)
        {
            aWavelength.setLaser_power_pct(userWavelength.getLaserPower_pct());
            aWavelength.setOpenAperture(!userWavelength.isConfocal());
            if (userWavelength.isConfocal())
            {
                aWavelength.setAperture_rows(userWavelength.getSlitRows());
            }
        } 
        return aWavelength;
	}
}
