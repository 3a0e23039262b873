/*
 * Switches the objective lens of a protocol and of the scanner, triggered either by the static
 * exec forms or by a selection in a list or drop-down. itemStateChanged wraps the switch in
 * WORKING_PROPERTY change events and, when the protocol uses custom field placement, warns the
 * user afterwards. execute makes sure the protocol has an ObjectiveLensInfo, lets
 * _updateObjectiveInProtocol replace it with a checked copy carrying the new id, and then sets the
 * lens on the scan manager. Extending Component gives the class its property-change support, and a
 * rejected lens is reported through VETOED_PROPERTY.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigEngine;
import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigInfo;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.FieldOffsets;
import com.api.applications.boxer.data.protocoldesign.ObjectiveLensInfo;
import com.api.applications.boxer.data.protocoldesign.PlateMap;
import com.api.applications.boxer.data.protocoldesign.PlateMapAcquisitionMode;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.icsconnector.managers.ScanManager;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Action for change objective.
 *
 */
@SuppressWarnings("serial")
public class ChangeObjectiveAction extends Component implements ItemListener
{
    /**
     * Fired with true before and false after a selection is handled, so listeners can show a busy
     * state.
     */
    public static final String WORKING_PROPERTY = "ChangeObjectiveAction.working";
    /**
     * Fired with the protocol's unchanged lens info when the new objective fails the main window's
     * check.
     */
    public static final String VETOED_PROPERTY = "ChangeDeviceAction.vetoed";
    
    /*-[ CONSTRUCTORS ]------------------------------------------------*/
    
	/**
	 * Class constructor.
	 *
	 */
	public ChangeObjectiveAction()
	{
	    // Default constructor
	}
	
	/*-[ ACTION EXECUTION ]--------------------------------------------*/

	// Static Forms 
    public static void exec(
    		AcquisitionProtocol aProtocol, 
            final DeltaVisionObjectiveLensConfigInfo info)
    {
        new ChangeObjectiveAction().execute(aProtocol, info);
    }
    
    public static void exec(final DeltaVisionObjectiveLensConfigInfo info)
    {
        new ChangeObjectiveAction().execute(info);
    }
    
    /**
     * Execute the action.
     * @param info - new objective lens configuration
     */
    public void execute(final DeltaVisionObjectiveLensConfigInfo info)
    {
        this.execute(ProtocolConfig.getCurrentProtocol(), info);
    }
    
    /**
     * Execute the action with specified protocol. 
     * @param aProtocol
     * @param info
     */
    public void execute(
    		AcquisitionProtocol aProtocol, 
            final DeltaVisionObjectiveLensConfigInfo info)
    {
        // info is dereferenced here first, so it must be non-null even when aProtocol is null.
        Debug.info("Objective lens being changed to: " 
                + info.getDescription() + "...");

        if (aProtocol != null)
		{
        	// _updateObjectiveInProtocol clones the existing lens info, so an empty one is created
        	// first when there is none.
        	if (aProtocol.getObjectiveLensInfo() == null)
			{
        		aProtocol.setObjectiveLensInfo(new ObjectiveLensInfo(aProtocol));
			}

        	_updateObjectiveInProtocol(aProtocol, info);
			ScanManager.getSharedInstance().setLens(
                    info.getId(),
                    true);
		}

        Debug.info("Objective lens changed.");    
    }
    
    public void itemStateChanged(final ItemEvent e)
    {
        // support for drop down menus and lists
        // get objective lens configuration information from event

        // Let the user know we are working on the switch 
        firePropertyChange (WORKING_PROPERTY, null, Boolean.TRUE);            
        // The finally block sends the false event even if execute throws, so listeners do not stay
        // in the busy state.
        try
        {
            // Only selection events act; the deselection event of the same switch is ignored.
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                execute((DeltaVisionObjectiveLensConfigInfo)e.getItem());
                if (_isCustomFieldSetupMode())
                {
                    // The warning is queued with invokeLater, so it appears after this handler and
                    // its finally event have finished.
                    SwingUtilities.invokeLater(new Runnable()
                            {
                                public void run()
                                {
                                    JOptionPane.showMessageDialog(BoxerAppWindow.getSharedInstance(), 
                                            "<HTML>Changing the objective lens magnification after customizing the field placement may result in gaps or overlap between fields.<BR><BR>"
                                            + "Use the 'Fields' page to review the field locations.<BR><BR><I>Best practice: Choose the objective "
                                            + "lens before placing custom fields.</I>",
                                            "Review Custom Field Placement",
                                            JOptionPane.INFORMATION_MESSAGE);				            	
                                }
                            });
                }
            }
        }
        finally
        {
            // Let the user know we are done working 
            // on the switch 
            firePropertyChange (WORKING_PROPERTY, 
                                null, 
                                new Boolean(false)
                                ); 
        }        
    }
    
    private boolean _isCustomFieldSetupMode()
    {
        // A missing link anywhere from protocol to field offsets, or a null mode, yields false;
        // only the exact mode "custom" yields true.
        boolean customMode = false;
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        if (protocol != null)
        {
            final PlateMap plateMap = protocol.getPlateMap();
            if (plateMap != null)
            {
                final PlateMapAcquisitionMode acqMode = plateMap.getAcquisitionMode();
                if (acqMode != null)
                {
            		FieldOffsets offsets = acqMode.getFieldOffsets();
            		if (   offsets != null
            		    && offsets.getMode() != null)
            		{
            		    customMode = offsets.getMode().equals("custom");
            		}
                }
            }
        }
        return customMode;
    }
    
    
    private void _updateObjectiveInProtocol(
    			AcquisitionProtocol aProtocol, 
    			DeltaVisionObjectiveLensConfigInfo info)
	{
		// Ids below 1, such as 0, clear the protocol's lens info instead of looking one up.
		if (info.getId() < 1)
		{
			aProtocol.setObjectiveLensInfo(null);
		}
		else
		{
			DeltaVisionObjectiveLensConfigInfo selectedInfo = 
				DeltaVisionObjectiveLensConfigEngine.getInstance()
					.getDeltaVisionObjectiveLensConfigInfoById(info.getId());
			// An id unknown to the config engine leaves the protocol unchanged.
			if (selectedInfo != null)
			{
				// The change is made on a copy and checked first, so the protocol keeps its
				// current lens until the new one passes.
				ObjectiveLensInfo laminfo = (ObjectiveLensInfo)aProtocol.getObjectiveLensInfo().clone();
				laminfo.setId( selectedInfo.getId() );
				
				// Veto the change if the objective does not fit the device and laser auto focus setting
				if ( (BoxerAppWindow.isReady() &&  BoxerAppWindow.getSharedInstance().
				        isPlateObjectiveLAFComboValid(aProtocol.getDevice(), laminfo, aProtocol.getLaserAutoFocus().isEnabled()) == false))
				{
				    // The check runs only once the main window is ready; on failure, listeners get
				    // the current lens info and the protocol is left as it was.
				    firePropertyChange (VETOED_PROPERTY, null, aProtocol.getObjectiveLensInfo());
				    return; //vetoed
				}
				else
				{
					aProtocol.setObjectiveLensInfo(laminfo);
				}
				
			}
		}
    }    
}
