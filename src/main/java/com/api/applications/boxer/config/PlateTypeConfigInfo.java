/*
 * A mutable holder for one plate type's layout, filled field by field through setters; only the
 * plate name can be read back. Lengths are floats in micrometres, unlike the millimetre doubles of
 * AbstractDevice.
 */
package com.api.applications.boxer.config;

/**
 * The layout of a plate type: rows, columns, well origin, size and spacing.
 */
public class PlateTypeConfigInfo
{
    /**
     * Rows and columns stay 0 until their setters are called.
     */
    private int m_Columns;
    private int m_Rows;
    /**
     * Name, shape, type and type id stay null until set.
     */
    private String m_PlateName;
    private String m_PlateShape;
    private String m_PlateType;
    private String m_TypeId;
    /**
     * A float holds about seven significant digits, so a value such as 127760.5 keeps its half
     * micrometre, but finer fractions of large values may be lost.
     */
    private float m_WellOriginX_um;
    private float m_WellOriginY_um;
    private float m_WellSizeX_um;
    private float m_WellSizeY_um;
    private float m_WellSpacingX_um;
    private float m_WellSpacingY_um;

    public void setColumns(int columns)
    {
        m_Columns = columns;
    }

    public void setRows(int rows)
    {
        m_Rows = rows;
    }

    public String getPlateName()
    {
        return m_PlateName;
    }

    /**
     * The name is kept as given, null included.
     */
    public void setPlateName(String plateName)
    {
        m_PlateName = plateName;
    }

    public void setPlateShape(String plateShape)
    {
        m_PlateShape = plateShape;
    }

    public void setPlateType(String plateType)
    {
        m_PlateType = plateType;
    }

    public void setTypeId(String typeId)
    {
        m_TypeId = typeId;
    }

    public void setWellOriginX_um(float wellOriginX_um)
    {
        m_WellOriginX_um = wellOriginX_um;
    }

    public void setWellOriginY_um(float wellOriginY_um)
    {
        m_WellOriginY_um = wellOriginY_um;
    }

    public void setWellSizeX_um(float wellSizeX_um)
    {
        m_WellSizeX_um = wellSizeX_um;
    }

    public void setWellSizeY_um(float wellSizeY_um)
    {
        m_WellSizeY_um = wellSizeY_um;
    }

    public void setWellSpacingX_um(float wellSpacingX_um)
    {
        m_WellSpacingX_um = wellSpacingX_um;
    }

    public void setWellSpacingY_um(float wellSpacingY_um)
    {
        m_WellSpacingY_um = wellSpacingY_um;
    }
}
