/*
 * Presents one well to scripts: its ID, the row and column indexes parsed once from that ID at
 * construction, and the centre position, which is read from the well info on every call.
 */
package com.api.scripting.impl_p;

import com.api.framework.util.Debug;
import com.api.icsconnector.data.WellInfo;
import com.api.scripting.IJyWell;

/**
 * A well of a plate or slide holder as scripts see it.
 */
public class JyWell implements IJyWell
{
    private final String m_Id;
    private final int m_Row;
    private final int m_Column;
    private final WellInfo m_Info;

    /**
     * @param id   the well ID, row letters and a two-digit column ("A01", "AA01")
     * @param info the well's centre
     */
    public JyWell(String id, WellInfo info)
    {
        m_Id = id;
        // Row and column come from parsing the ID, not from info, so the ID and the well info
        // passed together must describe the same well.
        m_Row = WellInfo.wellLabelToRow(id);
        m_Column = WellInfo.wellLabelToColumn(id);
        m_Info = info;
    }

    @Override
    public int getRowIndex()
    {
        return m_Row;
    }

    @Override
    public int getColumnIndex()
    {
        return m_Column;
    }

    @Override
    public double getCenterPositionX()
    {
        return m_Info.getCenterPositionX_um();
    }

    @Override
    public double getCenterPositionY()
    {
        return m_Info.getCenterPositionY_um();
    }

    /**
     * Writes the well to the log.
     */
    public void print(int indent)
    {
        Debug.info("<Well id=\"" + m_Id + "\" x=\"" + getCenterPositionX() + "\" y=\"" + getCenterPositionY() + "\"/>");
    }
}
