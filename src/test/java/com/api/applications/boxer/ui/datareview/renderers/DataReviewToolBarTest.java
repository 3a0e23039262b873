/*
 * Exercises the data review viewer tool bar on stacks that StackMaker writes into a JUnit
 * temporary folder. Each test starts the application in data review mode and loads a stack with
 * _open, which goes through the open button and file chooser. It then changes tool bar controls on
 * the EDT and reads back viewer models, raw pixels via _pixel or rendered colours via _picture.
 * DataReviewSyncModel is a shared instance, so stop clears its sync flag before shutting the
 * application down.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import static com.api.applications.boxer.TestStarts.chooseFile;
import static com.api.applications.boxer.TestStarts.clickLater;
import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.start;
import static com.api.applications.boxer.TestStarts.waitFor;
import static com.api.applications.boxer.TestStarts.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.Boxer;
import com.api.applications.boxer.TestStarts;
import com.api.applications.boxer.data.imagestack.StackMaker;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.applications.boxer.ui.components.BoxerToolBarData;
import com.api.applications.boxer.ui.components.datareview.DRAnimationPanel;
import com.api.applications.boxer.ui.components.userdefined.DataReviewOpenButton;
import com.api.applications.boxer.ui.components.userdefined.DataReviewThumbnailComboBox;
import com.api.applications.boxer.ui.datareview.models.DataReviewSyncModel;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.imageviewers.MultiImageMasterToolBar;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.applications.boxer.ui.panels.ColorImageWavelengthColorMapSetupPanel;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.framework.geometry.Region5D;
import com.api.image.FiveDImage;
import com.api.tools.color.ColorMapComboBox;
import com.api.tools.color.ColorMapManager;
import com.api.ui.components.ImageCanvas;

import java.awt.Color;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data review view's viewer tool bar: the grid of viewers and their sync, colour maps and
 * blended colours, the channel chooser, animation, drag and drop and movies, on a stack of 2
 * wells, 2 fields, 3 z-sections and 2 time points.
 */
class DataReviewToolBarTest
{
    /**
     * JUnit makes a new folder per test. The application's data folder, the made stacks and the
     * saved movie all go inside it.
     */
    @TempDir
    Path m_Dir;

    private BoxerAppWindow m_Window;
    private DataReviewCompositeRenderer m_Renderer;
    private MultiImageMasterToolBar m_ToolBar;

    @BeforeEach
    void startInDataReview() throws Exception
    {
        // The window is built with Boxer::new over the data subfolder. Every later find searches
        // this window's content pane.
        m_Window = start(Boxer::new, m_Dir.resolve("data"));
        onEdt(() -> BoxerToolBarData.getInstance().m_DataReviewModeButton.doClick());
        m_Renderer = find(m_Window.getContentPane(), DataReviewCompositeRenderer.class, null);
        // The tool bar is looked up under the renderer's parent, so it has to sit in the same
        // container as the renderer.
        m_ToolBar = find(m_Renderer.getParent(), MultiImageMasterToolBar.class, null);
    }

    @AfterEach
    void stop() throws Exception
    {
        // Sync is cleared here so that a test which turned it on does not leave the viewers of the
        // next test linked.
        DataReviewSyncModel.getInstance().setSynced(false);
        TestStarts.stop();
    }

    /** Opens the stack into the focused viewer. */
    private void _open(File xdce) throws Exception
    {
        // The model is taken before opening so the wait can watch it receive the stack. The wait
        // also requires the focused panel's cached image, so pixels can be read as soon as _open
        // returns.
        IDataReviewViewerModel model = m_Renderer.getDataReviewModel();
        clickLater(find(m_Window.getContentPane(), DataReviewOpenButton.class, null));
        chooseFile("Open Image Stack", xdce);
        waitFor(() -> model.getDRImageStack() != null && m_Renderer.getFocusedImagePanel().getCachedScannerImage() != null);
    }

    /** @return the pixel of the viewer's single-channel image, in the image padded to 80 x 60 */
    private static int _pixel(CompositeViewer viewer, int x, int y)
    {
        // Reads row y of the first image panel's cached image into a buffer of two bytes per
        // pixel, then reads the unsigned 16-bit value at byte 2 * x. Callers pass (8 + 5, 6 + 3)
        // to reach the made stack's pixel (5, 3) inside the padded image.
        FiveDImage image = viewer.getAllImagePanels().get(0).getCachedScannerImage();
        byte[] row = new byte[image.getImageWidth() * 2];
        image.getDataAtDomain(new Region5D(0, 0, 0, y, y), "test", 0, row);
        return image.getByteArrayIOObject().readUShort(2 * x, row);
    }

