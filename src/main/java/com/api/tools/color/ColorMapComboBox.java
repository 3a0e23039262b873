/*
 * Lets the user pick a color map from a combo box. Its renderer draws each entry as the map's
 * display name beside a swatch painted from the map's lookup table, with one colour sampled for
 * each pixel column of the swatch.
 */
package com.api.tools.color;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * A combo box of color maps. Each entry shows a small swatch of its lookup table and its display
 * name.
 */
@SuppressWarnings("serial")
public class ColorMapComboBox extends JComboBox<ColorMapModel>
{
    /**
     * @param colorMaps the maps to offer, in order; the first is selected
     */
    public ColorMapComboBox(Vector<ColorMapModel> colorMaps)
    {
        super(colorMaps);
        setRenderer(new ColorMapCellRenderer());
    }

    /**
     * Shows a map as its swatch and display name.
     */
    private static class ColorMapCellRenderer extends DefaultListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            // The default renderer sets the selection colours and a text taken from toString. For
            // map entries the text and icon are then replaced; any other value, such as null,
            // keeps the default look.
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof ColorMapModel)
            {
                ColorMapModel colorMap = (ColorMapModel) value;
                label.setText(colorMap.getDisplayName());
                // A new icon is made on each call; it keeps the array it is given and reads it
                // each time it is painted.
                label.setIcon(new SwatchIcon(colorMap.getColorMap()));
            }
            return label;
        }
    }

    /**
     * The lookup table drawn left (display value 0) to right (255) in a small framed bar.
     */
    private static class SwatchIcon implements Icon
    {
        private static final int WIDTH = 48;
        private static final int HEIGHT = 12;

        private final int[] m_ColorMap;

        SwatchIcon(int[] colorMap)
        {
            m_ColorMap = colorMap;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            // For a 256-entry table, column 0 takes entry (int) (0.5 * 256 / 48) = 2 and column 47
            // takes entry 253, so the index always stays below the table length.
            for (int i = 0; i < WIDTH; i++)
            {
                // Sample the table at the centre of each pixel column.
                int entry = (int) ((i + 0.5) * m_ColorMap.length / WIDTH);
                // new Color(int) takes the low 24 bits as RGB with full alpha, so every entry is
                // drawn opaque.
                g.setColor(new Color(m_ColorMap[entry]));
                g.drawLine(x + i, y, x + i, y + HEIGHT - 1);
            }
            g.setColor(Color.gray);
            g.drawRect(x, y, WIDTH - 1, HEIGHT - 1);
        }

        @Override
        public int getIconWidth()
        {
            return WIDTH;
        }

        @Override
        public int getIconHeight()
        {
            return HEIGHT;
        }
    }
}
