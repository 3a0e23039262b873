/*
 * Static helpers for the look and feel: standard fonts and colours keyed by enum, an icon filter
 * that inverts icons when the controls are dark, the link colour, and the choice of look and feel
 * from the preferences. The font, filter and link-colour helpers read the UIManager on every call,
 * so their results follow whatever look and feel chooseLookAndFeel last set. Values fetched before
 * a change keep the old look.
 */
package com.api.applications.boxer.ui.lookandfeel;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.ui.dialogs.ColorSchemeEntry;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The user interface's shared resources.
 */
public interface IUIResources
{
    /**
     * The program's standard fonts, each derived from the look and feel's label font.
     */
    enum StandardFont
    {
        /**
         * The label font itself.
         */
        DEFAULT(Font.PLAIN, 0),

        /**
         * Bold, two points larger than the label font.
         */
        BOLD_P2(Font.BOLD, 2),

        /**
         * A fixed-width font of the label font's size, for numbers that change.
         */
        MONOSPACE(Font.PLAIN, 0);

        private final int m_Style;
        /**
         * Points added to the base font's size; 0 keeps the size unchanged.
         */
        private final int m_SizeIncrease;

        StandardFont(int style, int sizeIncrease)
        {
            m_Style = style;
            m_SizeIncrease = sizeIncrease;
        }
    }


    /**
     * The program's standard colours.
     */
    enum StandardColor
    {
        /**
         * The blue that marks a chosen control or value.
         */
        BLUE_FOREGROUND(new Color(0, 84, 166));

        private final Color m_Color;

        StandardColor(Color color)
        {
            m_Color = color;
        }
    }


    /**
     * @return the given standard colour.
     */
    static Color getStandardColor(StandardColor color)
    {
        return color.m_Color;
    }


    /**
     * @return the given standard font of the current look and feel. It is not a UIResource, so a
     *         component keeps it when the look and feel changes.
     */
    static Font getStandardFont(StandardFont font)
    {
        Font base = UIManager.getFont("Label.font");
        // The font is read on every call. A look and feel with no label font falls back to a plain
        // 12-point dialog font.
        if (base == null)
        {
            base = new Font(Font.DIALOG, Font.PLAIN, 12);
        }
        if (font == StandardFont.MONOSPACE)
        {
            // Only the family changes to monospaced; the size stays that of the label font.
            base = new Font(Font.MONOSPACED, Font.PLAIN, base.getSize());
        }
        // For example, a 12-point label font gives BOLD_P2 as a bold 14-point font and DEFAULT as
        // a plain 12-point font.
        return base.deriveFont(font.m_Style, base.getSize2D() + font.m_SizeIncrease);
    }


    /**
     * Filters an icon for the current look and feel. "IUISwapFilter" swaps light and dark, so a
     * dark-drawn icon stays visible when the look and feel's controls are dark; in a light look
     * and feel it returns the icon as it is. Any other filter name returns the icon as it is.
     * @return the filtered copy, or the icon itself; null for a null icon.
     */
    static Icon filterIcon(Icon icon, String filterName)
    {
        // An icon with no width or height is returned unchanged, because a BufferedImage of zero
        // size cannot be created.
        if ((icon == null) || !"IUISwapFilter".equals(filterName)
            || (icon.getIconWidth() <= 0) || (icon.getIconHeight() <= 0))
        {
            return icon;
        }

        // Dark controls are those whose background is darker than mid grey.
        Color background = UIManager.getColor("control");
        // Example: a control colour of (214, 217, 223) has luminance (299*214 + 587*217 + 114*223)
        // / 1000 = 216, which is at least 128, so the icon is returned unfiltered. With no control
        // colour at all, the icon is also returned as it is.
        if ((background == null) || (_luminance(background.getRGB()) >= 128))
        {
            return icon;
        }

        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
            BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // The icon is painted once into an ARGB image of its own size, so that its pixels can be
        // read back.
        icon.paintIcon(null, g, 0, 0);
        g.dispose();

        // Each pixel's colour is inverted; its transparency is kept.
        for (int y = 0; y < image.getHeight(); y++)
        {
            for (int x = 0; x < image.getWidth(); x++)
            {
                int argb = image.getRGB(x, y);
                // Example: 0xFF102030 becomes 0xFFEFDFCF. The top byte, which is the alpha, is
                // kept, so transparent parts stay transparent.
                image.setRGB(x, y, (argb & 0xFF000000) | (~argb & 0x00FFFFFF));
            }
        }
        return new ImageIcon(image);
    }


    /**
     * @return the colour links and active values are drawn in, under the component's look and
     *         feel; the component may be null.
     */
    static Color getLinkColor(java.awt.Component component)
    {
        Color color = UIManager.getColor("Component.linkColor");
        // When the look and feel defines no Component.linkColor, a fixed blue of (0, 0, 204) is
        // used.
        return (color != null) ? color : new Color(0, 0, 204);
    }


    /**
     * @return the brightness, 0 to 255, of an RGB colour.
     */
    private static int _luminance(int rgb)
    {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // The weights 299, 587 and 114 sum to 1000, so white gives 255 and black gives 0.
        return (299 * r + 587 * g + 114 * b) / 1000;
    }


    /**
     * Applies the color scheme of the preferences, or the program's own when none is set, and
     * redraws the owner.
     */
    static void chooseLookAndFeel(BoxerAppWindow owner)
    {
        ColorSchemeEntry scheme = PreferenceConfigInfo.getSharedInstance().getColorScheme();
        // When the preferences hold no scheme, the program's own Nimbus-based look and feel is
        // used.
        String className = (scheme != null) ? scheme.getClassName() : INCellLookAndFeel.class.getName();
        try
        {
            UIManager.setLookAndFeel(className);
            if (owner != null)
            {
                // Only the owner's component tree is redrawn here; other windows are not updated
                // by this call.
                SwingUtilities.updateComponentTreeUI(owner);
            }
        }
        catch (Exception e)
        {
            // A failure is only logged, so the look and feel that was active before the call stays
            // in place.
            Debug.warn("Cannot set the look and feel " + className, e);
        }
    }
}
