/*
 * loadXdceFile reads the stack through ImageStackConfig and hands it to _report, which builds the
 * whole text in one StringBuilder; the text area shows either that text or the read error. Every
 * line, the header included, goes through LINE_FORMAT so the columns line up in the monospaced
 * font.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.framework.util.Debug;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A text report of an image stack: one line per image with its file, place, focus, field offset
 * and statistics, in the order of the stack file.
 */
@SuppressWarnings("serial")
public class ReportPanel extends JPanel
{
    /**
     * Where the panel is used.
     */
    public enum ReportPanelUsage
    {
        DATA_REVIEW
    }

    /**
     * Thirteen fields: the left-aligned well, eleven right-aligned columns of the given minimum
     * widths, then the unpadded file name. A value longer than its width is not cut but widens its
     * column, pushing the later columns right on that line.
     */
    private static final String LINE_FORMAT = "%-6s %5s %7s %4s %4s %10s %9s %9s %8s %8s %10s %6s  %s%n";

    private final JTextArea m_TextArea = new JTextArea();

    /**
     * @param usage where the panel is used
     */
    public ReportPanel(ReportPanelUsage usage)
    {
        super(new BorderLayout());
        m_TextArea.setEditable(false);
        m_TextArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        add(new JScrollPane(m_TextArea), BorderLayout.CENTER);
    }

    /**
     * Shows the report of an image-stack file; a file that cannot be read is reported as such.
     *
     * @param file the .xdce file
     */
    public void loadXdceFile(File file)
    {
        try
        {
            m_TextArea.setText(_report(ImageStackConfig.readFile(file)));
        }
        catch (Exception e)
        {
            Debug.warn(this, "loadXdceFile() - cannot read " + file, e);
            m_TextArea.setText("The image stack " + file + " cannot be read: " + e.getMessage());
        }
        // Puts the view back at the first line, for the report and for the error text alike.
        m_TextArea.setCaretPosition(0);
    }

    private static String _report(ImageStack stack)
    {
        StringBuilder text = new StringBuilder();
        text.append("Image stack: ").append(stack.getFile().getPath()).append('\n');
        text.append("Protocol: ").append(stack.getProtocol().getNameP()).append('\n');
        text.append("Images: ").append(stack.getImagesElement().getImageSet().size()).append("\n\n");
        text.append(String.format(LINE_FORMAT, "Well", "Field", "Channel", "Z", "Time", "Focus(um)", "OffsX(um)", "OffsY(um)", "Min", "Max", "Mean",
            "Cells", "File"));
        for (Image image : stack.getImagesElement().getImageSet())
        {
            // Numbers are turned into strings first so that each column gets its own precision
            // before the %s widths pad them; for example, a focus of 1234.567 shows as 1234.57 and
            // a mean of 10.0 as 10.00.
            text.append(String.format(LINE_FORMAT, image.getWellLabel(), image.getFieldIndex(), image.getWaveIndex(), image.getZIndex(), image.getTimeIndex(),
                String.format("%.2f", image.getFocusPosition_cc_um()), String.format("%.1f", image.getOffsetFromWellCenterX_um()),
                String.format("%.1f", image.getOffsetFromWellCenterY_um()), String.format("%.0f", image.getMinimum()),
                String.format("%.0f", image.getMaximum()), String.format("%.2f", image.getMean()), image.getCell_count(), image.getFilename()));
        }
        return text.toString();
    }
}
