package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ObjectiveEvent;
import com.api.applications.boxer.events.ZEvent;
import com.api.applications.boxer.events.ZStepEvent;
import com.api.applications.boxer.listeners.ObjectiveListener;
import com.api.applications.boxer.listeners.ZListener;
import com.api.applications.boxer.listeners.ZStepListener;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.geometry.Point3D;
import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.hardware.ICSlide;
import com.api.icsconnector.managers.ScanManager;
import com.api.ui.UIUtility;

import java.awt.Dimension;
import java.text.DecimalFormat;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Responsible for setting the Z position.
 * <OL>
 * <LI>Listens on property zmodel.z
 * <LI>Listens on property zmodel.zstep
 * <LI>Listens on property protocol.objectiveLensInfo
 * </OL>
 *
 * Value is stored in NonProtocolModel
 */
public class ZSpinner extends BoxerNumberSpinner implements ZListener, ZStepListener, ObjectiveListener
{
    // Private constants
    private static final int PREFERRED_WIDTH=90;
    

    // Instance variables
    private JFormattedTextField	m_ZField;
    private boolean		m_IsListening = true;   // false while a change is being pushed to the model
    private NumberFormatter     m_ZFormatter;



    /**
     * The model is built from the Z position already stored in NonProtocolModel, limited to the
     * current lens's slide bounds.
     */
    public ZSpinner()
    {
	_init(null);
    }

    public void setEnabled(boolean enabledFlag)
    {
        super.setEnabled(enabledFlag);
        m_ZField.setEnabled(enabledFlag);
    }

    public void zstepChange(final ZStepEvent event)
    {
        ((BoxerSpinnerNumberModel)getModel()).setStepSize(event.getZStep());
    }

    @Override
    public void objectiveChange(final ObjectiveEvent event)
    {
        final int id = event.getObjectiveLensInfo().getId();
        _updateRange(id);
    }

    /**
     * The spinner's current value is read before the bounds change, written back against the new
     * bounds, and then pushed to NonProtocolModel. If NonProtocolModel rejects it, _doMove puts
     * the spinner back to the model's position.
     */
    private void _updateRange(final int id)
    {
        final double z = ((Double)((BoxerSpinnerNumberModel)getModel()).getValue()).doubleValue();
        // Only the min and max of the result are used here.
        final Point3D range = ZSpinner.getZRange_cc(z,ICScanner.getSharedInstance().getSlide(),id,false);
        ((BoxerSpinnerNumberModel)getModel()).setMinimum(range.getX());
        ((BoxerSpinnerNumberModel)getModel()).setMaximum(range.getY());
        ((BoxerSpinnerNumberModel)getModel()).setValue(z);
        _doMove();
    }

    /**
     * While _doMove is pushing a value, m_IsListening is false, so the "zmodel.z" event caused by
     * our own move is not fed back into the spinner.
     */
    public void zChange(ZEvent event)
    {
        if (m_IsListening)
        {
            setValue(event.getZ());
        }
    }

    private void _init(BoxerSpinnerNumberModel m)
    {
        setToolTipText("<HTML>Modify or increment the focus position " +
                       "by the Z Step size.");

        // Shows one decimal place, for example 12.34 is displayed as "12.3".
        m_ZFormatter = new NumberFormatter(new DecimalFormat("#####0.0"));
        m_ZFormatter.setValueClass(Double.TYPE);

	if (m==null)
	{
            final ICLen lens = ScanManager.getSharedInstance().getCurrentLens();
            // With no current lens, id 0 is used. commit=false clamps the stored Z into the slide
            // bounds rather than widening them.
            final Point3D range = ZSpinner.getZRange_cc(NonProtocolModel.getInstance().getZPosition_cc(),
                                                        ICScanner.getSharedInstance().getSlide(),
                                                        (lens != null) ? lens.getId() : 0,false);
	    // Make sure our internal value for Z is up to date
	    if (range.getZ() != NonProtocolModel.getInstance().getZPosition_cc())
	    {
		// Writes the clamped Z back so NonProtocolModel and the spinner start with the same value.
		NonProtocolModel.getInstance().setZPosition_cc(range.getZ());
	    }

	    setModel(new BoxerSpinnerNumberModel(range.getZ(), // initial
                                                 range.getX(), // min
                                                 range.getY(), // max
                                                 NonProtocolModel.ZSTEP_DEFAULT));
                                                             // step size
	}
	
        Dimension d = new Dimension(PREFERRED_WIDTH, UIUtility.getDefaultButtonHeight());
        enforceLimits(true);
	setMaximumSize(d);
	setMinimumSize(d);
	setPreferredSize(d);

	// Assumes the editor is a JSpinner.DefaultEditor; any other editor throws ClassCastException
	// here.
	m_ZField = ((JSpinner.DefaultEditor)getEditor()).getTextField();
        m_ZField.setFont(IUIResources.getStandardFont(IUIResources.StandardFont.DEFAULT));
	m_ZField.setEditable(true);
        // The same formatter is used for default, display and edit, so the field shows one decimal
        // whether or not it is being edited.
        DefaultFormatterFactory tff = new DefaultFormatterFactory(m_ZFormatter, m_ZFormatter, m_ZFormatter);
	m_ZField.setFormatterFactory(tff);

	addChangeListener(new ChangeListener() 
	{
	    public void stateChanged(ChangeEvent event) 
	    {
		_doMove();
	    }
	});


	// Registered last, because these events call getModel() and setValue(), which need the model
	// and field set up above.
	EventNotifier.addPropertyListener("zmodel.zstep", this);
	EventNotifier.addPropertyListener("zmodel.z", this);
        EventNotifier.addPropertyListener("protocol.objectiveLensInfo", this);
    }

