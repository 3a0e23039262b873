/*
 * Gives scripts the pixel size in the sample for a protocol's camera by combining the scanner
 * sensor's pixel size, the protocol's binning and the objective's magnification, and logs the
 * camera settings as one XML-like element.
 */
package com.api.scripting.impl_p;

import com.api.applications.boxer.data.protocoldesign.Camera;
import com.api.applications.boxer.data.protocoldesign.ObjectiveLensInfo;
import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICCamera;
import com.api.scripting.IJyCamera;

/**
 * The camera of a protocol as scripts see it: the scanner's sensor, the protocol's binning and
 * size, and the objective's magnification.
 */
public class JyCamera implements IJyCamera
{
    private final ICCamera m_CCD;
    private final Camera m_Camera;
    private final ObjectiveLensInfo m_Objective;

    public JyCamera(ICCamera ccd, Camera camera, ObjectiveLensInfo objective)
    {
        m_CCD = ccd;
        m_Camera = camera;
        m_Objective = objective;
    }

    /**
     * @return the width of a pixel in the sample in um: sensor pixel times binning over the
     *         magnification
     */
    public double getPixelSizeX()
    {
        // A missing objective, or a magnification of zero or less, counts as 1, so the division
        // never divides by zero; e.g. a 6.45 um sensor pixel with binning 2 and 20x gives 6.45 * 2
        // / 20 = 0.645 um.
        double magnification = (m_Objective != null && m_Objective.getMagnification() > 0) ? m_Objective.getMagnification() : 1;
        return m_CCD.getCCDPixelSizeX_um() * m_Camera.getBinning() / magnification;
    }

    @Override
    public void print(int indent)
    {
        Debug.info("<Camera binning=\"" + m_Camera.getBinning() + "\" columns=\"" + m_Camera.getAdjustedCols() + "\" rows=\""
            + m_Camera.getAdjustedRows() + "\" pixelSize=\"" + getPixelSizeX() + "\"/>");
    }
}
