package com.api.applications.boxer.config.devicemanager;

import com.api.icsconnector.data.WellInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A slide holder: slides side by side at a spacing from the first slide's centre, in
 * micrometres on the stage; each slide is labelled as a well of row A.
 */
public class Slide implements IDevice
{
    private String m_Name;
    private double m_OpticalBottomThickness_um;
    private double m_BottomThickness_um;
    private double m_BottomHeight_um = -1;
    private double m_RefractiveIndex = 1.58;
    private int m_Slides;
    private double m_FirstCenterX_um;
    private double m_FirstCenterY_um;
    private double m_SlideSpacingX_um;

    public Slide(String name, double bottomThickness_um, double opticalBottomThickness_um, int slides, double firstCenterX_um, double firstCenterY_um, double slideSpacingX_um)
    {
        m_Name = name;
        m_BottomThickness_um = bottomThickness_um;
        m_OpticalBottomThickness_um = opticalBottomThickness_um;
        m_Slides = slides;
        m_FirstCenterX_um = firstCenterX_um;
        m_FirstCenterY_um = firstCenterY_um;
        m_SlideSpacingX_um = slideSpacingX_um;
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
        Map<String, WellInfo> slides = new LinkedHashMap<>();
        for (int slide = 0; slide < m_Slides; slide++)
        {
            slides.put(String.format("A%02d", slide + 1), new WellInfo(m_FirstCenterX_um + slide * m_SlideSpacingX_um, m_FirstCenterY_um));
        }
        return slides;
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
