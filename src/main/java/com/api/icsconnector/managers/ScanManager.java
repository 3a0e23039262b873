package com.api.icsconnector.managers;

import com.api.icsconnector.data.LensIdMap;

import java.util.HashMap;
import java.util.Map;

/**
 * The client's link to the scanner.
 */
public class ScanManager
{
    private static ScanManager s_Instance = new ScanManager();

    private Map<Integer, LensIdMap> m_LensIdMapList = new HashMap<>();

    public static ScanManager getSharedInstance()
    {
        return s_Instance;
    }

    /**
     * @return the scanner's lens settings by lens id.
     */
    public Map<Integer, LensIdMap> getLensIdMapList()
    {
        return m_LensIdMapList;
    }
}
