/*
 * Keeps this spinner and the shared Z step in NonProtocolModel matched to each other. On
 * construction it builds a number model with fixed bounds, pushes the starting value into
 * NonProtocolModel, and then registers for zmodel.zstep notifications. User edits flow out through
 * the change listener's setZStep call, while outside changes flow in through zstepChange. The
 * m_IsListening flag is cleared for the span of each outgoing write, so a notification raised
 * during that write is not applied back to the spinner.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ZStepEvent;
import com.api.applications.boxer.listeners.ZStepListener;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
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
 * A user defined component for the Z step:
 * <OL>
 * <LI>Sets the z step in NonProtocolModel when the value changes.
 * <LI>Listens on property zmodel.zstep
 * </OL>
 * Value is stored in NonProtocolModel
 */
public class ZStepSpinner extends BoxerNumberSpinner implements ZStepListener
{
    // Instance variables
    private JFormattedTextField	m_ZStepField;
    private boolean		m_IsListening=true;     // false while a change is being pushed to the model
    private NumberFormatter     m_ZStepFormatter;

    public ZStepSpinner()
    {
	_init(null);
    }

    public void setEnabled(boolean enabledFlag)
    {
        super.setEnabled(enabledFlag);
        m_ZStepField.setEnabled(enabledFlag);
    }

    public void zstepChange(ZStepEvent event)
    {
        // Events that arrive while this spinner's own change is being written to NonProtocolModel
        // are dropped, which keeps setValue from re-entering the change listener.
        if (m_IsListening)
	{
	    setValue(event.getZStep());
	}
    }

    private void _init(BoxerSpinnerNumberModel m)
    {
        setToolTipText("<HTML>Set the Z step.<BR><Table cellpadding=\"0\"><TR><TD><I>Hint:</I></TD><TD>CTRL+arrow = 10 x Increment</TD></TR><TR><TD></TD><TD>SHIFT+arrow=Increment/10</TD></TR></TABLE>");

        m_ZStepFormatter = new NumberFormatter(new DecimalFormat("###0.0"));
        m_ZStepFormatter.setValueClass(Double.TYPE);

	if (m==null)
	{
            double min = NonProtocolModel.ZSTEP_MIN_DEFAULT;
            double max = NonProtocolModel.ZSTEP_MAX_DEFAULT;
            double val = NonProtocolModel.ZSTEP_DEFAULT;

            // This branch replaces the NonProtocolModel defaults with a fixed range of 1 to 200,
            // starting at 8.
            if (BaseApplication.getInstance().isCytell())
            {
                min = 1;
                max = 200;
                val = 8;
            }

            // The starting value is also used as the step size, so under the branch above one
            // arrow press moves the value by 8.
            setModel(new BoxerSpinnerNumberModel(val,min,max,val));
	
	    // Runs before the change listener is attached, so this is the one write of the initial
	    // step into the shared model.
	    NonProtocolModel.getInstance().setZStep(((Double)getModel().getValue()).doubleValue());
	}

        Dimension d = new Dimension(75, UIUtility.getDefaultButtonHeight());
        enforceLimits(true);
	setMaximumSize(d);
	setMinimumSize(d);
	setPreferredSize(d);

	m_ZStepField = ((JSpinner.DefaultEditor)getEditor()).getTextField();
        m_ZStepField.setFont(IUIResources.getStandardFont(IUIResources.StandardFont.DEFAULT));
	m_ZStepField.setEditable(true);
        DefaultFormatterFactory tff = new DefaultFormatterFactory(m_ZStepFormatter, m_ZStepFormatter, m_ZStepFormatter);
	m_ZStepField.setFormatterFactory(tff);

	addChangeListener(new ChangeListener() 
	{
	    public void stateChanged(ChangeEvent event) 
	    {
		try
		{
		    m_IsListening = false;
		    NonProtocolModel.getInstance().setZStep(((Double)getModel().getValue()).doubleValue());
		}
		catch (Exception e)
		{
		    // A failed write is only logged, and the spinner keeps showing the value the user
		    // chose.
		    Debug.warn(this,"Unable to set z step: "+e.getMessage());
		}
		finally
		{
		    m_IsListening = true;
		}
	    }
	});

	EventNotifier.addPropertyListener("zmodel.zstep", this);
    }
}
