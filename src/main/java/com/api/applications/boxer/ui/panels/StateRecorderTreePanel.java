/*
 * The constructor walks the program's data folder once, depth first, turning each file into a
 * CaptureFile that goes both into the tree as a node and into m_Files in the same order; folders
 * become branches. The tree and m_Files share those CaptureFile objects, so a tick made by toggle
 * on the tree is what capture later reads when it writes the ticked files into the zip. Only the
 * files present when the panel was built are offered.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.utils.BoxerUtil;
import com.api.framework.util.Debug;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * The Log File Capture panel: a tree of a program's log and state files in its user data folders
 * (log files, preferences, protocols and the other files kept there), by folder. The user ticks
 * the files to capture and saves them as one zip file in a chosen folder.
 */
@SuppressWarnings("serial")
public class StateRecorderTreePanel extends JPanel
{
    private final JFrame m_Frame;
    private final String m_ProgramName;
    /**
     * Root of the walk and the base that zip entry names are made relative to.
     */
    private final File m_DataDir;
    private final JTree m_Tree;
    private final JLabel m_StatusLabel = new JLabel(" ");
    /**
     * Every file the walk found, in tree order, ticked or not; capture writes the ticked ones in
     * this order.
     */
    private final List<CaptureFile> m_Files = new ArrayList<>();

    /**
     * Builds the tree of the files of the program of the name, kept in the user data folder of the
     * program folder name.
     */
    public StateRecorderTreePanel(JFrame frame, String programName, String folderName)
    {
        super(new BorderLayout());
        m_Frame = frame;
        m_ProgramName = programName;
        m_DataDir = BoxerUtil.getSharedInstance().getProductDataDir(folderName);
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(programName);
        _addFolder(root, m_DataDir);
        m_Tree = new JTree(root);
        // getRowCount grows as rows expand, so the loop also reaches and opens branches inside
        // branches, leaving the whole tree open.
        for (int row = 0; row < m_Tree.getRowCount(); row++)
        {
            m_Tree.expandRow(row);
        }
        m_Tree.setCellRenderer(new CaptureFileRenderer());
        m_Tree.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                // A press anywhere on a file's row toggles it, not only on the check box; a press
                // on a folder row or on empty space changes nothing.
                TreePath path = m_Tree.getPathForLocation(e.getX(), e.getY());
                if (path != null)
                {
                    toggle(path);
                }
            }
        });
        JButton captureButton = new JButton("Capture...");
        captureButton.addActionListener(e -> _chooseFolderAndCapture());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(captureButton);
        JPanel south = new JPanel(new BorderLayout());
        south.add(m_StatusLabel, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.EAST);
        add(new JLabel("Tick the files to capture from " + m_DataDir), BorderLayout.NORTH);
        add(new JScrollPane(m_Tree), BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
    }

    /**
     * Ticks or clears the file of the tree path.
     */
    public void toggle(TreePath path)
    {
        Object item = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
        if (item instanceof CaptureFile)
        {
            ((CaptureFile) item).m_IsSelected = !((CaptureFile) item).m_IsSelected;
            // Repaints so the renderer draws the row's check box with its new state.
            m_Tree.repaint();
        }
    }

    /**
     * Writes the ticked files into one zip file in the folder, their entries named by their place
     * in the user data folder.
     *
     * @return the zip file
     */
    public File capture(File folder) throws IOException
    {
        // The stamp is to the second, so captures into the same folder a second or more apart get
        // different names; two within the same second write the same file name.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File zip = new File(folder, m_ProgramName + " Log Files " + stamp + ".zip");
        try (OutputStream out = Files.newOutputStream(zip.toPath()); ZipOutputStream zipOut = new ZipOutputStream(out))
        {
            // With nothing ticked, the loop writes no entries and the zip is still created.
            for (CaptureFile file : m_Files)
            {
                if (file.m_IsSelected)
                {
                    // Entry names are the file's path under the data folder with '/' as the
                    // separator, so on a system whose separator is a backslash, logs\app.log
                    // becomes the entry logs/app.log.
                    zipOut.putNextEntry(new ZipEntry(m_DataDir.toPath().relativize(file.m_Path).toString().replace(File.separatorChar, '/')));
                    Files.copy(file.m_Path, zipOut);
                    zipOut.closeEntry();
                }
            }
        }
        return zip;
    }

    private void _chooseFolderAndCapture()
    {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Save Captured Files In");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // The dialog is shown over the frame given to the constructor rather than over this panel.
        if (chooser.showSaveDialog(m_Frame) == JFileChooser.APPROVE_OPTION)
        {
            try
            {
                // On success the status line shows the zip's full path; on failure it shows the
                // exception's message.
                m_StatusLabel.setText("Saved " + capture(chooser.getSelectedFile()));
            }
            catch (IOException e)
            {
                Debug.warn(this, "Cannot capture the files", e);
                m_StatusLabel.setText("Cannot save the files: " + e.getMessage());
            }
        }
    }

    /**
     * Adds a node for each file of the folder and a branch for each folder in it.
     */
    private void _addFolder(DefaultMutableTreeNode parent, File folder)
    {
        File[] children = folder.listFiles();
        // listFiles gives null for a folder that does not exist or cannot be listed; the tree then
        // has only its root.
        if (children == null)
        {
            return;
        }
        // Sorting by path keeps the tree order, and so the zip order, the same from run to run;
        // folders and files are mixed by name, not grouped.
        java.util.Arrays.sort(children);
        for (File child : children)
        {
            if (child.isDirectory())
            {
                DefaultMutableTreeNode branch = new DefaultMutableTreeNode(child.getName());
                _addFolder(branch, child);
                // A folder with no files anywhere inside it gets no branch, so the tree never
                // shows empty folders.
                if (branch.getChildCount() > 0)
                {
                    parent.add(branch);
                }
            }
            else
            {
                CaptureFile file = new CaptureFile(child.toPath());
                m_Files.add(file);
                parent.add(new DefaultMutableTreeNode(file));
            }
        }
    }

    /**
     * A file of the tree, ticked or not.
     */
    private static class CaptureFile
    {
        private final Path m_Path;
        /**
         * Shared by the tree node and m_Files: toggle flips it, and both the renderer and capture
         * read it.
         */
        private boolean m_IsSelected = false;

        CaptureFile(Path path)
        {
            m_Path = path;
        }

        @Override
        public String toString()
        {
            // The tree shows only the bare file name; the folders show through the branches above
            // it.
            return m_Path.getFileName().toString();
        }
    }

    /**
     * Draws a file as a check box, a folder as the tree draws it.
     */
    private static class CaptureFileRenderer extends DefaultTreeCellRenderer
    {
        /**
         * One check box serves every file row and is set up afresh on each call, since the tree
         * uses the renderer only to paint.
         */
        private final JCheckBox m_CheckBox = new JCheckBox();

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
            boolean hasFocus)
        {
            Object item = ((DefaultMutableTreeNode) value).getUserObject();
            if (item instanceof CaptureFile)
            {
                m_CheckBox.setText(item.toString());
                m_CheckBox.setSelected(((CaptureFile) item).m_IsSelected);
                // Not opaque, so the tree's background shows behind it; the selected flag is not
                // used, so file rows show no selection highlight.
                m_CheckBox.setOpaque(false);
                return m_CheckBox;
            }
            return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        }
    }
}
