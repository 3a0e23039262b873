/*
 * Describes a device as rows and columns of wells, with lengths held in millimetre fields, and
 * converts it to and from the attribute map of its definition file element, where lengths are
 * micrometres. getAttributes is the single written form: equals compares devices through it, and
 * setAttributes reads the same names back, keeping current values for absent attributes.
 * getWellMap derives each well's label and centre position in micrometres from origin, spacing and
 * counts. The _number and _text helpers are protected, so subclasses can reuse them for their own
 * attributes.
 */
package com.api.applications.boxer.config.devicemanager;

import com.api.icsconnector.data.WellInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * What plates and slide holders share: rows and columns of wells (or slides) of one shape and
 * size, at a spacing from the centre of the first, and the bottom the objective looks through.
 * Lengths are kept in the units their accessors name. The definition file holds one as an
 * element whose attributes give the lengths in micrometres (see getAttributes).
 */
public abstract class AbstractDevice implements IDevice, Cloneable
{
    private String m_Name;
    /**
     * Not part of getAttributes, so it never reaches the file and does not count in equals.
     */
    private String m_FileConfiguration;
    /**
     * The defaults together describe a one-well device: 1 mm well, spacing and origin, and a 300
     * µm plastic bottom at 1 mm height with no variability.
     */
    private String m_SubstrateMaterial = "Plastic";
    private String m_WellParametersShape = "Round";
    private double m_WellParametersWidth_MM = 1.0;
    private double m_WellParametersHeight_MM = 1.0;
    private int m_Rows = 1;
    private int m_Columns = 1;
    private double m_WellSpacingHorizontal_MM = 1.0;
    private double m_WellSpacingVertical_MM = 1.0;
    private double m_TopLeftWellCenterOffsetHorizontal_MM = 1.0;
    private double m_TopLeftWellCenterOffsetVertical_MM = 1.0;
    private double m_BottomThickness_um = 300.0;
    // Negative while the definition gives none: the bottom thickness stands for it.
    private double m_OpticalBottomThickness_um = -1.0;
    private double m_BottomHeight_mm = 1.0;
    private double m_BottomHeightVariability_um = 0.0;

    protected AbstractDevice(String name)
    {
        m_Name = name;
    }

    /**
     * @return the definition as its file element's attributes, lengths in micrometres, in the
     *         order they are written.
     */
    public Map<String, String> getAttributes()
    {
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("name", m_Name);
        // Thickness is read through the getter, so a subclass override decides the written value.
        attributes.put("bottomThickness", _number(getBottomThickness_um()));
        // A negative stored value means none was set, and the attribute is then left out rather
        // than written as -1.
        if (m_OpticalBottomThickness_um >= 0)
        {
            attributes.put("opticalBottomThickness", _number(m_OpticalBottomThickness_um));
        }
        attributes.put("rows", String.valueOf(m_Rows));
        attributes.put("columns", String.valueOf(m_Columns));
        // Millimetre fields are multiplied by 1000 on the way out, so an origin of 14.38 mm is
        // written as "14380".
        attributes.put("wellOriginX", _number(1000 * m_TopLeftWellCenterOffsetHorizontal_MM));
        attributes.put("wellOriginY", _number(1000 * m_TopLeftWellCenterOffsetVertical_MM));
        attributes.put("wellSpacingX", _number(1000 * m_WellSpacingHorizontal_MM));
        attributes.put("wellSpacingY", _number(1000 * m_WellSpacingVertical_MM));
        attributes.put("wellShape", m_WellParametersShape);
        attributes.put("wellWidth", _number(1000 * m_WellParametersWidth_MM));
        attributes.put("wellHeight", _number(1000 * m_WellParametersHeight_MM));
        attributes.put("bottomHeight", _number(1000 * m_BottomHeight_mm));
        // Variability and the thicknesses are already in micrometres, so they are written without
        // scaling.
        attributes.put("bottomHeightVariability", _number(m_BottomHeightVariability_um));
        attributes.put("substrate", m_SubstrateMaterial);
        // Dropping null values removes a null name, shape or substrate, so the map never holds
        // null.
        attributes.values().removeIf(value -> value == null);
        return attributes;
    }

