/*
 * Builds one mirror per name in the instrument's configuration and numbers them 0, 1, 2 in order.
 * Each call discards the earlier mirrors, so mirror objects taken before the call are no longer in
 * the list.
 */
package com.api.icsconnector.hardware;

import java.util.ArrayList;
import java.util.List;

/**
 * The polychroic mirrors of the instrument, by position.
 */
public class ICPolychroicMirrorList
{
    private List<ICPolychroicMirror> m_Mirrors = new ArrayList<>();

    /**
     * Replaces the mirrors by those of the names, in position order.
     */
    public void setMirrors(String[] names)
    {
        m_Mirrors.clear();
        for (int i = 0; i < names.length; i++)
        {
            ICPolychroicMirror mirror = new ICPolychroicMirror();
            mirror.setName(names[i]);
            mirror.setIndex(i);
            m_Mirrors.add(mirror);
        }
    }

    public ICPolychroicMirror getPolychroicMirrorAt(int index)
    {
        return m_Mirrors.get(index);
    }

    public int size()
    {
        return m_Mirrors.size();
    }
}
