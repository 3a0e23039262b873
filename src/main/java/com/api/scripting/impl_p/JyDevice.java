/*
 * Base for the plate and slide views that scripts get. At construction it wraps each of the
 * device's wells in a JyWell, keyed by well ID. print writes an opening element named by the
 * subclass, then every well, then the closing element, all to the debug log.
 */
package com.api.scripting.impl_p;

import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.WellInfo;
import com.api.scripting.IJyDevice;
import com.api.scripting.IJyWell;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plate or slide holder of a protocol as scripts see it: its wells by well ID.
 */
public abstract class JyDevice implements IJyDevice
{
    private final IDevice m_Device;
    private final String m_Kind;
    /**
     * A linked map, so listing and printing give the wells in the order the device's own well map
     * gave them at construction.
     */
    private final Map<String, IJyWell> m_Wells = new LinkedHashMap<String, IJyWell>();

    /**
     * @param device the device
     * @param kind   the element name the device prints under
     */
    protected JyDevice(IDevice device, String kind)
    {
        m_Device = device;
        m_Kind = kind;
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
        Debug.info("<" + m_Kind + " name=\"" + m_Device.getName() + "\">");
        for (IJyWell well : m_Wells.values())
        {
            ((JyWell) well).print(indent + 4);
        }
        Debug.info("</" + m_Kind + ">");
    }
}
