/*
 * Holds the Images element of a stack: the folder the .xdce file gives and a mutable list of
 * images that readFile fills in file order and callers change in place.
 */
package com.api.applications.boxer.data.imagestack;

import java.util.ArrayList;
import java.util.List;

/**
 * The Images element of an image stack: the folder the images were written to and the images,
 * in file order.
 */
public class Images
{
    private String m_Path;
    /**
     * Final but mutable: getImageSet hands out this very list, so whatever callers add or remove
     * is the stack's content.
     */
    private final List<Image> m_ImageSet = new ArrayList<Image>();

    /**
     * @param path the folder the images were written to, as the .xdce file gives it
     */
    Images(String path)
    {
        m_Path = path;
    }

    /**
     * @return the folder of the images
     */
    public String getPath()
    {
        return m_Path;
    }

    /**
     * @param path the folder of the images
     */
    public void setPath(String path)
    {
        m_Path = path;
    }

    /**
     * @return the images, in the order of the .xdce file; the stack's own list
     */
    public List<Image> getImageSet()
    {
        return m_ImageSet;
    }
}
