package com.api.applications.boxer.config.devicemanager;

import com.api.icsconnector.data.WellInfo;

import java.util.Map;

/**
 * A plate or slide holder that a protocol scans.
 */
public interface IDevice
{
    /**
     * @return the device's name, which identifies its definition.
     */
    String getName();

    /**
     * @return the wells (or slides) by label, such as "A01", in row order.
     */
    Map<String, WellInfo> getWellMap();

    /**
     * @return the thickness of the bottom the objective looks through, as the optics see it, in
     *         micrometres.
     */
    double getOpticalBottomThickness_um();

    /**
     * @return the thickness of the bottom, in micrometres.
     */
    double getBottomThickness_um();

    /**
     * @return the Z of the bottom's underside, in micrometres; -1 when the definition sets none.
     */
    double getBottomHeight_um();

    /**
     * @return the refractive index of the bottom.
     */
    double getRefractiveIndex();

    /**
     * Sets the Z of the bottom's underside, in micrometres, and the bottom's refractive index.
     */
    void setBottom(double bottomHeight_um, double refractiveIndex);

    /**
     * @return the Z of the bottom's underside, in millimetres; -1 when the definition sets none.
     */
    default double getBottomHeight_mm()
    {
        return (getBottomHeight_um() == -1) ? -1 : getBottomHeight_um() / 1000.0;
    }

    /**
     * @return the Z at which the top of the bottom, where the sample lies, is in focus, in
     *         micrometres: the underside plus the bottom's thickness as the light sees it.
     */
    default double calculateNominalFocus_um()
    {
        return getBottomHeight_um() + getBottomThickness_um() / getRefractiveIndex();
    }
}