    private static Color _picture(ViewerImagePanel panel)
    {
        // Samples the rendered frame at its centre, so a colour map change shows as a change in
        // that one colour rather than in the raw data.
        BufferedImage picture = panel.getImageCanvas().getPixelRenderer().getBufferedImageFrame().getBufferedImage();
        return new Color(picture.getRGB(picture.getWidth() / 2, picture.getHeight() / 2));
    }

    @Test
    void aGridOfViewersShowsTheirOwnFieldsAndSyncedViewersMoveTogether() throws Exception
    {
        File xdce = StackMaker.makeStack(m_Dir.resolve("stack").toFile(), 2, 2);
        _open(xdce);
        // A 2 by 2 layout shows four viewers. Index 1 is then focused, so the next open and the
        // field choice go to it and not to the first viewer.
        onEdt(() -> m_ToolBar.getImageViewLayoutSetup().select(2, 2));
        assertEquals(4, m_Renderer.getShownViewers().size());
        CompositeViewer second = m_Renderer.getShownViewers().get(1);
        onEdt(() -> m_Renderer._setFocusedCell(second));
        // another stack: the first viewer still loads the images of its own
        _open(StackMaker.makeStack(m_Dir.resolve("other").toFile(), 2, 2));
        // The field box acts on the focused second viewer only. So at the same pixel, the first
        // viewer shows field 0 and the second shows field 1.
        onEdt(() -> find(m_Renderer, javax.swing.JComboBox.class, "field").setSelectedItem(1));
        CompositeViewer first = m_Renderer.getShownViewers().get(0);
        assertEquals(StackMaker.pixelValue(0, 0, 0, 0, 5, 3), _pixel(first, 8 + 5, 6 + 3));
        assertEquals(StackMaker.pixelValue(0, 1, 0, 0, 5, 3), _pixel(second, 8 + 5, 6 + 3));

        // With sync on, the z and time chosen in the focused viewer are copied to every shown
        // viewer, while each viewer keeps its own field. At time point 1 the expected value is the
        // time-0 value plus 7.
        onEdt(() -> find(m_Window.getContentPane(), JToggleButton.class, "sync").doClick());
        onEdt(() ->
        {
            find(m_Renderer, javax.swing.JComboBox.class, "z").setSelectedItem(2);
            find(m_Renderer, javax.swing.JComboBox.class, "time").setSelectedItem(1);
        });
        assertEquals(StackMaker.pixelValue(0, 0, 0, 2, 5, 3) + 7, _pixel(first, 8 + 5, 6 + 3), "the other viewer follows");
        assertEquals(StackMaker.pixelValue(0, 1, 0, 2, 5, 3) + 7, _pixel(second, 8 + 5, 6 + 3), "each keeps its field");
        // While synced, a well choice in the focused viewer also reaches the first viewer's model.
        onEdt(() -> find(m_Renderer, javax.swing.JComboBox.class, "well").setSelectedItem("B02"));
        assertEquals("B02", first.getDataReviewModel().getDRWellId());

        // Going back to 1 by 1 leaves exactly one shown viewer.
        onEdt(() -> m_ToolBar.getImageViewLayoutSetup().select(1, 1));
        assertEquals(1, m_Renderer.getShownViewers().size());
    }

