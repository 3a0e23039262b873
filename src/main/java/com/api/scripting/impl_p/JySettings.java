package com.api.scripting.impl_p;

import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.config.devicemanager.Slide;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Exclude;
import com.api.applications.boxer.data.protocoldesign.OffsetPoint;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.framework.util.Debug;
import com.api.scripting.IJyCamera;
import com.api.scripting.IJyChannel;
import com.api.scripting.IJyDevice;
import com.api.scripting.IJyField;
import com.api.scripting.IJyScanner;
import com.api.scripting.IJySettings;
import com.api.scripting.IJyTimeSchedule;
import com.api.scripting.IJyWell;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The JySettings class provides access to configuration of a scanner or protocol
 * 
 */
public class JySettings implements IJySettings
{
    /**
     * Internal reference to the scanner
     */
    private IJyScanner m_Scanner;

    /**
     * Internal reference to the collection of fields
     */
    private List<IJyField> m_Fields;

    /**
     * Internal reference to the collection of channels
     */
    private List<IJyChannel> m_Channels;

    /**
     * Internal reference to the scan device
     */
    private IJyDevice m_Device;

    /**
     * Internal reference to the scanner camera
     */
    private IJyCamera m_Camera;

    /**
     * Internal reference to the time schedule
     */
    private  IJyTimeSchedule m_TimeSchedule;

    /**
     * Internal AcquisitionProtocol reference
     * 
     */
    private AcquisitionProtocol m_Protocol;

    /**
     * Create JySettings object from the supplied acquisition protocol
     * 
     * @param protocol <code>AcquisitionProtocol</code>
     */
    public JySettings(AcquisitionProtocol protocol) 
    {
        // Initialize class
        m_Fields = new ArrayList<IJyField>();
        m_Channels = new ArrayList<IJyChannel>();

        m_Protocol = protocol;
        // With a null protocol, fields and channels stay empty lists, while device, scanner,
        // camera and time schedule stay null.
        if(m_Protocol == null) return;
        
        IDevice device = m_Protocol.getDevice();

        // Any device that is not a Plate is cast to Slide.
        if (device instanceof Plate)
        {
        	m_Device = new JyPlate((Plate)device);
        }
        else
        {
        	m_Device = new JySlide((Slide)device);
        }
        m_Scanner = new JyScanner();
        m_Camera = new JyCamera(m_Scanner.getCameraCCD(), m_Protocol.getCamera(), m_Protocol.getObjectiveLensInfo());
        
        // Copy the contents of the field offset map into the m_Fields collection
        for(OffsetPoint op : m_Protocol.getPlateMap().getAcquisitionMode().getFieldOffsets().getOffset_point())
        {
            // Field order follows the iteration order of the offset-point set. getIncludedFields
            // uses positions in this list as field indices.
            m_Fields.add(new JyField(op.getX(), op.getY()));
        }
        
        // This runs last, so the schedule receives settings whose device, camera and fields are
        // already set.
        m_TimeSchedule = new JyTimeSchedule(m_Protocol.getPlateMap().getTimeSchedule(),
                                            this);
    }

    /**
     * Get the scanner object
     * 
     * @return scanner <code>IJyScanner</code>
     */
    @Override
    public IJyScanner getScanner() 
    {
        return m_Scanner;
    }

    /**
     * Get the device object associated with this protocol 
     * 
     * @return device <code>IJyDevice</code>
     */
    @Override
    public IJyDevice getDevice()
    {
    	return m_Device;
    }
    
    /**
     * Get a list of the configured scanning fields
     * 
     * @return list of fields <code>List</code> of <code>IJyField</code>
     */
    @Override
    public List<IJyField> getFields() 
    {
        return m_Fields;
    }

