/*
 * Edits the value of a JSpinner on a BoxerSpinnerNumberModel so that typed numbers reach the model
 * as Doubles, or as Integers for a whole-number model. The constructor installs a formatter
 * without bounds, so out-of-range text is parsed rather than refused. Each commit of the text
 * field fires propertyChange, which converts and limits the value and, when that changes it, sets
 * it back on the field. That fires propertyChange again with the final value, which the superclass
 * then hands to the spinner. _limit asks the BoxerNumberSpinner whether to clamp or refuse.
 */
package com.api.applications.boxer.utils;

import java.beans.PropertyChangeEvent;
import java.text.ParseException;

import javax.swing.JSpinner;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * The editor of a BoxerNumberSpinner. A committed text is handed to the model as a Double, and
 * held within the model's bounds when the spinner enforces its limits.
 */
public class BoxerSpinnerNumberEditor extends JSpinner.NumberEditor
{
    /**
     * Creates the editor of the given spinner.
     * @throws IllegalArgumentException if the spinner's model is not a SpinnerNumberModel.
     */
    public BoxerSpinnerNumberEditor(JSpinner spinner)
    {
        // The superclass throws IllegalArgumentException unless the model is a SpinnerNumberModel,
        // and installs its own formatter, which is replaced below.
        super(spinner);
        // The JSpinner formatter refuses text beyond the model's bounds before propertyChange can
        // hold it within them; this one parses any number and leaves the bounds to _limit.
        NumberFormatter formatter = new NumberFormatter(getFormat());
        // The formatter produces values of the class of the value at creation: Integer for a
        // whole-number model, Double otherwise.
        formatter.setValueClass(spinner.getValue().getClass());
        getTextField().setFormatterFactory(new DefaultFormatterFactory(formatter));
    }


    /**
     * Commits the text as if typed: the field shows it and hands it on as the spinner's value; a
     * text that is not a number puts the field back to the spinner's value.
     */
    public void commitValue(String text)
    {
        getTextField().setText(text);
        try
        {
            // A valid text changes the field's value, which reaches propertyChange below.
            getTextField().commitEdit();
        }
        catch (ParseException e)
        {
            getTextField().setValue(getSpinner().getValue());
        }
    }


    /**
     * When the text field commits a typed value, it is first turned into a Double within the
     * bounds; setting that on the field brings this method back with it, and the super class then
     * hands it to the spinner. A value that is not a finite number puts the field back to the
     * spinner's value.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        JSpinner spinner = getSpinner();
        // Only the value property of this editor's own text field is handled here; other events
        // and other models go straight to the superclass.
        if ((spinner != null) && (event.getSource() == getTextField())
            && "value".equals(event.getPropertyName())
            && (spinner.getModel() instanceof BoxerSpinnerNumberModel))
        {
            Double value = _toDouble(event.getNewValue());
            if (value == null)
            {
                // Not a finite number: the field goes back to the spinner's value.
                getTextField().setValue(spinner.getValue());
                return;
            }
            // The spinner's own value, shown again after a change made by the program, is not
            // limited: only typed values are.
            if (!value.equals(spinner.getValue()))
            {
                // Example: bounds 0 to 100, spinner at 50, typed 150. Enforcing gives 100.0, which
                // differs from 150, so it is set on the field; the repeated call finds 100.0 in
                // bounds and unchanged and hands it on. Not enforcing, the result is null and the
                // field shows 50 again.
                value = _limit(value, spinner);
                if (value == null)
                {
                    getTextField().setValue(spinner.getValue());
                    return;
                }
            }
            if (spinner.getValue() instanceof Integer)
            {
                // A model of whole numbers keeps Integer values.
                Integer whole = Integer.valueOf((int) Math.round(value.doubleValue()));
                if (!whole.equals(event.getNewValue()))
                {
                    getTextField().setValue(whole);
                    return;
                }
                super.propertyChange(event);
                return;
            }
            // A converted value that differs from the field's, such as a Long, is set on the field
            // first, so the spinner only ever receives a Double.
            if (!value.equals(event.getNewValue()))
            {
                getTextField().setValue(value);
                return;
            }
        }
        super.propertyChange(event);
    }


    /**
     * Formatters whose value class is the primitive double hand over the parsed text as a
     * String, others a Long or a Double.
     * @return the value as a Double, or null if it is not a finite number.
     */
    private static Double _toDouble(Object value)
    {
        double result;
        if (value instanceof Number)
        {
            result = ((Number)value).doubleValue();
        }
        else if (value instanceof String)
        {
            try
            {
                // trim allows surrounding spaces; parseDouble also accepts NaN and Infinity, which
                // the finiteness check below refuses.
                result = Double.parseDouble(((String)value).trim());
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }
        else
        {
            return null;
        }
        return Double.isFinite(result) ? Double.valueOf(result) : null;
    }


    /**
     * @return the value, or the nearer bound of the model if the spinner enforces its limits
     *         and the value lies beyond that bound; null for a value beyond a bound of a spinner
     *         that does not enforce them, which is refused.
     */
    private static Double _limit(Double value, JSpinner spinner)
    {
        BoxerSpinnerNumberModel model = (BoxerSpinnerNumberModel)spinner.getModel();
        if (!(spinner instanceof BoxerNumberSpinner) || !((BoxerNumberSpinner)spinner)._isEnforcingLimits())
        {
            // SpinnerNumberModel allows a null bound, meaning no bound; the instanceof tests let a
            // value pass on such a side.
            boolean inRange = !(model.getMinimum() instanceof Number && value < ((Number)model.getMinimum()).doubleValue())
                && !(model.getMaximum() instanceof Number && value > ((Number)model.getMaximum()).doubleValue());
            return inRange ? value : null;
        }
        double result = value.doubleValue();
        // Example with enforcing and bounds 0 to 100: -3 gives 0.0, 250 gives 100.0 and 42 stays
        // 42.0.
        if ((model.getMinimum() instanceof Number) && (result < ((Number)model.getMinimum()).doubleValue()))
        {
            result = ((Number)model.getMinimum()).doubleValue();
        }
        if ((model.getMaximum() instanceof Number) && (result > ((Number)model.getMaximum()).doubleValue()))
        {
            result = ((Number)model.getMaximum()).doubleValue();
        }
        return Double.valueOf(result);
    }
}
