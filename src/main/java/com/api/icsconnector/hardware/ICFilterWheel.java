/*
 * Keeps a wheel's filters in the order the configuration listed them, so a filter's list index is
 * its wheel position. Name lookups use exact, case-sensitive matching, and the first match wins.
 * The static wavelength lookup reads the shared ICScanner's wheels, so it finds filters only after
 * a configuration has been read.
 */
package com.api.icsconnector.hardware;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter wheel of the instrument: its filters by position.
 */
public class ICFilterWheel
{
    private List<ICFilter> m_Filters = new ArrayList<>();

    /**
     * Adds a filter in the next position.
     */
    public void addFilter(ICFilter filter)
    {
        m_Filters.add(filter);
    }

    /**
     * Removes every filter.
     */
    public void clear()
    {
        m_Filters.clear();
    }

    /**
     * @return how many filters the wheel holds.
     */
    public int getFilterCount()
    {
        return m_Filters.size();
    }

    public ICFilter getFilterAt(int index)
    {
        return m_Filters.get(index);
    }

    /**
     * @return the position of the named filter, or -1.
     */
    public int getFilterIndexByName(String name)
    {
        for (int i = 0; i < m_Filters.size(); i++)
        {
            // A null argument matches no name and gives -1. This is what happens to the current
            // filter lookups before the first status answer.
            if (m_Filters.get(i).getFilterName().equals(name))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the named filter, or null.
     */
    public ICFilter getFilterByName(String name)
    {
        int index = getFilterIndexByName(name);
        return (index >= 0) ? m_Filters.get(index) : null;
    }

    /**
     * @return the names of the filters, by position.
     */
    public List<String> getFilterNameList()
    {
        // A new list is built on each call, so changing it does not change the wheel.
        List<String> names = new ArrayList<>();
        for (ICFilter filter : m_Filters)
        {
            names.add(filter.getFilterName());
        }
        return names;
    }

    /**
     * @param isEx true for the excitation wheel, false for the emission wheel.
     * @return the wavelength of the instrument's filter of that name, in whole nanometres, or 0
     *         when it has none of that name.
     */
    public static int getFilterWavelength_nm(String filterName, boolean isEx)
    {
        ICFilterSet filterSet = ICScanner.getSharedInstance().getFilterSet();
        ICFilter filter = (isEx ? filterSet.getExFilterWheel() : filterSet.getEmFilterWheel()).getFilterByName(filterName);
        // The cast truncates toward zero, so a wavelength of 488.7 gives 488.
        return (filter != null) ? (int) filter.getWaveLength_nm() : 0;
    }
}
