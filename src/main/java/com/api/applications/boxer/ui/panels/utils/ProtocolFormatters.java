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
     * Only shared formatters; no instances.
     */
    private ProtocolFormatters()
    {
    }
}
