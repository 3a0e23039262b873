/*
 * A JSpinner for numbers with three additions to the usual arrows. While Ctrl is held and a small
 * increment is set, getNextValue and getPreviousValue step by that increment and stop at the
 * model's bounds. The arrow buttons and the mouse wheel can be given listeners of the caller's own
 * in place of the usual stepping. For a BoxerSpinnerNumberModel, createEditor installs a
 * BoxerSpinnerNumberEditor, which reads _isEnforcingLimits to decide whether a typed value beyond
 * a bound is replaced by the bound or refused.
 */
package com.api.applications.boxer.utils;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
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
     * The step of the arrows while Ctrl is held; 0 for none.
     */
    private double m_SmallIncrement = 0;

    /**
     * The wheel listener set last, kept so that the next setMouseWheelListener can remove it; AWT
     * ignores the removal of a null listener, so the first call needs no check.
     */
    private MouseWheelListener m_MouseWheelListener = null;


    /**
     * Creates a spinner on an unbounded model at 0 with a step of 1; subclasses usually set their
     * own model.
     */
    public BoxerNumberSpinner()
    {
        // -Double.MAX_VALUE is the lowest double; Double.MIN_VALUE is the smallest positive one
        // and as a minimum would forbid zero and negative values.
        super(new BoxerSpinnerNumberModel(0.0, -Double.MAX_VALUE, Double.MAX_VALUE, 1.0));
    }


    /**
     * Creates a spinner on the given model.
     */
    public BoxerNumberSpinner(BoxerSpinnerNumberModel model)
    {
        super(model);
    }


    /**
     * Sets the step the arrows take while Ctrl is held, for fine changes.
     */
    public void setSmallIncrement(double increment)
    {
        m_SmallIncrement = increment;
    }


    /**
     * Sets the formatters of the editor's text field, which give the shown number format.
     */
    public void setNumberFormatter(DefaultFormatterFactory factory)
    {
        ((JSpinner.DefaultEditor)getEditor()).getTextField().setFormatterFactory(factory);
    }


    /**
     * @return the step of one arrow click.
     */
    public double getIncrement()
    {
        // Throws ClassCastException for a model that is not a SpinnerNumberModel.
        return ((SpinnerNumberModel) getModel()).getStepSize().doubleValue();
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


    private void _setArrowAction(String buttonName, ActionListener listener)
    {
        // The arrow buttons are found among the children by the names the Swing spinner UI gives
        // them; only buttons present at the time of the call are changed.
        for (Component child : getComponents())
        {
            if (child instanceof JButton && buttonName.equals(child.getName()))
            {
                JButton button = (JButton) child;
                // In the Swing spinner UI the handler that steps the value is both a mouse
                // listener and an ActionListener; removing it and every action listener leaves the
                // new listener as the only response to a click.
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


    @Override
    public Object getNextValue()
    {
        // The spinner UI asks for the next value on an arrow click or key; returning null leaves
        // the value unchanged.
        return _isSmallStep() ? _smallStep(m_SmallIncrement) : super.getNextValue();
    }


    @Override
    public Object getPreviousValue()
    {
        return _isSmallStep() ? _smallStep(-m_SmallIncrement) : super.getPreviousValue();
    }


    private boolean _isSmallStep()
    {
        AWTEvent event = EventQueue.getCurrentEvent();
        // getCurrentEvent is the event being dispatched on the event thread and null on other
        // threads, so Ctrl counts only during an input event. Example: value 5, small increment
        // 0.1, Ctrl held: the next value is 5.1 instead of 5 plus the model's step.
        return (m_SmallIncrement > 0) && (event instanceof InputEvent) && ((InputEvent)event).isControlDown()
            && (getModel() instanceof BoxerSpinnerNumberModel);
    }


    /**
     * @return the value changed by the step, or null beyond the model's bounds.
     */
    private Object _smallStep(double step)
    {
        BoxerSpinnerNumberModel model = (BoxerSpinnerNumberModel)getModel();
        double value = ((Number)model.getValue()).doubleValue() + step;
        // Example: value 9.95, maximum 10, small step 0.1: 10.05 lies beyond the maximum, so the
        // result is null and the value stays 9.95 rather than moving to 10.
        boolean beyond = (value < ((Number)model.getMinimum()).doubleValue()) || (value > ((Number)model.getMaximum()).doubleValue());
        return beyond ? null : Double.valueOf(value);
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
        // JSpinner calls this while it is being constructed, before this class's fields are set
        // up, and again when the model is replaced, unless an editor was set explicitly.
        if (model instanceof BoxerSpinnerNumberModel)
        {
            return new BoxerSpinnerNumberEditor(this);
        }
        return super.createEditor(model);
    }


    /**
     * @return true if typed values are held within the model's bounds; read by the editor.
     */
    protected boolean _isEnforcingLimits()
    {
        // False until enforceLimits(true) is called, so by default out-of-range typing is refused
        // rather than clamped.
        return m_EnforceLimits;
    }
}
