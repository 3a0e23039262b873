package com.api.scripting.impl_p;

import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.WellInfo;
import com.api.scripting.IJyDevice;
import com.api.scripting.IJyWell;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plate of a protocol as scripts see it.
 */
public class JyPlate implements IJyDevice
{
    private final Plate m_Device;
    private final Map<String, IJyWell> m_Wells = new LinkedHashMap<String, IJyWell>();

    public JyPlate(Plate device)
    {
        m_Device = device;
        for (Map.Entry<String, WellInfo> entry : device.getWellMap().entrySet())
        {
            m_Wells.put(entry.getKey(), new JyWell(entry.getKey(), entry.getValue()));
        }
    }

    @Override
    public Map<String, IJyWell> getWellMap()
    {
        return m_Wells;
    }

    @Override
    public void print(int indent)
    {
        Debug.info("<Plate name=\"" + m_Device.getName() + "\">");
        for (IJyWell well : m_Wells.values())
        {
            ((JyWell) well).print(indent + 4);
        }
        Debug.info("</Plate>");
    }
}
