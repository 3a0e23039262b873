/*
 * Collects .xdce files in a list model through Add and Remove, and a destination name through the
 * text field or a save dialog. merge() then works in two passes. The first pass reads every stack
 * and checks image file names across all of them, so a bad stack or a clashing name stops the
 * merge before anything is written. The second pass builds a new Images element from each stack's
 * own Image elements and copies the image files into the destination's folder. It then copies the
 * first stack file to the destination and swaps its Images element for the new one.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.xml.ImageStackXMLUtils;
import com.api.framework.file.filters.XDCEFileFilter;
import com.api.framework.util.Debug;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The Merge Image Stacks panel: the user picks two or more image stacks (.xdce) and a destination
 * file; Merge writes one stack holding the images of all of them. The images are copied beside
 * the new file, and its Images element is rooted there; the rest of the new file (protocol,
 * performance events) is the first stack's.
 */
@SuppressWarnings("serial")
public class MergeImageStacksPanel extends JPanel
{
    private static final String TITLE = "Merge Image Stacks";

    /**
     * The chosen stack files, in the order they were added; the first one supplies everything
     * outside the Images element of the merged file. The same file can be added twice, and its
     * images then clash with themselves, so the merge is refused.
     */
    private final DefaultListModel<File> m_Stacks = new DefaultListModel<>();
    private final JList<File> m_StackList = new JList<>(m_Stacks);
    private final JTextField m_DestinationField = new JTextField(40);
    /**
     * Created here with no listener of its own; the window showing the panel gets it through
     * getCancelButton to close itself.
     */
    private final JButton m_CancelButton = new JButton("Cancel");

