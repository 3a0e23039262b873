/*
 * Groups the plate map parts of a protocol: field placement mode, time schedule, acquisition map
 * and shared Z stack, each created once with the plate map and returned by reference so callers
 * change them in place.
 */
package com.api.applications.boxer.data.protocoldesign;

/**
 * The plate map of a protocol: how the wells are imaged.
 */
@SuppressWarnings("serial")
public class PlateMap extends ProtocolMember
{
    private PlateMapAcquisitionMode m_AcquisitionMode = new PlateMapAcquisitionMode();
    private TimeSchedule m_TimeSchedule = new TimeSchedule();
    private AcquisitionMap m_AcquisitionMap = new AcquisitionMap();
    /**
     * Field initialisers run after super(protocol) returns, so this sees m_Protocol as the
     * ProtocolMember constructor left it.
     */
    private ZDimensionParameters m_ZDimensionParameters = new ZDimensionParameters(m_Protocol);

    public PlateMap(AcquisitionProtocol protocol)
    {
        super(protocol);
    }

    public PlateMapAcquisitionMode getAcquisitionMode()
    {
        return m_AcquisitionMode;
    }

    /**
     * @return when the plate is scanned
     */
    public TimeSchedule getTimeSchedule()
    {
        return m_TimeSchedule;
    }

    /**
     * @return the wells scanned and the fields left out of them
     */
    public AcquisitionMap getAcquisitionMap()
    {
        return m_AcquisitionMap;
    }

    /**
     * @return the Z stack the linked 3-D channels share.
     */
    public ZDimensionParameters getZdimensionsParameters()
    {
        return m_ZDimensionParameters;
    }
}
