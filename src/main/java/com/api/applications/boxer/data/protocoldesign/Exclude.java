/*
 * Immutable record of a well by row and column plus the set of field indexes to skip there;
 * ProtocolConfig writes the set as a comma-separated attribute and rebuilds it on reading.
 */
package com.api.applications.boxer.data.protocoldesign;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Fields of one well that the scan leaves out. Row and column count from 1; the fields are
 * indexes of the protocol's offset points, from 0.
 */
public class Exclude
{
    private final int m_Row;
    private final int m_Col;
    private final Set<Integer> m_Fields;

    public Exclude(int row, int col, Set<Integer> fields)
    {
        m_Row = row;
        m_Col = col;
        // The set is copied, so later changes to the caller's set are not seen; duplicates
        // collapse, insertion order is kept, and a null set throws NullPointerException.
        m_Fields = Collections.unmodifiableSet(new LinkedHashSet<Integer>(fields));
    }

    /**
     * @return the well's row, from 1
     */
    public int getRow()
    {
        return m_Row;
    }

    /**
     * @return the well's column, from 1
     */
    public int getCol()
    {
        return m_Col;
    }

    /**
     * @return the indexes of the fields left out
     */
    public Set<Integer> getImmutableFields()
    {
        return m_Fields;
    }
}
