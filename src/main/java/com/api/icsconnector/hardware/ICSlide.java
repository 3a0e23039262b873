/*
 * Holds the scan bounds from the CONFIG answer. X and Y are narrowed to float when stored, while Z
 * keeps double precision. The client-coordinate Z bounds subtract the given lens's Z shift, as
 * ICCamera does for the camera Z; a null lens means no shift.
 */
package com.api.icsconnector.hardware;

/**
 * The stage's scannable area, in the instrument's coordinates (sc); Z bounds are also given in
 * client coordinates (cc) for a lens.
 */
public class ICSlide
{
    private float m_MinX_sc;
    private float m_MaxX_sc;
    private float m_MinY_sc;
    private float m_MaxY_sc;
    private double m_MinZ_sc;
    private double m_MaxZ_sc;

    /**
     * Records the bounds the instrument reported.
     */
    public void setScanBounds_sc(double minX, double maxX, double minY, double maxY, double minZ, double maxZ)
    {
        // The float cast can round fine values. For example, 127760.123456 is stored as about
        // 127760.125.
        m_MinX_sc = (float) minX;
        m_MaxX_sc = (float) maxX;
        m_MinY_sc = (float) minY;
        m_MaxY_sc = (float) maxY;
        m_MinZ_sc = minZ;
        m_MaxZ_sc = maxZ;
    }

    public float getScanBoundMinX_sc()
    {
        return m_MinX_sc;
    }

    public float getScanBoundMaxX_sc()
    {
        return m_MaxX_sc;
    }

    public float getScanBoundMinY_sc()
    {
        return m_MinY_sc;
    }

    public float getScanBoundMaxY_sc()
    {
        return m_MaxY_sc;
    }

    public double getScanBoundMinZ_sc()
    {
        return m_MinZ_sc;
    }

    public double getScanBoundMaxZ_sc()
    {
        return m_MaxZ_sc;
    }

    /**
     * @return the height of the Z range, in micrometres.
     */
    public double getScanRangeZ_um()
    {
        // Both bounds are in instrument units and a lens shift would cancel out, so the span is
        // the same in either coordinate system. For example, zmin 100 and zmax 2100 give 2000.
        return m_MaxZ_sc - m_MinZ_sc;
    }

    public double getScanBoundMinZ_cc(ICLen lens)
    {
        // Example: zmin 100 with a lens Z shift of 40 gives 60. A lens with a negative shift
        // raises the bound instead.
        return m_MinZ_sc - ((lens != null) ? lens.getZShift() : 0);
    }

    public double getScanBoundMaxZ_cc(ICLen lens)
    {
        return m_MaxZ_sc - ((lens != null) ? lens.getZShift() : 0);
    }

    /**
     * @return the width of the plate carrier the stage holds (a plate's standard footprint), in
     *         micrometres.
     */
    public float getSlideWidth_um()
    {
        return 127760f;
    }

    /**
     * @return the height of the plate carrier the stage holds, in micrometres.
     */
    public float getSlideHeight_um()
    {
        return 85480f;
    }
}
