package com.api.applications.boxer.config.devicemanager;

import com.api.icsconnector.data.WellInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A multi-well plate: rows and columns of wells at a spacing from the first well's centre, in
 * micrometres on the stage.
 */
public class Plate implements IDevice
{
    private String m_Name;
    private double m_OpticalBottomThickness_um;
    private double m_BottomThickness_um;
    private double m_BottomHeight_um = -1;
    private double m_RefractiveIndex = 1.58;
    private int m_Rows;
    private int m_Columns;
    private double m_WellOriginX_um;
    private double m_WellOriginY_um;
    private double m_WellSpacingX_um;
    private double m_WellSpacingY_um;

    public Plate(String name, double bottomThickness_um, double opticalBottomThickness_um, int rows, int columns, double wellOriginX_um, double wellOriginY_um, double wellSpacingX_um,
        double wellSpacingY_um)
    {
        m_Name = name;
        m_BottomThickness_um = bottomThickness_um;
        m_OpticalBottomThickness_um = opticalBottomThickness_um;
        m_Rows = rows;
        m_Columns = columns;
        m_WellOriginX_um = wellOriginX_um;
        m_WellOriginY_um = wellOriginY_um;
        m_WellSpacingX_um = wellSpacingX_um;
        m_WellSpacingY_um = wellSpacingY_um;
    }

    @Override
    public String getName()
    {
        return m_Name;
    }

    @Override
    public double getBottomThickness_um()
    {
        return m_BottomThickness_um;
    }

    @Override
    public double getOpticalBottomThickness_um()
    {
        return m_OpticalBottomThickness_um;
    }

    @Override
    public Map<String, WellInfo> getWellMap()
    {
        Map<String, WellInfo> wells = new LinkedHashMap<>();
        for (int row = 0; row < m_Rows; row++)
        {
            for (int column = 0; column < m_Columns; column++)
            {
                wells.put(String.format("%c%02d", (char) ('A' + row), column + 1),
                    new WellInfo(m_WellOriginX_um + column * m_WellSpacingX_um, m_WellOriginY_um + row * m_WellSpacingY_um));
            }
        }
        return wells;
    }

    @Override
    public double getBottomHeight_um()
    {
        return m_BottomHeight_um;
    }

    @Override
    public double getRefractiveIndex()
    {
        return m_RefractiveIndex;
    }

    @Override
    public void setBottom(double bottomHeight_um, double refractiveIndex)
    {
        m_BottomHeight_um = bottomHeight_um;
        m_RefractiveIndex = refractiveIndex;
    }
}