    /**
     * Sets the definition from its file element; an attribute the element lacks leaves its value.
     */
    public void setAttributes(Element element)
    {
        // Unlike the other attributes, the name has no fallback: an absent name attribute gives
        // the empty string DOM returns.
        m_Name = element.getAttribute("name");
        m_BottomThickness_um = _number(element, "bottomThickness", m_BottomThickness_um);
        m_OpticalBottomThickness_um = _number(element, "opticalBottomThickness", m_OpticalBottomThickness_um);
        // Counts are parsed as double and cast, so "12.0" reads as 12 and "12.7" truncates to 12.
        m_Rows = (int) _number(element, "rows", m_Rows);
        m_Columns = (int) _number(element, "columns", m_Columns);
        // The current millimetre value, scaled to micrometres, is the fallback, and the result is
        // divided back. An absent attribute therefore leaves the field as it was, up to rounding;
        // "wellOriginX=14380" sets 14.38 mm.
        m_TopLeftWellCenterOffsetHorizontal_MM = _number(element, "wellOriginX", 1000 * m_TopLeftWellCenterOffsetHorizontal_MM) / 1000;
        m_TopLeftWellCenterOffsetVertical_MM = _number(element, "wellOriginY", 1000 * m_TopLeftWellCenterOffsetVertical_MM) / 1000;
        m_WellSpacingHorizontal_MM = _number(element, "wellSpacingX", 1000 * m_WellSpacingHorizontal_MM) / 1000;
        m_WellSpacingVertical_MM = _number(element, "wellSpacingY", 1000 * m_WellSpacingVertical_MM) / 1000;
        // The shape is stored as written, in whatever case the file uses.
        m_WellParametersShape = _text(element, "wellShape", m_WellParametersShape);
        m_WellParametersWidth_MM = _number(element, "wellWidth", 1000 * m_WellParametersWidth_MM) / 1000;
        m_WellParametersHeight_MM = _number(element, "wellHeight", 1000 * m_WellParametersHeight_MM) / 1000;
        m_BottomHeight_mm = _number(element, "bottomHeight", 1000 * m_BottomHeight_mm) / 1000;
        m_BottomHeightVariability_um = _number(element, "bottomHeightVariability", m_BottomHeightVariability_um);
        m_SubstrateMaterial = _text(element, "substrate", m_SubstrateMaterial);
    }

