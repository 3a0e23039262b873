/*
 * Groups the two wheels. Both wheels live as long as the set, and ScanManager's CONFIG read clears
 * and refills them rather than replacing them.
 */
package com.api.icsconnector.hardware;

/**
 * The instrument's excitation and emission filter wheels.
 */
public class ICFilterSet
{
    private ICFilterWheel m_ExFilterWheel = new ICFilterWheel();
    private ICFilterWheel m_EmFilterWheel = new ICFilterWheel();

    public ICFilterWheel getExFilterWheel()
    {
        return m_ExFilterWheel;
    }

    public ICFilterWheel getEmFilterWheel()
    {
        return m_EmFilterWheel;
    }
}
