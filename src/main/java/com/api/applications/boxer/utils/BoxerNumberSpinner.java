package com.api.applications.boxer.utils;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.DefaultFormatterFactory;

/**
 * The program's number spinner. Its editor is a BoxerSpinnerNumberEditor, which hands typed
 * values to the model as Doubles and, once enforceLimits(true) is called, keeps them within the
 * model's minimum and maximum.
 */
public class BoxerNumberSpinner extends JSpinner
{
    /**
     * Whether typed values are held within the model's bounds.
     */
    private boolean m_EnforceLimits = false;

    /**
     * The step of one mouse wheel notch.
     */
    private Number m_SmallIncrement = null;

    private MouseWheelListener m_MouseWheelListener = null;


    /**
     * Creates a spinner on an unbounded model at 0 with a step of 1; subclasses usually set their
     * own model.
     */
    public BoxerNumberSpinner()
    {
        this(new BoxerSpinnerNumberModel(0.0, -Double.MAX_VALUE, Double.MAX_VALUE, 1.0));
    }


    /**
     * Creates a spinner on the model.
     */
    public BoxerNumberSpinner(SpinnerModel model)
    {
        super(model);
    }


    /**
     * Sets the formatters of the spinner's text field.
     */
    public void setNumberFormatter(DefaultFormatterFactory factory)
    {
        ((DefaultEditor) getEditor()).getTextField().setFormatterFactory(factory);
    }


    /**
     * @return the step of one arrow click.
     */
    public Number getIncrement()
    {
        return ((SpinnerNumberModel) getModel()).getStepSize();
    }


    /**
     * Sets the step of one mouse wheel notch; from then on the wheel steps the value, unless a
     * wheel listener of its own is set.
     */
    public void setSmallIncrement(Number increment)
    {
        m_SmallIncrement = increment;
        if (m_MouseWheelListener == null)
        {
            setMouseWheelListener(event -> _wheel(event.getWheelRotation()));
        }
    }


    /**
     * Makes the up arrow run the listener instead of stepping the model.
     */
    public void setIncrementActionListener(ActionListener listener)
    {
        _setArrowAction("Spinner.nextButton", listener);
    }


    /**
     * Makes the down arrow run the listener instead of stepping the model.
     */
    public void setDecrementActionListener(ActionListener listener)
    {
        _setArrowAction("Spinner.previousButton", listener);
    }


    /**
     * Makes the mouse wheel run the listener, in place of the one set before.
     */
    public void setMouseWheelListener(MouseWheelListener listener)
    {
        removeMouseWheelListener(m_MouseWheelListener);
        m_MouseWheelListener = listener;
        addMouseWheelListener(listener);
    }


    /**
     * Sets whether typed values are held within the model's minimum and maximum: a value typed
     * beyond a bound is replaced by that bound. Values set by the program are not changed, and
     * the arrows already stop at the bounds.
     */
    public void enforceLimits(boolean enforce)
    {
        m_EnforceLimits = enforce;
    }


    /**
     * Sets the smallest value of the model. The current value is left as it is.
     * @throws ClassCastException if the model is not a BoxerSpinnerNumberModel.
     */
    public void setMinimum(double minimum)
    {
        ((BoxerSpinnerNumberModel)getModel()).setMinimum(Double.valueOf(minimum));
    }


    /**
     * Sets the largest value of the model. The current value is left as it is.
     * @throws ClassCastException if the model is not a BoxerSpinnerNumberModel.
     */
    public void setMaximum(double maximum)
    {
        ((BoxerSpinnerNumberModel)getModel()).setMaximum(Double.valueOf(maximum));
    }


    /**
     * A BoxerSpinnerNumberModel gets a BoxerSpinnerNumberEditor; other models get the JSpinner
     * editor.
     */
    @Override
    protected JComponent createEditor(SpinnerModel model)
    {
        if (model instanceof BoxerSpinnerNumberModel)
        {
            return new BoxerSpinnerNumberEditor(this);
        }
        return super.createEditor(model);
    }


    private void _setArrowAction(String buttonName, ActionListener listener)
    {
        for (Component child : getComponents())
        {
            if (child instanceof JButton && buttonName.equals(child.getName()))
            {
                JButton button = (JButton) child;
                for (MouseListener handler : button.getMouseListeners())
                {
                    if (handler instanceof ActionListener)
                    {
                        button.removeMouseListener(handler);
                    }
                }
                for (ActionListener handler : button.getActionListeners())
                {
                    button.removeActionListener(handler);
                }
                button.addActionListener(listener);
            }
        }
    }


    /**
     * Steps the value by the small increment per notch, up for a notch away from the user, within
     * the model's bounds.
     */
    private void _wheel(int rotation)
    {
        if (!isEnabled() || !(getModel() instanceof SpinnerNumberModel) || !(getValue() instanceof Number))
        {
            return;
        }
        SpinnerNumberModel model = (SpinnerNumberModel) getModel();
        double step = m_SmallIncrement.doubleValue();
        double value = ((Number) getValue()).doubleValue() - rotation * step;
        value = Math.max(((Number) model.getMinimum()).doubleValue(), Math.min(((Number) model.getMaximum()).doubleValue(), value));
        setValue((getValue() instanceof Integer) ? (Object) Integer.valueOf((int) Math.round(value)) : (Object) Double.valueOf(value));
    }


    /**
     * @return true if typed values are held within the model's bounds; read by the editor.
     */
    protected boolean _isEnforcingLimits()
    {
        return m_EnforceLimits;
    }
}