    public MergeImageStacksPanel()
    {
        super(new BorderLayout(6, 6));
        JButton addButton = new JButton("Add...");
        addButton.addActionListener(e -> _addStacks());
        JButton removeButton = new JButton("Remove");
        // removeElement drops the first equal entry, so a file listed twice loses one copy per
        // selected row.
        removeButton.addActionListener(e -> m_StackList.getSelectedValuesList().forEach(m_Stacks::removeElement));
        JButton browseButton = new JButton("Browse...");
        browseButton.addActionListener(e -> _chooseDestination());
        JButton mergeButton = new JButton("Merge");
        mergeButton.addActionListener(e -> merge());

        JPanel stackButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        stackButtons.add(addButton);
        stackButtons.add(removeButton);
        JPanel stacks = new JPanel(new BorderLayout());
        stacks.add(new JLabel("Image stacks to merge:"), BorderLayout.NORTH);
        stacks.add(new JScrollPane(m_StackList), BorderLayout.CENTER);
        stacks.add(stackButtons, BorderLayout.SOUTH);

        JPanel destination = new JPanel(new FlowLayout(FlowLayout.LEFT));
        destination.add(new JLabel("Merged image stack:"));
        destination.add(m_DestinationField);
        destination.add(browseButton);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(mergeButton);
        buttons.add(m_CancelButton);
        JPanel south = new JPanel(new BorderLayout());
        south.add(destination, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.SOUTH);

        add(stacks, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
    }

    /**
     * @return the button its window closes with.
     */
    public AbstractButton getCancelButton()
    {
        return m_CancelButton;
    }

    /**
     * Merges the chosen stacks into the destination file. A file that is no image stack, images
     * of the same name in two stacks, or fewer than two stacks are told to the user, and nothing
     * is written.
     *
     * @return the merged file, or null when nothing was written
     */
    public File merge()
    {
        // The destination text is trimmed first, so a field holding only spaces counts as empty.
        if (m_Stacks.size() < 2 || m_DestinationField.getText().trim().isEmpty())
        {
            _tell("Choose two or more image stacks and the merged image stack file.", JOptionPane.WARNING_MESSAGE);
            return null;
        }
        String name = m_DestinationField.getText().trim();
        // Adds the extension when it is absent, so "run2" becomes "run2.xdce"; the check is
        // case-sensitive, so "run2.XDCE" becomes "run2.XDCE.xdce".
        File destination = new File(name.endsWith(".xdce") ? name : name + ".xdce");
        // The absolute form is taken so that a bare name still has a parent folder, the working
        // directory; the images are copied here and the new Images path points here.
        File folder = destination.getAbsoluteFile().getParentFile();
        List<ImageStack> stacks = new ArrayList<>();
        // File names of all images seen so far across every stack; add returns false for a repeat,
        // which also catches a name repeated inside one stack.
        Set<String> fileNames = new HashSet<>();
        for (int i = 0; i < m_Stacks.size(); i++)
        {
            try
            {
                ImageStack stack = ImageStackConfig.readFile(m_Stacks.get(i));
                for (Image image : stack.getImagesElement().getImageSet())
                {
                    if (!fileNames.add(image.getFilename()))
                    {
                        _tell("Two stacks hold an image named " + image.getFilename() + ". Nothing was written.", JOptionPane.ERROR_MESSAGE);
                        return null;
                    }
                }
                stacks.add(stack);
            }
            catch (Exception e)
            {
                // Any failure to read or walk a stack, including a file that is not an image
                // stack, ends the merge here, before anything has been copied.
                Debug.warn(this, "Cannot read " + m_Stacks.get(i), e);
                _tell(m_Stacks.get(i).getName() + " is not an image stack. Nothing was written.", JOptionPane.ERROR_MESSAGE);
                return null;
            }
        }
        try
        {
            // The new Images element is rooted at the destination folder; the path is escaped for
            // XML because a folder name can hold characters such as & or quotes.
            StringBuilder images = new StringBuilder("<Images path=\"" + ImageStackConfig.escapeXml(folder.getPath()) + "\">\n");
            for (ImageStack stack : stacks)
            {
                // A stack without images contributes nothing, so its file is not opened and no
                // copies are made for it.
                if (stack.getImagesElement().getImageSet().isEmpty())
                {
                    continue;
                }
                try (FileChannel in = FileChannel.open(stack.getFile().toPath(), StandardOpenOption.READ))
                {
                    // The extracted text runs from the stack's first Image element through its
                    // closing Images tag; that tag is cut off here so the merged element closes
                    // only once, at the end.
                    String elements = ImageStackXMLUtils.extract(in, "<Image ", "</Images>");
                    images.append("    ").append(elements, 0, elements.length() - "</Images>".length());
                }
                for (Image image : stack.getImagesElement().getImageSet())
                {
                    // Images are found by their recorded path and copied under their bare file
                    // name; the name check above ensures no two copies share a target. A source
                    // already at its target, as for a stack in the destination folder, is not
                    // copied onto itself.
                    File source = new File(image.getPath()).getAbsoluteFile();
                    File target = new File(folder, image.getFilename()).getAbsoluteFile();
                    if (!target.equals(source))
                    {
                        // REPLACE_EXISTING overwrites a file of the same name already in the
                        // destination folder.
                        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            images.append("</Images>");
            // The first stack's file is the template: its protocol and everything else outside
            // Images carry over unchanged.
            Files.copy(stacks.get(0).getFile().toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            try (FileChannel out = FileChannel.open(destination.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE))
            {
                // Swaps the copied file's Images element for the one built above, through a
                // channel opened for both reading and writing.
                ImageStackXMLUtils.replaceNearEnd(out, "Images", images.toString());
            }
            _tell("The merged image stack is " + destination, JOptionPane.INFORMATION_MESSAGE);
            return destination;
        }
        catch (Exception e)
        {
            // A failure here can come after image files or the destination have already been
            // written; the user sees the destination and the exception's message.
            Debug.warn(this, "Cannot merge into " + destination, e);
            _tell("Cannot write " + destination + ": " + e.getMessage(), JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    private void _addStacks()
    {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Add Image Stacks");
        chooser.setMultiSelectionEnabled(true);
        // Only .xdce files are offered; the chosen files are appended without any check for files
        // already listed.
        chooser.setFileFilter(new XDCEFileFilter());
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            for (File file : chooser.getSelectedFiles())
            {
                m_Stacks.addElement(file);
            }
        }
    }

    private void _chooseDestination()
    {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Merged Image Stack");
        chooser.setFileFilter(new XDCEFileFilter());
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            // The path is kept as chosen; merge adds the extension if it is missing.
            m_DestinationField.setText(chooser.getSelectedFile().getPath());
        }
    }

    /**
     * Every message is a modal dialog with the panel's title, so merge returns only after the user
     * has dismissed it.
     */
    private void _tell(String message, int type)
    {
        JOptionPane.showMessageDialog(this, message, TITLE, type);
    }
}
