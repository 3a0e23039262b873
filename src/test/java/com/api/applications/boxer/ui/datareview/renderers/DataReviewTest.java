/*
 * Starts the Boxer program in data review mode and opens StackMaker stacks through
 * DataReviewOpenButton. It checks which pixel the focused image panel shows after opening,
 * reopening from the recent list and changing the well, field, z or channel selection. It also
 * checks the status text when a stack's images are missing and the contents of the Image Stack
 * Properties dialog. Each test gets a fresh application from startInDataReview, which is stopped
 * afterwards.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import static com.api.applications.boxer.TestStarts.chooseFile;
import static com.api.applications.boxer.TestStarts.clickLater;
import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.findAll;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.start;
import static com.api.applications.boxer.TestStarts.waitFor;
import static com.api.applications.boxer.TestStarts.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.Boxer;
import com.api.applications.boxer.TestStarts;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.imagestack.StackMaker;
import com.api.applications.boxer.ui.components.BoxerToolBarData;
import com.api.applications.boxer.ui.components.userdefined.DataReviewOpenButton;
import com.api.applications.boxer.ui.dialogs.datareview.GUIDNode;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.geometry.Region5D;
import com.api.image.FiveDImage;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Data review: open an image stack from the open button and review its images.
 */
class DataReviewTest
{
    @TempDir
    Path m_Dir;

    private BoxerAppWindow m_Window;
    private DataReviewCompositeRenderer m_Renderer;

    @BeforeEach
    void startInDataReview() throws Exception
    {
        m_Window = start(Boxer::new, m_Dir.resolve("data"));
        onEdt(() -> BoxerToolBarData.getInstance().m_DataReviewModeButton.doClick());
        // The composite renderer whose focused panel and selection combo boxes the tests read and
        // set.
        m_Renderer = find(m_Window.getContentPane(), DataReviewCompositeRenderer.class, null);
    }

    @AfterEach
    void stop() throws Exception
    {
        TestStarts.stop();
    }

    /**
     * @return the shown image's pixel, in the image padded to the camera's 80 x 60.
     */
    private int _shownPixel(int x, int y)
    {
        // The cached image is already padded to 80 × 60, so coordinates include the 8-column,
        // 6-row border.
        FiveDImage image = m_Renderer.getFocusedImagePanel().getCachedScannerImage();
        byte[] row = new byte[image.getImageWidth() * 2];
        image.getDataAtDomain(new Region5D(0, 0, 0, y, y), "test", 0, row);
        return image.getByteArrayIOObject().readUShort(2 * x, row);
    }

    private File _open() throws Exception
    {
        // Each call builds a new stack under m_Dir/stack and returns its .xdce file.
        File xdce = StackMaker.makeStack(m_Dir.resolve("stack").toFile());
        clickLater(find(m_Window.getContentPane(), DataReviewOpenButton.class, null));
        chooseFile("Open Image Stack", xdce);
        // Opening finishes in the background, so the helper returns only once an image is cached
        // for the focused panel.
        waitFor(() -> m_Renderer.getFocusedImagePanel().getCachedScannerImage() != null);
        return xdce;
    }

    @Test
    void openShowsTheFirstImageAndTheRecentListReopensIt() throws Exception
    {
        File xdce = _open();
        // The 64 x 48 images are centred in the 80 x 60 camera frame.
        assertEquals(StackMaker.pixelValue(0, 0, 0, 0, 0, 0), _shownPixel(8, 6));
        // Corner (0, 0) lies in the padding, so it holds the file minimum, 100.
        assertEquals(100, _shownPixel(0, 0), "the padding is the file minimum");
        // Opening also records the stack's absolute path among the most recent XDCEs.
        assertTrue(PreferenceConfigInfo.getSharedInstance().getMostRecentXDCEs().contains(xdce.getAbsolutePath()));

        // Moving to z 2 first means that the reopen has to restore the first image for the wait
        // below to pass.
        onEdt(() -> find(m_Renderer, JComboBox.class, "z").setSelectedItem(2));
        JMenuItem recent = null;
        // The recent item is the one whose tooltip is the stack's absolute path.
        for (java.awt.Component item : find(m_Window.getContentPane(), DataReviewOpenButton.class, null).getMenu().getComponents())
        {
            if (item instanceof JMenuItem && xdce.getAbsolutePath().equals(((JMenuItem) item).getToolTipText()))
            {
                recent = (JMenuItem) item;
            }
        }
        // recent is reassigned in the loop, so a copy that never changes is needed for the method
        // reference.
        JMenuItem reopen = recent;
        onEdt(reopen::doClick);
        waitFor(() -> _shownPixel(8, 6) == StackMaker.pixelValue(0, 0, 0, 0, 0, 0));
    }

