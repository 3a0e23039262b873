/*
 * Base for focus-quality measures: a subclass supplies _compute, and calculate stores each result
 * under the Z the snapshot was taken at. calculate, getData and clearData all take the object's
 * lock on the value map, so a reader gets a consistent copy while snapshots are being added.
 */
package com.api.applications.boxer.data.focusfinder;

import com.api.image.formats.ScannerImage;

import java.util.LinkedHashMap;

/**
 * A measure of how well focused the focus finder's snapshots are, kept for each Z the snapshots
 * were taken at; the focus finder draws the active ones as a curve beside its Z bar.
 */
public abstract class FigureOfMerit
{
    private LinkedHashMap<Double, Double> m_Data = new LinkedHashMap<>();
    private boolean m_IsActive = false;

    /**
     * @return the value of the image, larger when it is better focused.
     */
    protected abstract double _compute(ScannerImage image);

    /**
     * Computes the value of the snapshot taken at the Z and records it.
     */
    public synchronized void calculate(ScannerImage image, double z_cc)
    {
        // A second snapshot at the same Z replaces the stored value but keeps the Z at its first
        // position in the order.
        m_Data.put(z_cc, _compute(image));
    }

    public boolean isActive()
    {
        return m_IsActive;
    }

    public void setActive(boolean active)
    {
        m_IsActive = active;
    }

    /**
     * @return a copy of the values by Z, in the order they were measured.
     */
    public synchronized LinkedHashMap<Double, Double> getData()
    {
        return new LinkedHashMap<>(m_Data);
    }

    /**
     * Forgets the values measured so far.
     */
    public synchronized void clearData()
    {
        m_Data.clear();
    }
}
