/*
 * Lists the names of the defined devices and writes the chosen one into the current protocol as
 * its device. The constructor fills the list and registers for current-protocol and device events,
 * and each of these events rebuilds the list. m_IsListening is false during each rebuild, so
 * filling and re-selecting items never writes a device back into the protocol.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.CurrentProtocolEvent;
import com.api.applications.boxer.events.DeviceEvent;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.listeners.CurrentProtocolListener;
import com.api.applications.boxer.listeners.DeviceListener;

import java.awt.event.ItemEvent;

import javax.swing.JComboBox;

/**
 * The defined plates and slide holders; the one chosen becomes the current protocol's device.
 */
@SuppressWarnings("serial")
public class PlatesAndSlidesComboBox extends JComboBox<String> implements CurrentProtocolListener, DeviceListener
{
    /**
     * While false, the item listener ignores selection events; only updatePlateComboBox clears it,
     * and only while it rebuilds.
     */
    private boolean m_IsListening = true;

    public PlatesAndSlidesComboBox()
    {
        setToolTipText("The plate or slide holder the protocol scans");
        updatePlateComboBox();
        addItemListener(e ->
        {
            AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
            // A selection change also fires a DESELECTED event for the old item; only SELECTED
            // sets a device, and nothing happens without a current protocol.
            if (m_IsListening && e.getStateChange() == ItemEvent.SELECTED && protocol != null)
            {
                protocol.setDevice(PlateConfig.findDevice((String) e.getItem()));
            }
        });
        EventNotifier.addPropertyListener(EventNotifier.CURRENT_PROTOCOL_PROPERTY, this);
        EventNotifier.addPropertyListener(EventNotifier.DEVICE_PROPERTY, this);
    }

    /**
     * Lists the defined devices again and shows the current protocol's, or none while it has none.
     */
    public void updatePlateComboBox()
    {
        // Adding the first item to an empty list selects it and fires an event; without this flag,
        // that first device would replace the protocol's device.
        m_IsListening = false;
        removeAllItems();
        for (IDevice device : PlateConfig.getDevices())
        {
            addItem(device.getName());
        }
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        if (protocol != null && protocol.getDevice() != null)
        {
            setSelectedItem(protocol.getDevice().getName());
        }
        else
        {
            // Clears the selection that was set automatically while filling, so a protocol without
            // a device shows none.
            setSelectedIndex(-1);
        }
        m_IsListening = true;
    }

    @Override
    public void protocolChange(CurrentProtocolEvent event)
    {
        updatePlateComboBox();
    }

    @Override
    public void deviceChanged(DeviceEvent event)
    {
        // Device changes in other protocols leave the list as it is.
        if (event.isFromCurrentProtocol())
        {
            updatePlateComboBox();
        }
    }
}
