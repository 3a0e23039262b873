/*
 * Tests the two stand-alone tools against the files left by a real run of Boxer. Each test first
 * starts and stops Boxer in a data folder under the temporary directory, then opens the tool with
 * Boxer's product name. The tool is driven through its buttons and the file dialogs it shows. The
 * log capture test checks that the zip written holds exactly the ticked files. The merge test
 * checks that a list holding a file that is no stack writes nothing, and that a valid list copies
 * every image of both stacks beside the merged file.
 */
package com.api.applications.boxer;

import static com.api.applications.boxer.TestStarts.chooseFile;
import static com.api.applications.boxer.TestStarts.clickLater;
import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.waitFor;
import static com.api.applications.boxer.TestStarts.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.imagestack.StackMaker;
import com.api.framework.applications.BaseApplication;

import java.awt.Frame;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The two stand-alone tools: Log File Capture and Merge Image Stacks, started with the name of a
 * program that has run.
 */
class StandAloneToolsTest
{
    /**
     * A new temporary folder for each test, so the two tests never share Boxer's data.
     */
    @TempDir
    Path m_Dir;

    /**
     * Runs Boxer once, so its user data folders hold its files, and answers its product name.
     */
    private String _runBoxer() throws Exception
    {
        // The data folder is a subfolder so that the tests' own inputs and outputs under m_Dir
        // stay apart from Boxer's files.
        TestStarts.start(Boxer::new, m_Dir.resolve("data"));
        String name = BaseApplication.getInstance().getApplicationName();
        TestStarts.stop();
        return name;
    }

    @Test
    void logFileCaptureZipsTheTickedFilesOfTheProgram() throws Exception
    {
        String name = _runBoxer();
        // A one-element array, because the window is made inside a lambda and the test needs it
        // afterwards.
        IncellStateRecorder[] recorder = new IncellStateRecorder[1];
        onEdt(() -> (recorder[0] = new IncellStateRecorder(name)).setVisible(true));
        JTree tree = find(recorder[0].getContentPane(), JTree.class, null);
        List<String> ticked = new ArrayList<>();
        onEdt(() ->
        {
            // Only rows that are currently shown are visited; the check below expects the
            // preferences file and the log file to be among them.
            for (int row = 0; row < tree.getRowCount(); row++)
            {
                TreePath path = tree.getPathForRow(row);
                String file = path.getLastPathComponent().toString();
                if (file.endsWith(".ini") || file.endsWith(".log"))
                {
                    // Ticking happens through the tree panel's toggle, on the event thread with
                    // the rest of the tree work.
                    recorder[0].m_TreePanel.toggle(path);
                    ticked.add(file);
                }
            }
        });
        assertEquals(2, ticked.size(), "the tree lists the preferences and the log file");

        File out = Files.createDirectories(m_Dir.resolve("out")).toFile();
        // clickLater is used because the button opens a modal chooser; chooseFile then answers
        // that chooser from the test thread.
        clickLater(find(recorder[0].getContentPane(), JButton.class, "Capture..."));
        chooseFile("Save Captured Files In", out);
        // Capture writes on its own time, so the test waits until the output folder holds one
        // file.
        waitFor(() -> out.list().length == 1);
        Set<String> entries = new TreeSet<>();
        try (ZipFile zip = new ZipFile(out.listFiles()[0]))
        {
            // Entries may sit in folders inside the zip, so only the part after the last slash is
            // compared with the ticked names.
            zip.stream().map(ZipEntry::getName).forEach(e -> entries.add(e.substring(e.lastIndexOf('/') + 1)));
        }
        assertEquals(new TreeSet<>(ticked), entries);
        onEdt(recorder[0]::dispose);
    }

