package com.api.applications.boxer.data.protocoldesign;

/**
 * A part of an acquisition protocol.
 */
public class TimeSchedule
{
}
