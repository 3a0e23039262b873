/*
 * Gives what scanning needs of a device: its wells and its bottom's geometry and optics. Two
 * default methods derive the micrometre height and the nominal focus from the abstract getters.
 */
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
     * @return the path of the device's definition file, or null when it was not read from one.
     */
    String getFileConfiguration();

    /**
     * @return the Z of the bottom's underside, in millimetres; -1 when the definition sets none.
     */
    double getBottomHeight_mm();

    /**
     * @return the refractive index of the bottom.
     */
    double getRefractiveIndex();

    /**
     * @return the Z of the bottom's underside, in micrometres; -1 when the definition sets none.
     */
    default double getBottomHeight_um()
    {
        // -1 is passed through unscaled as the marker for none; otherwise 1.0 mm becomes 1000 µm.
        // The test is exact, so only -1 itself counts.
        return (getBottomHeight_mm() == -1) ? -1 : 1000.0 * getBottomHeight_mm();
    }

    /**
     * @return the Z at which the top of the bottom, where the sample lies, is in focus, in
     *         micrometres: the underside plus the bottom's thickness as the light sees it.
     */
    default double calculateNominalFocus_um()
    {
        // The thickness is divided by the refractive index, giving the bottom's apparent depth. A
        // 1000 µm underside with 300 µm of glass at 1.52 gives 1000 + 197.37 = 1197.37.
        return getBottomHeight_um() + getBottomThickness_um() / getRefractiveIndex();
    }
}
