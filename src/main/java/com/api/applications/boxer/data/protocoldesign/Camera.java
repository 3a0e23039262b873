package com.api.applications.boxer.data.protocoldesign;

/**
 * The camera settings of a protocol: binning and region of interest.
 */
@SuppressWarnings("serial")
public class Camera extends ProtocolMember
{
    private int m_Binning = 1;
    private CameraRoiSettings m_Roi = new CameraRoiSettings();

    public Camera(AcquisitionProtocol protocol)
    {
        super(protocol);
    }

    /**
     * @return the binning, 1 for none.
     */
    public int getBinningValue()
    {
        return m_Binning;
    }

    public CameraRoiSettings getRoiValue()
    {
        return m_Roi;
    }
}