    /**
     * Reverting with getModel().setValue() fires stateChanged again. The m_IsListening guard makes
     * that nested call return at once instead of moving again.
     */
    private void _doMove()
    {
        if(!m_IsListening)
        {
            return;
        }
        try
        {
            m_IsListening = false;
            double z = ((Double)getModel().getValue()).doubleValue();

            //If the move fails or the resulting position is not what we requested
            //(e.g. it is out of the focus bounds), revert the UI to the model's position
            if( (NonProtocolModel.getInstance().setZPosition_cc(z) == false) || (NonProtocolModel.getInstance().getZPosition_cc() != z) )
            {
                getModel().setValue(NonProtocolModel.getInstance().getZPosition_cc());
            }
        }
        catch (Exception e)
        {
            Debug.warn(this,"Unable to set z: "+e.getMessage());
            getModel().setValue(NonProtocolModel.getInstance().getZPosition_cc());
        }
        finally
        {
            // Restored in finally so an exception cannot leave the spinner ignoring later zmodel.z
            // events.
            m_IsListening = true;
        }
        Debug.debug("stateChanged done");
    }

    /**
     * Return a range bounded by the scanner's slide with the <code>z</code> position
     * as default.<br>
     * If <code>commit</code> is <code>true</code> the range is widened to include
     * <code>z</code>, otherwise <code>z</code> is limited to the range.
     *
     * NOTE!!: returns the range in normal {@link Point3D} format, that is  
     * {@code new Point3D(minZ, maxZ, currentZ)}
     */

    public static Point3D getZRange_cc(double z, final ICSlide slide, final int lensId, final boolean commit)
    {
	final ICLen lens = ICScanner.getSharedInstance().getICLenList().getLensById(lensId);
	// A missing lens only logs a warning; the null lens is still used to read the bounds.
	if (lens == null)
	{
	    Debug.warn("Lens not found: offset not applied to ZSpinner");
	}

	double maxZ = ICScanner.getSharedInstance().getSlide().getScanBoundMaxZ_cc(lens);
	double minZ = ICScanner.getSharedInstance().getSlide().getScanBoundMinZ_cc(lens);

	// A z already inside the bounds is returned unchanged and nothing is logged.
	if (z < minZ || z > maxZ)
	{
	    Debug.warn("Trouble setting initial range for ZSpinner: "+
		       "zMin="+String.format("%.1f",minZ)+
		       ", z="+String.format("%.1f",z)+
		       ", zMax="+String.format("%.1f",maxZ));
	    
	    if (commit)
	    {
						// Current z overrides range
		if (z < minZ)
		{
		    Debug.warn("zMin will be reset to "+String.format("%.1f",z));
		    minZ = z;
		}
		if (z > maxZ)
		{
		    Debug.warn("zMax will be reset to "+String.format("%.1f",z));
		    maxZ = z;
		}
	    }
	    else
	    {
						// Use current z but limit it
		z = Math.min(maxZ, Math.max(minZ, z));
		Debug.warn("z will be reset to "+String.format("%.1f",z));
	    }
	}
	
	return new Point3D(minZ, maxZ, z);
    }
}
