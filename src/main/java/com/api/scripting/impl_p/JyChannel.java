/*
 * Wraps one protocol wavelength for scripts and writes its excitation and emission filter names,
 * its exposure in seconds and its image mode to the debug log as a single XML-like element.
 */
package com.api.scripting.impl_p;

import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.framework.util.Debug;
import com.api.scripting.IJyChannel;

/**
 * A channel of a protocol as scripts see it.
 */
public class JyChannel implements IJyChannel
{
    private final Wavelength m_Wavelength;

    public JyChannel(Wavelength wavelength)
    {
        m_Wavelength = wavelength;
    }

    @Override
    public void print(int indent)
    {
        Debug.info("<Channel excitation=\"" + m_Wavelength.getExFilterName() + "\" emission=\"" + m_Wavelength.getEmFilterName()
            + "\" exposure=\"" + m_Wavelength.getExposure_sec() + "\" imageMode=\"" + m_Wavelength.getImageModeName() + "\"/>");
    }
}
