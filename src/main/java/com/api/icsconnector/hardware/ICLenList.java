/*
 * Holds the installed lenses that ScanManager's CONFIG read puts in. The Vector is handed out
 * directly and is cleared and refilled in place. Lookup returns the first lens with the id.
 */
package com.api.icsconnector.hardware;

import java.util.Vector;

/**
 * The lenses installed on the scanner.
 */
public class ICLenList
{
    private Vector<ICLen> m_LensList = new Vector<>();

    public Vector<ICLen> getLensList()
    {
        return m_LensList;
    }

    /**
     * @return the installed lens of the id, or null.
     */
    public ICLen getLensById(int id)
    {
        for (ICLen lens : m_LensList)
        {
            if (lens.getId() == id)
            {
                return lens;
            }
        }
        return null;
    }
}
