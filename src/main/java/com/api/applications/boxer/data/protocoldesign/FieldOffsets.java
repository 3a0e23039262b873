/*
 * Holds a placement mode and a live, insertion-ordered set of field offsets that readers such as
 * ProtocolConfig fill by adding to the returned set.
 */
package com.api.applications.boxer.data.protocoldesign;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The placement of the fields in a well: a mode such as "standard", or "custom" for fields the
 * user placed.
 */
public class FieldOffsets
{
    /**
     * No member here changes the mode, so getMode returns standard for every instance.
     */
    private String m_Mode = "standard";
    private Set<OffsetPoint> m_OffsetPoints = new LinkedHashSet<OffsetPoint>();

    public String getMode()
    {
        return m_Mode;
    }

    /**
     * @return the fields' places, in scan order; changed in place. A protocol without any scans
     *         the well centre alone.
     */
    public Set<OffsetPoint> getOffset_point()
    {
        return m_OffsetPoints;
    }
}
