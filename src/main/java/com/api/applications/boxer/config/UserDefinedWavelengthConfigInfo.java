package com.api.applications.boxer.config;

/**
 * The wavelengths the application defines and those the user added.
 */
public class UserDefinedWavelengthConfigInfo
{
    public void clearUserDefinedWavelengthList()
    {
    }

    public void loadApplicationDefinedWavelengths()
    {
    }

    public void loadUserDefinedWavelengths()
    {
    }
}