    @Override
    public List<Integer> getIncludedFields(IJyWell well)
    {
    	// Every field position starts out included; only a matching exclude removes any.
    	Set<Exclude> excludes = m_Protocol.getPlateMap().getAcquisitionMap().getExcludes();
    	List<IJyField> fields = getFields();
    	List<Integer> included = new ArrayList<Integer>();
    	for(int i=0; i<fields.size(); i++)
    	{
    		included.add(i);
    	}
    	
    	if(excludes != null)
    	{
	    	// Only the first exclude matching the well is applied
	    	for(Exclude exclude : excludes)
	    	{
	    		// Exclude rows and columns are 1-based, while the well's row and column indices
	    		// are 0-based, hence the -1.
	    		if(exclude.getRow()-1 == well.getRowIndex() && exclude.getCol()-1 == well.getColumnIndex())
	    		{
	    			for(Integer index : exclude.getImmutableFields())
	    			{
	    				// The Integer argument selects remove(Object), which removes by value, not
	    				// by position. For example, fields 0..4 with excluded {1,3} leave [0,2,4].
	    				// An index not in the list is ignored.
	    				included.remove(index);
	    			}
	    			// The first matching exclude ends the search, so later entries for the same
	    			// well have no effect.
	    			break;
	    		}
	    	}
    	}
    	
    	return included;
    }
    
    /**
     * Get the camera object
     * 
     * @return camera <code>IJyCamera</code>
     */
    @Override
    public IJyCamera getCamera() {
        return m_Camera;
    }

    /**
     * Get a list of wavelengths in the scanner configuration
     * 
     * @return list of channels <code>List</code> of <code>IJyChannel</code>
     */
    @Override
    public List<IJyChannel> getChannels() {
        // The same list instance is cleared and refilled on every call, so a list returned earlier
        // changes its contents too.
        m_Channels.clear();
        // Copy the protocol wavelengths into the m_Channels collection.
        for(Wavelength wavelength : m_Protocol.getWavelengths()) {
            m_Channels.add(new JyChannel(wavelength));
        }
        return m_Channels;
    }

    /** 
     * Get the time schedule object
     * 
     * @return time schedule <code>IJyTimeSchedule</code>
     */
    @Override
    public IJyTimeSchedule getTimeSchedule() {
        return m_TimeSchedule;
    }

    /** 
     * Get the review scan settings object
     * 
     * @return review scan settings <code>IJySettings</code>
     */
    @Override
    public IJySettings getReviewScanSettings()
    {
    	// This check runs only when assertions are enabled; without them a missing review protocol
    	// fails on the next line.
    	assert(m_Protocol != null && m_Protocol.getReviewScanProtocol() != null);

    	// Get file name of next protocol to run
    	String nextProtocolFileName = m_Protocol.getReviewScanProtocol().getNextProtocolFile();
    	// Null means there is no follow-on protocol: no name is set, the file does not exist, or
    	// loading fails.
    	if (nextProtocolFileName == null || nextProtocolFileName.isEmpty())
    	{
    		return null;
    	}
    	
    	// Make sure file exists
    	File nextProtocolFile = new File(m_Protocol.getReviewScanProtocol().getNextProtocolFile());
    	if (!nextProtocolFile.exists()) {
    		return null;
    	}
    	
    	// Load protocol from file
        AcquisitionProtocol reviewProtocol = null;
        
        // Event notification is turned off while the file loads and is restored to its prior state
        // in finally, even when loading throws.
        boolean wasNotifying = EventNotifier.isNotifying();
        try
        {
        	EventNotifier.setNotifying(false);
        	reviewProtocol = ProtocolConfig.loadFile(nextProtocolFile, false);
        }
        catch (Exception e)
        {
        }
        finally
        {
        	EventNotifier.setNotifying(wasNotifying);
        }
        if (reviewProtocol == null)
        {
            return null;
        }
	
    	// The review settings are built from the loaded protocol, with their own device, camera
    	// and fields.
    	return new JySettings(reviewProtocol);
    }
    
    /**
     * Debug console output of settings data
     * 
     * @param indent <code>int</code> spaces to indent the print line
     */
    @Override
    public void print(int indent) 
    {
        Debug.info("<Settings>");
        getScanner().print(indent + 4);
        getCamera().print(indent + 4);
        getDevice().print(indent + 4);
        Debug.info("<Fields>");
        for (IJyField field : getFields()) {
            field.print(indent + 8);
        }
        Debug.info("</Fields>");
        Debug.info("<Channels>");
        // getChannels rebuilds the channel list during printing.
        for (IJyChannel channel : getChannels()) {
            channel.print(indent + 8);
        }
        Debug.info("</Channels>");
        getTimeSchedule().print(indent + 4);
        Debug.info("</Settings>");
    }
}