    @Test
    void mergeWritesOneStackOfBothStacksImagesOrNothing() throws Exception
    {
        String name = _runBoxer();
        File first = StackMaker.makeStack(m_Dir.resolve("first").toFile());
        File second = _stackOfOtherWells(m_Dir.resolve("second").toFile());
        File notAStack = Files.writeString(m_Dir.resolve("notes.xdce"), "<Notes/>").toFile();

        MergeImageStacksTool.main(new String[] { name });
        JFrame tool = _frame("Merge Image Stacks");
        // The folder name has a space and an ampersand, so the merge must cope with such
        // characters in its output path.
        File merged = m_Dir.resolve("merged & more/all.xdce").toFile();
        merged.getParentFile().mkdirs();
        // Added in this order, notes.xdce becomes the third row of the list, which the removal
        // below relies on.
        for (File stack : new File[] { first, second, notAStack })
        {
            clickLater(find(tool.getContentPane(), JButton.class, "Add..."));
            JFileChooser chooser = find(waitForDialog("Add Image Stacks").getContentPane(), JFileChooser.class, null);
            onEdt(() ->
            {
                chooser.setSelectedFiles(new File[] { stack });
                chooser.approveSelection();
            });
        }
        onEdt(() -> find(tool.getContentPane(), JTextField.class, null).setText(merged.getPath()));

        clickLater(find(tool.getContentPane(), JButton.class, "Merge"));
        // Merging with a file that is no stack must fail as a whole, with this message and no
        // output file.
        assertEquals("notes.xdce is not an image stack. Nothing was written.", _message());
        assertFalse(merged.exists());

        // without the file that is no stack
        onEdt(() ->
        {
            javax.swing.JList<?> list = find(tool.getContentPane(), javax.swing.JList.class, null);
            // Index 2 is notes.xdce, the third file added.
            list.setSelectedIndex(2);
            find(tool.getContentPane(), JButton.class, "Remove").doClick();
        });
        clickLater(find(tool.getContentPane(), JButton.class, "Merge"));
        assertEquals("The merged image stack is " + merged, _message());

        ImageStack stack = ImageStackConfig.readFile(merged);
        Set<String> wells = new TreeSet<>();
        for (Image image : stack.getImagesElement().getImageSet())
        {
            wells.add(image.getWellLabel());
            // Wells before "C" (A01, B02) came from the first stack and the rest from the renamed
            // second, which tells which folder holds the source image.
            File source = new File(image.getWellLabel().compareTo("C") < 0 ? first.getParentFile() : second.getParentFile(), image.getFilename());
            // Each merged image must be a byte-for-byte copy of its source, stored in the merged
            // file's folder.
            assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(image.getPath()).toPath()));
            assertEquals(merged.getParentFile(), new File(image.getPath()).getParentFile());
        }
        assertEquals(Set.of("A01", "B02", "C03", "D04"), wells);
        // Both stacks have the same size, so the merged stack holds twice one stack's wells times
        // fields times channels times Z sections.
        assertEquals(2 * StackMaker.WELLS.length * StackMaker.FIELDS * StackMaker.CHANNELS * StackMaker.Z_SECTIONS,
            stack.getImagesElement().getImageSet().size());
        onEdt(tool::dispose);
    }

    /**
     * A stack as StackMaker writes it, with its wells A01 and B02 renamed C03 and D04.
     */
    private File _stackOfOtherWells(File folder) throws Exception
    {
        // The images are renamed and the XML is rewritten so that the two stacks share no well and
        // every image name differs.
        File xdce = StackMaker.makeStack(folder);
        for (File file : folder.listFiles((dir, n) -> n.endsWith(".tif")))
        {
            file.renameTo(new File(folder, file.getName().replace("A01", "C03").replace("B02", "D04")));
        }
        // ISO-8859-1 maps each byte to one character and back, so the text replace leaves every
        // other byte of the file unchanged.
        String text = Files.readString(xdce.toPath(), StandardCharsets.ISO_8859_1);
        Files.writeString(xdce.toPath(), text.replace("A01", "C03").replace("B02", "D04"), StandardCharsets.ISO_8859_1);
        return xdce;
    }

    private JFrame _frame(String title) throws Exception
    {
        JFrame[] found = new JFrame[1];
        // The tool's frame opens asynchronously, so the frames are polled until one with the title
        // shows.
        waitFor(() ->
        {
            for (Frame frame : Frame.getFrames())
            {
                if (frame.isShowing() && title.equals(frame.getTitle()))
                {
                    found[0] = (JFrame) frame;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private String _message() throws Exception
    {
        // Both the error and the success messages come in a dialog with the tool's title; it is
        // closed so the next click can show another.
        JDialog dialog = waitForDialog("Merge Image Stacks");
        String message = String.valueOf(find(dialog.getContentPane(), JOptionPane.class, null).getMessage());
        onEdt(dialog::dispose);
        return message;
    }
}