    @Test
    void colourMapsBlendedColoursAndTheSixthChannelWarning() throws Exception
    {
        // The stack has channel indexes 0 to 5, one more than blended colour mode allows to be
        // active at once.
        File six = StackMaker.makeStack(m_Dir.resolve("six").toFile(), 6, 1);
        // written again as other programs write them, without the statistics tag 65400
        for (File tif : six.getParentFile().listFiles((dir, name) -> name.endsWith(".tif")))
        {
            ImageIO.write(ImageIO.read(tif), "tiff", tif);
        }
        _open(six);
        CompositeViewer viewer = m_Renderer.getShownViewers().get(0);
        ViewerImagePanel single = viewer.getAllImagePanels().get(0);
        // With the default map, the centre pixel has equal red, green and blue.
        Color grey = _picture(single);
        assertTrue(grey.getRed() == grey.getGreen() && grey.getGreen() == grey.getBlue());

        // Tool bar component 1 is the button whose pop-up holds the colour map boxes. The pop-up
        // is an undecorated dialog, which _openPopup catches.
        JDialog popup = _openPopup((JButton) m_ToolBar.getComponent(1));
        ColorMapComboBox maps = find(popup.getContentPane(), ColorMapComboBox.class, "colormap0");
        // Choosing a map for channel 0 switches the single viewer's canvas to palette
        // interpretation and colours DAPI blue instead of grey.
        onEdt(() -> maps.setSelectedItem(ColorMapManager.getSharedInstance().getColorMap("Auto Color HDR")));
        assertEquals(ImageCanvas.ImageCanvasPhotometricInterp.PHOTOINTERPRETATION_PALETTE, single.getImageCanvas().getPhotometricInterpretation());
        Color hdr = _picture(single);
        assertTrue(hdr.getBlue() > hdr.getRed(), "DAPI is shown in blue: " + hdr);

        ColorImageWavelengthColorMapSetupPanel blended = find(popup.getContentPane(), ColorImageWavelengthColorMapSetupPanel.class, null);
        // Channels 2 to 4 are turned off and channels 0 and 1 on, in blue and green, so two
        // channels blend. The colour renderer then becomes the focused panel, and its centre shows
        // blue and green but no red.
        onEdt(() ->
        {
            for (int c = 2; c < 5; c++)
            {
                blended.setChannel(c, false, Color.white);
            }
            blended.setChannel(0, true, Color.blue);
            blended.setChannel(1, true, Color.green);
        });
        assertTrue(viewer.isShowingColorImage());
        assertEquals(viewer.getColorRenderer(), m_Renderer.getFocusedImagePanel());
        Color both = _picture(viewer.getColorRenderer());
        assertTrue(both.getBlue() > 0 && both.getGreen() > 0 && both.getRed() == 0, "blue and green blended: " + both);

        // Turning on channels 2 to 5 would make six channels active. The sixth is refused and
        // reported in the status label, and channel 5 stays disabled in the colour image.
        onEdt(() ->
        {
            for (int c = 2; c < 6; c++)
            {
                blended.setChannel(c, true, Color.white);
            }
        });
        assertEquals("Maximum Blended Channels Exceeded: When using Blended Color mode, a maximum of five channels may be active.",
            find(m_Window.getContentPane(), JLabel.class, "status").getText());
        assertFalse(viewer.getColorRenderer().get5DImage().getChannelEnabledArray()[5]);
        onEdt(() -> popup.setVisible(false));
    }

    /**
     * Clicks the button and waits for it to show its pop-up; a late activation of the main window,
     * which hides the pop-up, may follow here, so the showing is caught as it happens.
     */
    private JDialog _openPopup(JButton button) throws Exception
    {
        // Listeners are attached to every undecorated dialog the window owns before the click. A
        // pop-up that is shown and then hidden again by a late window activation is still
        // recorded, where checking isShowing afterwards could miss it.
        AtomicReference<JDialog> shown = new AtomicReference<JDialog>();
        for (java.awt.Window window : m_Window.getOwnedWindows())
        {
            if (window instanceof JDialog && ((JDialog) window).isUndecorated())
            {
                window.addComponentListener(new ComponentAdapter()
                {
                    @Override
                    public void componentShown(ComponentEvent e)
                    {
                        shown.set((JDialog) window);
                    }
                });
            }
        }
        clickLater(button);
        waitFor(() -> shown.get() != null);
        return shown.get();
    }

