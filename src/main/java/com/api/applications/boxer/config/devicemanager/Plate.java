/*
 * Models a multi-well plate on top of AbstractDevice and adds a plate height and a per-well volume
 * to the inherited attributes. A plate comes either from an image stack's micrometre values, which
 * the second constructor converts to the millimetres the inherited setters take, or from a
 * definition element through setAttributes. getAttributes writes the same values back. Heights are
 * kept in millimetres but exchanged as micrometres, so the two attribute methods must stay mirror
 * images of each other.
 */
package com.api.applications.boxer.config.devicemanager;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A multi-well plate: rows and columns of wells at a spacing from the first well's centre, on
 * the stage.
 */
public class Plate extends AbstractDevice
{
    /**
     * Kept in millimetres; getAttributes multiplies by 1000, so this default is written out as
     * 14350 micrometres.
     */
    private double m_PlateHeight_mm = 14.35;
    private double m_WellVolume_ul = 300.0;

    /**
     * Creates a plate of one well with the given name, to be set by its setters.
     */
    public Plate(String name)
    {
        super(name);
    }

    /**
     * Creates a plate from the values an image stack keeps, in micrometres.
     */
    public Plate(String name, double bottomThickness_um, double opticalBottomThickness_um, int rows, int columns, double wellOriginX_um, double wellOriginY_um, double wellSpacingX_um,
        double wellSpacingY_um)
    {
        super(name);
        setBottomThickness_um(bottomThickness_um);
        _setOpticalBottomThickness_um(opticalBottomThickness_um);
        setRows(rows);
        setColumns(columns);
        // Dividing by 1000 turns micrometres into millimetres, e.g. 14380 um gives 14.38 mm; the
        // two thicknesses above are passed on still in micrometres.
        setTopLeftWellCenterOffsetHorizontal_MM(wellOriginX_um / 1000);
        setTopLeftWellCenterOffsetVertical_MM(wellOriginY_um / 1000);
        setWellSpacingHorizontal_MM(wellSpacingX_um / 1000);
        setWellSpacingVertical_MM(wellSpacingY_um / 1000);
    }

    /**
     * The plate's attributes add plateHeight (micrometres) and wellVolume (microlitres).
     */
    @Override
    public Map<String, String> getAttributes()
    {
        Map<String, String> attributes = super.getAttributes();
        attributes.put("plateHeight", _number(1000 * m_PlateHeight_mm));
        attributes.put("wellVolume", _number(m_WellVolume_ul));
        return attributes;
    }

    @Override
    public void setAttributes(Element element)
    {
        super.setAttributes(element);
        // The current height, converted to micrometres, is passed as the default, and the value
        // read is divided back, e.g. "14350" gives 14.35 mm.
        m_PlateHeight_mm = _number(element, "plateHeight", 1000 * m_PlateHeight_mm) / 1000;
        m_WellVolume_ul = _number(element, "wellVolume", m_WellVolume_ul);
    }

    public double getPlateHeight_mm()
    {
        return m_PlateHeight_mm;
    }

    public void setPlateHeight_mm(double plateHeight_mm)
    {
        m_PlateHeight_mm = plateHeight_mm;
    }

    public double getWellVolume_ul()
    {
        return m_WellVolume_ul;
    }

    public void setWellVolume_ul(double wellVolume_ul)
    {
        m_WellVolume_ul = wellVolume_ul;
    }
}
