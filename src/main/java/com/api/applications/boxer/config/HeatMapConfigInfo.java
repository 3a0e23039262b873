package com.api.applications.boxer.config;

/**
 * The heat map settings.
 */
public class HeatMapConfigInfo
{
}
