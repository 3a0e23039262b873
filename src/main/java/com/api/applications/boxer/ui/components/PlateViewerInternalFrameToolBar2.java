/*
 * Works out the automatic display range of the plate viewer from the data's minimum, maximum and
 * mean. The minimum may be raised part of the way toward the mean to hide background, then
 * clamped. The maximum keeps at least one unit above the data minimum, capped by the upper limit.
 * Both methods are stateless and may be called in any order.
 */
package com.api.applications.boxer.ui.components;

/**
 * The automatic display range of the plate viewer's tool bar: the range of the data, its low end
 * raised by a share of the background (the part between the minimum and the mean).
 */
public final class PlateViewerInternalFrameToolBar2
{
    private PlateViewerInternalFrameToolBar2()
    {
    }

    /**
     * @param dataMin              the smallest value in the data
     * @param dataMax              the largest value in the data
     * @param dataMean             the mean (or middle) of the data
     * @param loLimit              the lowest display minimum allowed
     * @param subtractBackground   true to raise the minimum into the background
     * @param backgroundPercent    how far, in percent of the way from the minimum to the mean
     * @return the display minimum
     */
    public static double getAutoScaleMin(double dataMin, double dataMax, double dataMean, double loLimit, boolean subtractBackground,
        float backgroundPercent)
    {
        // Example: dataMin 100, dataMean 300, backgroundPercent 25 gives 100 + 200 * 25 / 100 =
        // 150; with subtractBackground false the minimum stays 100.
        double min = subtractBackground ? dataMin + (dataMean - dataMin) * backgroundPercent / 100.0 : dataMin;
        // The minimum is first held at or below dataMax, then raised to loLimit, so loLimit wins
        // when it exceeds dataMax (loLimit 500 with dataMax 400 gives 500).
        return Math.max(loLimit, Math.min(min, dataMax));
    }

    /**
     * @param dataMin              the smallest value in the data
     * @param dataMax              the largest value in the data
     * @param dataMean             the mean (or middle) of the data
     * @param upLimit              the highest display maximum allowed
     * @param subtractBackground   true when the minimum is raised into the background
     * @param backgroundPercent    how far the minimum is raised, in percent
     * @return the display maximum: the data maximum, held within the limit and above the minimum
     */
    public static double getAutoScaleMax(double dataMin, double dataMax, double dataMean, double upLimit, boolean subtractBackground,
        float backgroundPercent)
    {
        // The data maximum is kept at least one above dataMin, so a flat image with min and max
        // both 50 gives 51; upLimit is applied last, so it wins over that rule.
        return Math.min(upLimit, Math.max(dataMax, dataMin + 1));
    }
}
