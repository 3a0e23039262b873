/*
 * Loads icons from class path resources, logging a warning and substituting an empty icon when one
 * is absent, so callers never get a null icon.
 */
package com.api.framework.util;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads the program's icons and images from the class path.
 */
public class SimpleImageIcon
{
    /**
     * @param path the resource path, such as "/images/soft_focus20.gif".
     * @return the icon, or an empty one when the resource is missing.
     */
    public static ImageIcon loadImageIcon(String path)
    {
        // A path beginning with / is resolved from the class path root, not from this class's
        // package.
        URL url = SimpleImageIcon.class.getResource(path);
        if (url == null)
        {
            Debug.warn("Missing image " + path);
            return new ImageIcon();
        }
        return new ImageIcon(url);
    }

    /**
     * @return the image of the resource, or null when it is missing.
     */
    public static Image loadImage(String path)
    {
        // An empty ImageIcon holds no image, so a missing resource yields null here.
        return loadImageIcon(path).getImage();
    }
}
