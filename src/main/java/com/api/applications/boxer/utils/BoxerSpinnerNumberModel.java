package com.api.applications.boxer.utils;

import javax.swing.SpinnerNumberModel;

/**
 * The number model of the program's spinners. Value, minimum, maximum and step are all Doubles,
 * so that callers may read the value as a Double and set the bounds and step from doubles.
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
     * Creates a model of whole numbers, whose values are Integers.
     * @throws IllegalArgumentException if value is not between minimum and maximum.
     */
    public BoxerSpinnerNumberModel(int value, int minimum, int maximum, int step)
    {
        super(Integer.valueOf(value), Integer.valueOf(minimum), Integer.valueOf(maximum), Integer.valueOf(step));
    }
}
