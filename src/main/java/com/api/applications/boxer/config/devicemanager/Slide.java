/*
 * Models a slide holder on top of AbstractDevice and adds slide and cover-slip thicknesses plus
 * the cover-slip position. The position also decides which bottom thickness the device reports.
 * Both constructors start from the one-argument one, so the Glass substrate, Square well shape and
 * bottom height of -1 are set before any other value. setAttributes and getAttributes handle the
 * three extra values after the inherited ones.
 */
package com.api.applications.boxer.config.devicemanager;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A slide holder: slides in rows and columns at a spacing from the first slide's centre, on the
 * stage; each slide is labelled as a well. A cover slip lies on the slides' top or bottom.
 */
public class Slide extends AbstractDevice
{
    /**
     * Kept in micrometres, unlike Plate's millimetre height, and written out unconverted.
     */
    private double m_SlideThickness_um = 1000.0;
    private double m_CoverSlipThickness_um = 170.0;
    private String m_CoverSlipPosition = null;

    /**
     * Creates a holder of one slide with the given name, to be set by its setters. Its bottom
     * height is unset (-1): the application's slide-holder bottom height stands for it.
     */
    public Slide(String name)
    {
        super(name);
        setBottomHeight_mm(-1.0);
        setSubstrateMaterial("Glass");
        setWellParametersShape("Square");
    }

    /**
     * Creates a holder of slides side by side from the values an image stack keeps, in
     * micrometres.
     */
    public Slide(String name, double bottomThickness_um, double opticalBottomThickness_um, int slides, double firstCenterX_um, double firstCenterY_um, double slideSpacingX_um)
    {
        this(name);
        setBottomThickness_um(bottomThickness_um);
        _setOpticalBottomThickness_um(opticalBottomThickness_um);
        // Slides are laid out as columns only, so rows and the vertical spacing keep whatever the
        // base gives them.
        setColumns(slides);
        setTopLeftWellCenterOffsetHorizontal_MM(firstCenterX_um / 1000);
        setTopLeftWellCenterOffsetVertical_MM(firstCenterY_um / 1000);
        setWellSpacingHorizontal_MM(slideSpacingX_um / 1000);
    }

    /**
     * @return what the objective looks through: the slide when the cover slip is on top, the
     *         cover slip when it is at the bottom, else the thickness the definition gives.
     */
    @Override
    public double getBottomThickness_um()
    {
        // The position is matched without regard to case, so with the defaults "top" gives 1000 um
        // and "BOTTOM" gives 170 um. Null or any other text falls back to the inherited value,
        // which is the only case in which a thickness stored through setBottomThickness_um is
        // returned.
        if ("Top".equalsIgnoreCase(m_CoverSlipPosition))
        {
            return m_SlideThickness_um;
        }
        return "Bottom".equalsIgnoreCase(m_CoverSlipPosition) ? m_CoverSlipThickness_um : super.getBottomThickness_um();
    }

    /**
     * The holder's attributes add slideThickness, coverSlipThickness (micrometres) and
     * coverSlipPosition.
     */
    @Override
    public Map<String, String> getAttributes()
    {
        Map<String, String> attributes = super.getAttributes();
        attributes.put("slideThickness", _number(m_SlideThickness_um));
        attributes.put("coverSlipThickness", _number(m_CoverSlipThickness_um));
        // The position is left out when null, so a holder without a position reads back without
        // one.
        if (m_CoverSlipPosition != null)
        {
            attributes.put("coverSlipPosition", m_CoverSlipPosition);
        }
        return attributes;
    }

    @Override
    public void setAttributes(Element element)
    {
        super.setAttributes(element);
        m_SlideThickness_um = _number(element, "slideThickness", m_SlideThickness_um);
        m_CoverSlipThickness_um = _number(element, "coverSlipThickness", m_CoverSlipThickness_um);
        // The current position is passed as the default, which for a new holder is null.
        m_CoverSlipPosition = _text(element, "coverSlipPosition", m_CoverSlipPosition);
    }

    public double getSlideThickness_um()
    {
        return m_SlideThickness_um;
    }

    public void setSlideThickness_um(double slideThickness_um)
    {
        m_SlideThickness_um = slideThickness_um;
    }

    public double getCoverSlipThickness_um()
    {
        return m_CoverSlipThickness_um;
    }

    public void setCoverSlipThickness_um(double coverSlipThickness_um)
    {
        m_CoverSlipThickness_um = coverSlipThickness_um;
    }

    /**
     * @return "Top" or "Bottom", or null when the definition does not say.
     */
    public String getCoverSlipPosition()
    {
        return m_CoverSlipPosition;
    }

    public void setCoverSlipPosition(String coverSlipPosition)
    {
        m_CoverSlipPosition = coverSlipPosition;
    }
}