    @Test
    void theChannelChooserShowsItsChannelAndTheThumbnailSizeIsSet() throws Exception
    {
        // Choosing index 1 in the viewer's channel box sets the model's channel index, and the
        // pixel read becomes channel 1's value.
        _open(StackMaker.makeStack(m_Dir.resolve("stack").toFile(), 2, 2));
        CompositeViewer viewer = m_Renderer.getShownViewers().get(0);
        onEdt(() -> viewer.getWavelengthDisplayComboBox().setSelectedIndex(1));
        assertEquals(1, viewer.getDataReviewModel().getDRChannelIndex());
        assertEquals(StackMaker.pixelValue(0, 0, 1, 0, 5, 3), _pixel(viewer, 8 + 5, 6 + 3));

        DataReviewThumbnailComboBox thumbnails = find(m_Window.getContentPane(), DataReviewThumbnailComboBox.class, null);
        // Index 1 sets the performance manager's thumbnail resolution to the box's selected value.
        // Index 0 turns thumbnails off.
        onEdt(() -> thumbnails.setSelectedIndex(1));
        assertEquals(thumbnails.getSelectedValue(), PerformanceManager.getSharedInstance().getDataReviewThumbnailResolution());
        onEdt(() -> thumbnails.setSelectedIndex(0));
        assertEquals(PerformanceManager.THUMBNAILS_OFF, PerformanceManager.getSharedInstance().getDataReviewThumbnailResolution());
    }

    @Test
    void theAnimationPlaysStopsAndStepsTheFocusedViewer() throws Exception
    {
        // A 1 by 2 layout with the second viewer focused, so both the stack and the animation act
        // on viewer index 1.
        onEdt(() -> m_ToolBar.getImageViewLayoutSetup().select(1, 2));
        onEdt(() -> m_Renderer._setFocusedCell(m_Renderer.getShownViewers().get(1)));
        _open(StackMaker.makeStack(m_Dir.resolve("stack").toFile(), 2, 2));
        IDataReviewViewerModel model = m_Renderer.getShownViewers().get(1).getDataReviewModel();
        // The animation panel sits in the menu of tool bar component 2, a DropDownButton, so it is
        // found without opening the menu.
        DRAnimationPanel animation = find((java.awt.Container) ((com.api.applications.boxer.ui.components.userdefined.DropDownButton) m_ToolBar
            .getComponent(2)).getMenu(), DRAnimationPanel.class, null);
        // With three z sections, step(1) from 0 gives 1. step(-2) from 1 gives -1, which wraps to
        // the last index, 2.
        onEdt(() -> find(animation, JRadioButton.class, "Z sections").doClick());
        onEdt(() -> animation.step(1));
        assertEquals(1, model.getDRZIndex());
        onEdt(() -> animation.step(-2));
        assertEquals(2, model.getDRZIndex(), "stepping back from the first wraps to the last");

        // The set is synchronized because property changes during play may arrive off the test
        // thread. Seeing all three z indexes shows that play cycled through the whole stack.
        java.util.Set<Integer> seen = java.util.Collections.synchronizedSet(new java.util.HashSet<>());
        model.addPropertyChangeListener(e -> seen.add(model.getDRZIndex()));
        onEdt(() -> find(animation, JButton.class, "play").doClick());
        waitFor(() -> seen.size() == 3);
        onEdt(() -> find(animation, JButton.class, "stop").doClick());
        // After stop, the index is sampled and checked again 800 ms later to show that no further
        // steps happen.
        waitFor(() -> !animation.isPlaying());
        int z = model.getDRZIndex();
        Thread.sleep(800);
        assertEquals(z, model.getDRZIndex(), "stopped");
    }

    @Test
    void aFieldDroppedOnAViewerIsShownThere() throws Exception
    {
        // The first, focused viewer is set to field 1 before the layout gains a second viewer, so
        // the drop's source shows field 1.
        _open(StackMaker.makeStack(m_Dir.resolve("stack").toFile(), 2, 2));
        onEdt(() -> find(m_Renderer, javax.swing.JComboBox.class, "field").setSelectedItem(1));
        onEdt(() -> m_ToolBar.getImageViewLayoutSetup().select(1, 2));
        CompositeViewer source = m_Renderer.getShownViewers().get(0);
        CompositeViewer target = m_Renderer.getShownViewers().get(1);
        onEdt(() ->
        {
            // The drop carries the tool bar's key as a string, and importData is called directly
            // on the target's handler. The target then takes field 1, shows that field's pixel and
            // becomes the focused renderer.
            TransferHandler.TransferSupport drop = new TransferHandler.TransferSupport(target, new StringSelection(String.valueOf(m_ToolBar.getKey())));
            assertTrue(target.getTransferHandler().importData(drop));
        });
        assertEquals(1, target.getDataReviewModel().getDRFieldIndex());
        assertEquals(StackMaker.pixelValue(0, 1, 0, 0, 5, 3), _pixel(target, 8 + 5, 6 + 3));
        assertEquals(target, m_Renderer.getFocusedRenderer());
    }

