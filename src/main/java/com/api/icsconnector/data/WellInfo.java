/*
 * Holds a well's centre in micrometres, and converts well IDs to labels and labels to zero-based
 * row and column indexes. wellIdToWellLabel normalises case, spacing and column padding.
 * wellLabelToRow reads the letters as a base-26 number with no zero digit, and wellLabelToColumn
 * reads the digits after them.
 */
package com.api.icsconnector.data;

/**
 * A well of a plate, or a slide of a slide holder, by its centre on the stage.
 */
public class WellInfo
{
    private double m_CenterPositionX_um;
    private double m_CenterPositionY_um;

    public WellInfo(double centerPositionX_um, double centerPositionY_um)
    {
        m_CenterPositionX_um = centerPositionX_um;
        m_CenterPositionY_um = centerPositionY_um;
    }

    public double getCenterPositionX_um()
    {
        return m_CenterPositionX_um;
    }

    public double getCenterPositionY_um()
    {
        return m_CenterPositionY_um;
    }

    /**
     * Wells are labelled as they are keyed: row letters and a two-digit column, "A01", "P24" or
     * "AF48". Any spelling of a well ID ("a1", "A1", "A 01") gives that form.
     *
     * @param wellId a well ID
     * @return the well's label, or the ID unchanged when it is no row and column
     */
    public static String wellIdToWellLabel(String wellId)
    {
        if (wellId == null)
        {
            return null;
        }
        // Trims and upper-cases first: " a1 " becomes "A1", with row A and column 1, giving label
        // A01.
        String text = wellId.trim().toUpperCase();
        int letters = 0;
        while (letters < text.length() && Character.isLetter(text.charAt(letters)))
        {
            letters++;
        }
        String row = text.substring(0, letters);
        // Trimming here lets a space sit between row and column, as in "A 01".
        String column = text.substring(letters).trim();
        // The nine-digit limit keeps parseInt within int range. An ID such as "Plate" or "12" is
        // handed back as given, untrimmed.
        if (row.isEmpty() || column.isEmpty() || !column.chars().allMatch(Character::isDigit) || column.length() > 9)
        {
            return wellId;
        }
        // %02d pads to two digits but never cuts: "B7" gives B07, and "A100" stays A100.
        return String.format("%s%02d", row, Integer.parseInt(column));
    }

    /**
     * @param label a well label as wellIdToWellLabel gives it
     * @return the well's row from 0: "A01" 0, "Z01" 25, "AA01" 26
     */
    public static int wellLabelToRow(String label)
    {
        int row = 0;
        for (int i = 0; i < label.length() && Character.isLetter(label.charAt(i)); i++)
        {
            // Letters count from 1, so "AF" gives 1*26+6 = 32, which is row 31; a label with no
            // letters gives -1.
            row = 26 * row + Character.toUpperCase(label.charAt(i)) - 'A' + 1;
        }
        return row - 1;
    }

    /**
     * @param label a well label as wellIdToWellLabel gives it
     * @return the well's column from 0: "A01" 0, "AF48" 47
     */
    public static int wellLabelToColumn(String label)
    {
        // Strips the leading letters and any spaces: "AF48" gives 47, and a label without digits
        // throws NumberFormatException.
        return Integer.parseInt(label.replaceFirst("^[A-Za-z]+", "").trim()) - 1;
    }
}
