/*
 * Keeps the scanned well labels in scan order and a set of per-well field exclusions;
 * getIncludedFields combines a well's field count with the first matching exclusion to give the
 * field indexes to scan.
 */
package com.api.applications.boxer.data.protocoldesign;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Which wells of the device a protocol scans, in scan order, and the fields it leaves out of them.
 */
public class AcquisitionMap
{
    private final List<String> m_Wells = new ArrayList<String>();
    /**
     * A LinkedHashSet keeps insertion order, which decides which exclude counts first for a well.
     */
    private final Set<Exclude> m_Excludes = new LinkedHashSet<Exclude>();

    /**
     * @return the labels of the wells scanned, such as "A01", in scan order; changed in place
     */
    public List<String> getWells()
    {
        return m_Wells;
    }

    /**
     * @return the fields left out, per well; changed in place
     */
    public Set<Exclude> getExcludes()
    {
        return m_Excludes;
    }

    /**
     * @return the indexes of the fields scanned in the well: all of the count, minus the first
     *         exclude of the well (row and column from 0)
     */
    public List<Integer> getIncludedFields(int row, int col, int fieldCount)
    {
        // Starts from every index below the count, so a count of 0 or less gives an empty list.
        List<Integer> included = new ArrayList<Integer>();
        for (int i = 0; i < fieldCount; i++)
        {
            included.add(i);
        }
        for (Exclude exclude : m_Excludes)
        {
            // Excludes count rows and columns from 1, hence the -1; an exclude at row 1, column 2
            // matches row 0, col 1, and with a count of 4 and excluded fields 1 and 3 the result
            // is [0, 2]; the break makes later excludes for the same well count for nothing.
            if (exclude.getRow() - 1 == row && exclude.getCol() - 1 == col)
            {
                included.removeAll(exclude.getImmutableFields());
                break;
            }
        }
        return included;
    }
}