    @Test
    void aMovieIsPlayedAndSavedAsAnAviOfOneFramePerTimePoint() throws Exception
    {
        // The stack has three time points. The listener collects each time index the model passes
        // through while the movie plays.
        _open(StackMaker.makeStack(m_Dir.resolve("stack").toFile(), 2, 3));
        IDataReviewViewerModel model = m_Renderer.getDataReviewModel();
        java.util.Set<Integer> seen = java.util.Collections.synchronizedSet(new java.util.HashSet<>());
        model.addPropertyChangeListener(e -> seen.add(model.getDRTimeIndex()));
        clickLater(m_ToolBar.getMovieButton());
        JDialog movies = waitForDialog("Movie Generator");
        // Swing mode with a time increment of 2 plays time points 0 and 2 and skips 1. The spinner
        // is reached by its field name through TestStarts.field.
        onEdt(() -> find(movies.getContentPane(), JRadioButton.class, "Swing").doClick());
        onEdt(() -> TestStarts.field(movies, "m_TimePointIncrementSpinner", BoxerNumberSpinner.class).setValue(2));
        clickLater(_button(movies, "Play Movie..."));
        waitFor(() -> seen.size() == 2);
        assertFalse(seen.contains(1), "played with increment 2: time points 0 and 2 only");
        // Stop ends playing, and saving is only tried once the Save Movie button is enabled again.
        onEdt(() -> _button(movies, "Stop Movie...").doClick());
        waitFor(() -> _button(movies, "Save Movie...").isEnabled());

        clickLater(_button(movies, "Save Movie..."));
        JDialog save = waitForDialog("Save Movie");
        File avi = m_Dir.resolve("movie.avi").toFile();
        onEdt(() ->
        {
            // The save dialog takes the path typed in its file field. The wait for the dialog to
            // close marks the write as finished.
            find(save.getContentPane(), JTextField.class, "file").setText(avi.getPath());
            find(save.getContentPane(), JButton.class, "save").doClick();
        });
        waitFor(() -> !save.isShowing());
        onEdt(() -> movies.setVisible(false));

        // AVI is a little-endian RIFF file: 'RIFF' sits at offset 0 and 'AVI ' at 8. The main
        // header holds the total frame count at 48 and the frame width and height at 64 and 68.
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(file.array(), 0, 4, "US-ASCII"));
        assertEquals("AVI ", new String(file.array(), 8, 4, "US-ASCII"));
        assertEquals(4, file.getInt(48), "three time points swung forward and back without repeating the ends: 0 1 2 1");
        int width = file.getInt(64), height = file.getInt(68);
        // The first '00dc' chunk is the first video frame. Its length sits in the 4 bytes after
        // the id and its data starts 8 bytes after it; ImageIO must decode that data to an image
        // of the header's size.
        int frame = _indexOf(file.array(), "00dc".getBytes("US-ASCII"));
        int length = file.getInt(frame + 4);
        BufferedImage first = ImageIO.read(new ByteArrayInputStream(Arrays.copyOfRange(file.array(), frame + 8, frame + 8 + length)));
        assertEquals(width, first.getWidth());
        assertEquals(height, first.getHeight());
        assertTrue(width > 0 && height > 0);
    }

    private static JButton _button(JDialog dialog, String toolTip)
    {
        // Buttons are told apart by their tool tip text. A missing button fails the test with the
        // tip in the message.
        for (JButton button : com.api.applications.boxer.TestStarts.findAll(dialog.getContentPane(), JButton.class))
        {
            if (toolTip.equals(button.getToolTipText()))
            {
                return button;
            }
        }
        throw new AssertionError("no button " + toolTip);
    }

    private static int _indexOf(byte[] bytes, byte[] part)
    {
        // A linear search that compares a copy of each window of bytes. It returns the first
        // matching offset, or -1 if there is none.
        for (int i = 0; i + part.length <= bytes.length; i++)
        {
            if (Arrays.equals(Arrays.copyOfRange(bytes, i, i + part.length), part))
            {
                return i;
            }
        }
        return -1;
    }
}