    /**
     * @return the number as a file attribute: to a thousandth, without trailing zeros.
     */
    protected static String _number(double value)
    {
        // new BigDecimal(double) takes the exact binary value. Rounding HALF_UP at three places
        // removes tails such as 14380.000000000002, and stripping zeros gives "14380" or "0.5".
        // toPlainString avoids the "1.438E+4" form that stripTrailingZeros would otherwise print.
        return new BigDecimal(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    protected static double _number(Element element, String attribute, double absent)
    {
        // An attribute that is present but not a number throws NumberFormatException, leaving the
        // fields set before it already changed.
        return element.hasAttribute(attribute) ? Double.parseDouble(element.getAttribute(attribute)) : absent;
    }

    protected static String _text(Element element, String attribute, String absent)
    {
        return element.hasAttribute(attribute) ? element.getAttribute(attribute) : absent;
    }

    private static String _rowName(int row)
    {
        // Rows are named in bijective base 26: 0 is A, 25 is Z, 26 is AA, 27 is AB, 701 is ZZ and
        // 702 is AAA. The recursion subtracts one because there is no zero letter.
        return (row < 26) ? String.valueOf((char) ('A' + row)) : _rowName(row / 26 - 1) + (char) ('A' + row % 26);
    }

    /**
     * Two definitions are equal when they are of one kind and their files would hold the same
     * attributes; the optical bottom thickness, which the editors do not set, and the file do not
     * count.
     */
    @Override
    public boolean equals(Object other)
    {
        // Comparing exact classes keeps two subclasses with the same attributes unequal and keeps
        // equals symmetric.
        if (other == null || other.getClass() != getClass())
        {
            return false;
        }
        Map<String, String> mine = getAttributes();
        Map<String, String> theirs = ((AbstractDevice) other).getAttributes();
        // Each call builds fresh maps, so removing the entry here does not touch either device.
        mine.remove("opticalBottomThickness");
        theirs.remove("opticalBottomThickness");
        return mine.equals(theirs);
    }

    @Override
    public int hashCode()
    {
        // Only the name is hashed, which stays consistent with equals because equal attribute maps
        // hold the same name. String.valueOf turns a null name into "null" instead of throwing.
        return String.valueOf(m_Name).hashCode();
    }

    /**
     * @return a copy of this definition.
     */
    @Override
    public Object clone()
    {
        try
        {
            // Object.clone copies fields one by one. This class's fields are primitives and
            // strings, so the copy shares nothing of them that can change.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Since the class implements Cloneable, Object.clone does not throw here; the wrap
            // only satisfies the checked signature.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Map<String, WellInfo> getWellMap()
    {
        // Filled row by row, so iteration gives A01, A02 and so on, then B01. Zero rows or columns
        // give an empty map.
        Map<String, WellInfo> wells = new LinkedHashMap<>();
        for (int row = 0; row < m_Rows; row++)
        {
            for (int column = 0; column < m_Columns; column++)
            {
                // The label is the row letters plus the column number padded to two digits, so
                // column index 2 is "03" and a hundredth column is "100". The first value is built
                // from the horizontal origin and spacing, the second from the vertical ones,
                // scaled to micrometres. For example, origin 14.38 mm, spacing 9 mm and column
                // index 2 give (14.38 + 2 * 9) * 1000 = 32380.
                wells.put(String.format("%s%02d", _rowName(row), column + 1), new WellInfo(1000 * (m_TopLeftWellCenterOffsetHorizontal_MM + column * m_WellSpacingHorizontal_MM),
                    1000 * (m_TopLeftWellCenterOffsetVertical_MM + row * m_WellSpacingVertical_MM)));
            }
        }
        return wells;
    }

    @Override
    public String getName()
    {
        return m_Name;
    }

    public void setName(String name)
    {
        m_Name = name;
    }

    /**
     * @return the path of the definition file, or null for a definition not read from a file.
     */
    @Override
    public String getFileConfiguration()
    {
        return m_FileConfiguration;
    }

    public void setFileConfiguration(String fileConfiguration)
    {
        m_FileConfiguration = fileConfiguration;
    }

    @Override
    public double getBottomThickness_um()
    {
        return m_BottomThickness_um;
    }

    public void setBottomThickness_um(double bottomThickness_um)
    {
        m_BottomThickness_um = bottomThickness_um;
    }

    @Override
    public double getOpticalBottomThickness_um()
    {
        // A negative stored value falls back to the bottom thickness; 0 counts as set.
        return (m_OpticalBottomThickness_um >= 0) ? m_OpticalBottomThickness_um : getBottomThickness_um();
    }

    protected void _setOpticalBottomThickness_um(double opticalBottomThickness_um)
    {
        m_OpticalBottomThickness_um = opticalBottomThickness_um;
    }

    /**
     * @return the refractive index of the bottom's substrate: glass, or else plastic.
     */
    @Override
    public double getRefractiveIndex()
    {
        // Null, or any substrate other than "Glass" in any case, gives 1.58. Calling
        // equalsIgnoreCase on the constant avoids a null test.
        return "Glass".equalsIgnoreCase(m_SubstrateMaterial) ? 1.52 : 1.58;
    }

    public String getSubstrateMaterial()
    {
        return m_SubstrateMaterial;
    }

    public void setSubstrateMaterial(String substrateMaterial)
    {
        m_SubstrateMaterial = substrateMaterial;
    }

    /**
     * @return "Round" or "Square".
     */
    public String getWellParametersShape()
    {
        return m_WellParametersShape;
    }

    public void setWellParametersShape(String wellParametersShape)
    {
        m_WellParametersShape = wellParametersShape;
    }

    public double getWellParametersWidth_MM()
    {
        return m_WellParametersWidth_MM;
    }

    public void setWellParametersWidth_MM(double wellParametersWidth_MM)
    {
        m_WellParametersWidth_MM = wellParametersWidth_MM;
    }

    public double getWellParametersHeight_MM()
    {
        return m_WellParametersHeight_MM;
    }

    public void setWellParametersHeight_MM(double wellParametersHeight_MM)
    {
        m_WellParametersHeight_MM = wellParametersHeight_MM;
    }

    public int getRows()
    {
        return m_Rows;
    }

    public void setRows(int rows)
    {
        m_Rows = rows;
    }

    public int getColumns()
    {
        return m_Columns;
    }

    public void setColumns(int columns)
    {
        m_Columns = columns;
    }

    public double getWellSpacingHorizontal_MM()
    {
        return m_WellSpacingHorizontal_MM;
    }

    public void setWellSpacingHorizontal_MM(double wellSpacingHorizontal_MM)
    {
        m_WellSpacingHorizontal_MM = wellSpacingHorizontal_MM;
    }

    public double getWellSpacingVertical_MM()
    {
        return m_WellSpacingVertical_MM;
    }

    public void setWellSpacingVertical_MM(double wellSpacingVertical_MM)
    {
        m_WellSpacingVertical_MM = wellSpacingVertical_MM;
    }

    /**
     * @return the distance of well A1's centre from the left edge.
     */
    public double getTopLeftWellCenterOffsetHorizontal_MM()
    {
        return m_TopLeftWellCenterOffsetHorizontal_MM;
    }

    public void setTopLeftWellCenterOffsetHorizontal_MM(double offset_MM)
    {
        m_TopLeftWellCenterOffsetHorizontal_MM = offset_MM;
    }

    /**
     * @return the distance of well A1's centre from the top edge.
     */
    public double getTopLeftWellCenterOffsetVertical_MM()
    {
        return m_TopLeftWellCenterOffsetVertical_MM;
    }

    public void setTopLeftWellCenterOffsetVertical_MM(double offset_MM)
    {
        m_TopLeftWellCenterOffsetVertical_MM = offset_MM;
    }

    public double getBottomHeight_mm()
    {
        return m_BottomHeight_mm;
    }

    public void setBottomHeight_mm(double bottomHeight_mm)
    {
        m_BottomHeight_mm = bottomHeight_mm;
    }

    public double getBottomHeightVariability_um()
    {
        return m_BottomHeightVariability_um;
    }

    public void setBottomHeightVariability_um(double bottomHeightVariability_um)
    {
        m_BottomHeightVariability_um = bottomHeightVariability_um;
    }
}
