package com.api.applications.boxer.ui.panels.utils;

import java.text.DecimalFormat;

import javax.swing.text.NumberFormatter;

/**
 * Number formatters shared by the protocol editing controls.
 */
public class ProtocolFormatters
{
    /**
     * The focus offset of a channel in um: at least one and at most two decimals, for example
     * "-1.5" or "0.25".
     */
    public static final NumberFormatter ZOffsetFormatter = new NumberFormatter(new DecimalFormat("##0.0#"));

    /**
     * A laser power in whole percent, for example "50".
     */
    public static final NumberFormatter LaserPowerFormatter = new NumberFormatter(new DecimalFormat("##0"));

    /**
     * A count of Z slices (or frames), for example "3".
     */
    public static final NumberFormatter ZSliceFormatter = new NumberFormatter(new DecimalFormat("##0"));

    /**
     * The height of a Z section in um, for example "12.5".
     */
    public static final NumberFormatter ZSectionFormatter = new NumberFormatter(new DecimalFormat("###0.0#"));

    /**
     * The step between Z slices in um (or a factor), for example "0.5" or "0.25".
     */
    public static final NumberFormatter ZStepFormatter = new NumberFormatter(new DecimalFormat("#0.0##"));


    /**
     * Only shared formatters; no instances.
     */
    private ProtocolFormatters()
    {
    }
}
