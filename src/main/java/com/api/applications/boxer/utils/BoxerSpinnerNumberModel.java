/*
 * A SpinnerNumberModel built from doubles or from ints, so that every value, bound and step of one
 * model has a single boxed type. setValue tells the two kinds apart by the type of the minimum and
 * rounds other numbers to Integers for the whole-number kind. The value is not checked against the
 * bounds here, which is why BoxerSpinnerNumberEditor limits typed values itself.
 */
package com.api.applications.boxer.utils;

import javax.swing.SpinnerNumberModel;

/**
 * The number model of the program's spinners. Value, minimum, maximum and step are all Doubles,
 * so that callers may read the value as a Double and set the bounds and step from doubles; a model
 * made from ints holds Integers instead, and rounds a value it is given to one.
 */
public class BoxerSpinnerNumberModel extends SpinnerNumberModel
{
    /**
     * Creates a model.
     * @param value   the initial value; it must lie between minimum and maximum.
     * @param minimum the smallest value.
     * @param maximum the largest value.
     * @param step    the change of one arrow click.
     * @throws IllegalArgumentException if value is not between minimum and maximum.
     */
    public BoxerSpinnerNumberModel(double value, double minimum, double maximum, double step)
    {
        super(Double.valueOf(value), Double.valueOf(minimum), Double.valueOf(maximum), Double.valueOf(step));
    }


    /**
     * Creates a model of whole numbers, whose value is always an Integer.
     * @throws IllegalArgumentException if value is not between minimum and maximum.
     */
    public BoxerSpinnerNumberModel(int value, int minimum, int maximum, int step)
    {
        super(Integer.valueOf(value), Integer.valueOf(minimum), Integer.valueOf(maximum), Integer.valueOf(step));
    }

    /**
     * A model of whole numbers takes a number of another type (the editor hands over Doubles) as
     * the nearest Integer.
     */
    @Override
    public void setValue(Object value)
    {
        if (getMinimum() instanceof Integer && value instanceof Number && !(value instanceof Integer))
        {
            // Math.round rounds halves up: 3.5 gives 4 and -2.5 gives -2.
            value = Integer.valueOf((int) Math.round(((Number) value).doubleValue()));
        }
        // SpinnerNumberModel refuses a null or non-Number value with IllegalArgumentException and
        // notifies listeners only when the value differs.
        super.setValue(value);
    }
}
