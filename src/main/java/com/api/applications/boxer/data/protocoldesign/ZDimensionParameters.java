/*
 * Z-stack settings shared by a protocol's 3-D channels: the slice count, the index of the first
 * slice, the step and whether the channels are linked to them. The setters only store, without
 * clamping or recording change codes. The defaults are three slices 0.5 apart, starting at index 0
 * and linked.
 */
package com.api.applications.boxer.data.protocoldesign;

/**
 * The Z stack the plate map's 3-D channels share while their parameters are linked: the number
 * of slices, the index of the first and the step between them.
 */
@SuppressWarnings("serial")
public class ZDimensionParameters extends ProtocolMember
{
    private int m_Number_of_slices = 3;
    private int m_Start_index = 0;
    private double m_Step = 0.5;
    /**
     * Starts linked, so channels share these values by default.
     */
    private boolean m_Linked = true;

    public ZDimensionParameters(AcquisitionProtocol protocol)
    {
        super(protocol);
    }

    public int getNumber_of_slices()
    {
        return m_Number_of_slices;
    }

    public void setNumber_of_slices(int number_of_slices)
    {
        // Not clamped: zero or negative counts are stored as given.
        m_Number_of_slices = number_of_slices;
    }

    public int getStart_index()
    {
        return m_Start_index;
    }

    public void setStart_index(int start_index)
    {
        m_Start_index = start_index;
    }

    /**
     * @return the distance between slices, in micrometres.
     */
    public double getStep()
    {
        return m_Step;
    }

    public void setStep(double step)
    {
        m_Step = step;
    }

    /**
     * @return true when every 3-D channel uses these parameters.
     */
    public boolean isLinked()
    {
        return m_Linked;
    }

    public void setLinked(boolean linked)
    {
        m_Linked = linked;
    }
}
