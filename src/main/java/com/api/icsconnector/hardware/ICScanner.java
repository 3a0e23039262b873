package com.api.icsconnector.hardware;

/**
 * The scanner instrument, as the client knows it.
 */
public class ICScanner
{
    private static ICScanner s_Instance = new ICScanner();

    private ICLiquidHandling m_ICLiquidHandling = new ICLiquidHandling();

    public static ICScanner getSharedInstance()
    {
        return s_Instance;
    }

    public ICLiquidHandling getICLiquidHandling()
    {
        return m_ICLiquidHandling;
    }
}
