/*
 * Offers static helpers only, and the private constructor prevents instances. The formatting
 * helper catches the formatter's ParseException and falls back to Double.toString, so 0.5 becomes
 * "0.5".
 */
package com.api.iwl.util;

import java.text.ParseException;

import javax.swing.text.NumberFormatter;

/**
 * Small helpers shared by the user interface.
 */
public class CommonUtil
{
    private CommonUtil()
    {
    }

    /**
     * @return the value as the formatter writes it, or in plain form when it cannot.
     */
    public static String getRequiredDoubleFormatString(double value, NumberFormatter formatter)
    {
        try
        {
            return formatter.valueToString(Double.valueOf(value));
        }
        catch (ParseException e)
        {
            return Double.toString(value);
        }
    }
}