    @Test
    void aStackWhoseImagesAreMissingGivesTheViewersStatus() throws Exception
    {
        File folder = m_Dir.resolve("empty").toFile();
        File xdce = StackMaker.makeStack(folder);
        // With every .tif removed, the .xdce still opens but none of its images exist.
        for (File tif : folder.listFiles((dir, name) -> name.endsWith(".tif")))
        {
            tif.delete();
        }
        clickLater(find(m_Window.getContentPane(), DataReviewOpenButton.class, null));
        chooseFile("Open Image Stack", xdce);
        waitFor(() -> find(m_Window.getContentPane(), JLabel.class, "status").getText().endsWith("could not be found"));
    }

    @Test
    void changingWellFieldZOrChannelShowsThatImage() throws Exception
    {
        _open();
        onEdt(() ->
        {
            // All four selections are made in one EDT task, and the wait then looks for the image
            // they pick out together.
            find(m_Renderer, JComboBox.class, "well").setSelectedItem("B02");
            find(m_Renderer, JComboBox.class, "field").setSelectedItem(1);
            find(m_Renderer, JComboBox.class, "z").setSelectedItem(2);
            find(m_Renderer, JComboBox.class, "channel").setSelectedIndex(1);
        });
        // Pixel (5, 3) of that image is shown at (8 + 5, 6 + 3) because of the padding.
        waitFor(() -> _shownPixel(8 + 5, 6 + 3) == StackMaker.pixelValue(1, 1, 1, 2, 5, 3));
    }

    @Test
    void propertiesDialogShowsTheSummaryAndAnImagesTiffTags() throws Exception
    {
        _open();
        JMenu dataReview = null;
        // Finds the "Data Review" menu by its text, since its position in the menu bar is not
        // fixed here.
        for (int m = 0; m < m_Window.getJMenuBar().getMenuCount(); m++)
        {
            if ("Data Review".equals(m_Window.getJMenuBar().getMenu(m).getText()))
            {
                dataReview = m_Window.getJMenuBar().getMenu(m);
            }
        }
        // The menu's first item opens Image Stack Properties.
        clickLater(dataReview.getItem(0));
        JDialog dialog = waitForDialog("Image Stack Properties");
        String summary = find(dialog.getContentPane(), JEditorPane.class, null).getText();
        // The summary names the plate as "Check 96" and counts 24 images.
        assertTrue(summary.contains("Check 96") && summary.contains("Number of Images Collected: 24"), summary);
        JTree tree = findAll(dialog.getContentPane(), JTree.class).get(0);
        // Any GUIDNode will do, because each image node is expected to list TIFF tags such as
        // ImageWidth.
        GUIDNode guid = _firstGuidNode((TreeNode) tree.getModel().getRoot());
        onEdt(() -> tree.expandPath(new TreePath(((javax.swing.tree.DefaultMutableTreeNode) guid).getPath())));
        assertTrue(Collections.list(guid.children()).stream().anyMatch(n -> n.toString().contains("ImageWidth")),
            "the image's TIFF tags are listed");
        onEdt(dialog::dispose);
    }

    private GUIDNode _firstGuidNode(TreeNode node)
    {
        // Depth-first search in pre-order: returns the first GUIDNode met, or null if the subtree
        // has none.
        if (node instanceof GUIDNode)
        {
            return (GUIDNode) node;
        }
        for (int i = 0; i < node.getChildCount(); i++)
        {
            GUIDNode found = _firstGuidNode(node.getChildAt(i));
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }
}
