/*
 * Drives the volume viewer dialog through its Swing components and its data model in two ways: as
 * a standalone window started the way the VolumeRenderer application does, and from the Data
 * Review tool bar of the main program. Each test builds a synthetic stack with StackMaker under
 * the shared temporary folder and opens it through the file chooser. It then polls the model until
 * all 18 rendered views exist and the state is IDLE, and only after that checks pixels, ranges,
 * titles or saved files. Component changes run on the event thread through onEdt, while clicks
 * that open modal dialogs go through clickLater or invokeLater so the test thread stays free to
 * answer those dialogs. The dialog and model under test live in two fields, and every window is
 * disposed after each test.
 */
package com.api.applications.boxer.ui.dialogs.volumeviewer;

import static com.api.applications.boxer.TestStarts.chooseFile;
import static com.api.applications.boxer.TestStarts.clickLater;
import static com.api.applications.boxer.TestStarts.field;
import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.findAll;
import static com.api.applications.boxer.TestStarts.onEdt;
import static com.api.applications.boxer.TestStarts.waitFor;
import static com.api.applications.boxer.TestStarts.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.Boxer;
import com.api.applications.boxer.TestStarts;
import com.api.applications.boxer.VolumeRenderer;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.imagestack.StackMaker;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerDataModel;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerResources;
import com.api.applications.boxer.ui.components.BoxerToolBarData;
import com.api.applications.boxer.ui.components.datareview.DRTimePointSpinner;
import com.api.applications.boxer.ui.components.datareview.DRWellListComboBox;
import com.api.applications.boxer.ui.components.userdefined.DataReviewOpenButton;
import com.api.applications.boxer.ui.components.userdefined.SplitButton;
import com.api.applications.boxer.ui.datareview.renderers.DataReviewCompositeRenderer;
import com.api.applications.boxer.ui.imageviewers.MultiImageMasterToolBar;
import com.api.tools.ZoomModel;

import java.awt.Color;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The volume viewer, on a stack of 2 wells, 2 channels and 6 Z sections, as VolumeRenderer starts
 * it and as the Data Review tool bar opens it.
 */
class VolumeViewerTest
{
    /** One folder for the class, as the program keeps its user data folders once it has read them. */
    @TempDir
    static Path m_Dir;

    /**
     * The dialog under test, set by _startVolumeRenderer or, in the Data Review test, by
     * findViewer once the tool bar has opened it.
     */
    private VolumeViewerDialog m_Dialog;
    /**
     * The dialog's private model, read by reflection so the tests can check views, channel data
     * and state without going through the components.
     */
    private VolumeViewerDataModel m_Model;

    /**
     * Disposes every window AWT still knows of, including dialogs a failed test left open, so the
     * window searches of the next test cannot pick up stale ones.
     */
    @AfterEach
    void close() throws Exception
    {
        onEdt(() ->
        {
            for (Window window : Window.getWindows())
            {
                window.dispose();
            }
        });
    }

    /** Starts the viewer as VolumeRenderer's main does, without the exit on closing. */
    private void _startVolumeRenderer() throws Exception
    {
        // The data folder property is set before the application object is built, so the program's
        // user folders land under the shared temporary directory.
        System.setProperty("boxer.datadir", m_Dir.resolve("data").toString());
        // The instance is built only for the setup its constructor does and is not kept.
        new VolumeRenderer.VolumeRendererApplication("Volume Check", "volume_check");
        onEdt(() ->
        {
            m_Dialog = new VolumeViewerDialog(null);
            m_Dialog.setVisible(true);
        });
        // Read after onEdt has returned, so the dialog field is already assigned.
        m_Model = field(m_Dialog, "m_Model", VolumeViewerDataModel.class);
    }

    /** Starts VolumeRenderer and opens a stack of 6 Z sections. */
    private void _startWithVolume() throws Exception
    {
        _startVolumeRenderer();
        _open(StackMaker.makeStack(m_Dir.resolve("volume").toFile(), 2, 1, 6));
        _waitForViews();
    }

    /** Opens the stack with the Open button. */
    private void _open(File xdce) throws Exception
    {
        // The click is queued with clickLater rather than run through onEdt, because the chooser
        // it opens is modal and chooseFile must find and answer it from this thread.
        clickLater(field(m_Dialog, "m_OpenButton", AbstractButton.class));
        chooseFile("Open Image Stack File", xdce);
    }

    /**
     * Waits until all 18 views of the selected channels are made, also after the event thread
     * has handled what the making told it (the automatic display range makes them again).
     */
    private void _waitForViews() throws Exception
    {
        // Polls up to 400 times, 50 ms apart, about 20 seconds in all, before failing.
        for (int i = 0; i < 400; i++)
        {
            if (_viewsMade())
            {
                // An empty task on the event thread lets already queued events run first, and the
                // check is repeated because those events can start a new rendering, leaving the
                // state away from IDLE.
                onEdt(() -> { });
                if (_viewsMade())
                {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the views were not made");
    }

    /**
     * True only when frames 0 to 17 all have an image and the model is IDLE; images alone are not
     * enough, since a new rendering may be under way.
     */
    private boolean _viewsMade()
    {
        for (int frame = 0; frame < 18; frame++)
        {
            if (m_Model.getBufferedImage(frame) == null)
            {
                return false;
            }
        }
        return m_Model.getState() == VolumeViewerResources.State.IDLE;
    }

    /**
     * Returns the first button whose tool tip matches the text exactly; get() throws
     * NoSuchElementException when none matches, which fails the test.
     */
    private static AbstractButton _button(Container root, String toolTip)
    {
        return findAll(root, AbstractButton.class).stream().filter(b -> toolTip.equals(b.getToolTipText())).findFirst().get();
    }

    /**
     * Compares colours with getRGB, so images of different types with the same colours count as
     * the same; sizes are compared first so both loops stay inside both images.
     */
    private static boolean _same(BufferedImage a, BufferedImage b)
    {
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight())
        {
            return false;
        }
        for (int y = 0; y < a.getHeight(); y++)
        {
            for (int x = 0; x < a.getWidth(); x++)
            {
                if (a.getRGB(x, y) != b.getRGB(x, y))
                {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    void volumeRendererOpensAStackIntoEighteenViewsAndWarnsOfAFlatOne() throws Exception
    {
        _startVolumeRenderer();
        // Called with only a folder, makeStack gives a stack the viewer refuses, and the warning
        // it shows is closed before the second open.
        _open(StackMaker.makeStack(m_Dir.resolve("flat").toFile()));
        JDialog warning = waitForDialog("Warnings");
        String message = (String) find(warning.getContentPane(), JOptionPane.class, null).getMessage();
        assertTrue(message.startsWith("The image stack cannot be viewed in Volume Viewer"), message);
        assertTrue(message.contains("at least four Z slices"), message);
        onEdt(warning::dispose);

        // compareAndSet only ever turns false into true, so once one channel row has been added
        // off the event thread, later adds on it cannot clear the flag.
        AtomicBoolean offEdt = new AtomicBoolean();
        field(field(m_Dialog, "m_ControlsPanel", Container.class), "m_ChannelList", Container.class)
            .addContainerListener(new ContainerAdapter()
            {
                @Override
                public void componentAdded(ContainerEvent e)
                {
                    offEdt.compareAndSet(false, !SwingUtilities.isEventDispatchThread());
                }
            });
        _open(StackMaker.makeStack(m_Dir.resolve("volume").toFile(), 2, 1, 6));
        _waitForViews();
        assertFalse(offEdt.get(), "the channel rows were added off the event thread");
        assertEquals("Volume Viewer: stack.xdce", m_Dialog.getTitle());
        // Frames 0 and 9 must differ, which the message calls the front and side views.
        assertFalse(_same(m_Model.getBufferedImage(0), m_Model.getBufferedImage(9)), "the side view is the front view");
        // the automatic display range, whose slider range starts at a quarter of it, kept as it is
        assertEquals(4 * m_Model.getScalingUiMinMax(0).getX(), m_Model.getScalingMinMax(0).getX(), 1e-3);
    }

    @Test
    void theDataReviewButtonOpensTheViewerOnTheShownStackWellAndTimePoint() throws Exception
    {
        // Starts the whole program with its data folder under the temporary directory; the finally
        // block stops it whatever the outcome.
        Container content = TestStarts.start(Boxer::new, m_Dir.resolve("data")).getContentPane();
        try
        {
            onEdt(() -> BoxerToolBarData.getInstance().m_DataReviewModeButton.doClick());
            DataReviewCompositeRenderer renderer = find(content, DataReviewCompositeRenderer.class, null);
            clickLater(find(content, DataReviewOpenButton.class, null));
            chooseFile("Open Image Stack", StackMaker.makeStack(m_Dir.resolve("timed").toFile(), 2, 2, 6));
            // The stack loads in the background, so the test polls until the Data Review model
            // holds it.
            waitFor(() -> renderer.getDataReviewModel().getDRImageStack() != null);
            onEdt(() ->
            {
                // A well other than the first and time index 1 are chosen before the viewer opens,
                // so the viewer has to take both over from the Data Review model.
                renderer.getDataReviewModel().setDRWellId("B02");
                renderer.getDataReviewModel().setDRTimeIndex(1);
            });

            MultiImageMasterToolBar toolBar = find(renderer.getParent(), MultiImageMasterToolBar.class, null);
            // The button is looked up on the test thread when the method reference is made; only
            // doClick runs on the event thread.
            onEdt(_button(toolBar, "Volume Viewer...")::doClick);
            waitFor(() -> findViewer() != null);
            m_Dialog = findViewer();
            m_Model = field(m_Dialog, "m_Model", VolumeViewerDataModel.class);
            _waitForViews();
            assertEquals("Volume Viewer: stack.xdce", m_Dialog.getTitle());
            assertEquals("B02", m_Model.getDRModel().getDRWellId());
            assertEquals(1, m_Model.getDRModel().getDRTimeIndex());
            // StackMaker adds 7 a time point
            assertEquals(StackMaker.pixelValue(1, 0, 0, 0, 0, 0) + 7, m_Model.getChannelData(0)[0][0][0]);
            // The viewer's model must hold a stack equal to the one Data Review shows, not one
            // loaded again.
            assertEquals(renderer.getDataReviewModel().getDRImageStack(), m_Model.getDRModel().getDRImageStack());
        }
        finally
        {
            TestStarts.stop();
        }
    }

    /**
     * Returns the first VolumeViewerDialog that is showing, or null; isShowing skips dialogs that
     * are hidden or already disposed.
     */
    private static VolumeViewerDialog findViewer()
    {
        for (Window window : Window.getWindows())
        {
            if (window instanceof VolumeViewerDialog && window.isShowing())
            {
                return (VolumeViewerDialog) window;
            }
        }
        return null;
    }

    @Test
    void theTimePointArrowStepsToTheNextTimePoint() throws Exception
    {
        _startVolumeRenderer();
        _open(StackMaker.makeStack(m_Dir.resolve("arrows").toFile(), 2, 2, 6));
        _waitForViews();
        // The first voxel of channel 0 at the starting time point, used as the base for the step
        // of 7.
        int first = m_Model.getChannelData(0)[0][0][0];
        DRTimePointSpinner timePoint = find(m_Dialog.getContentPane(), DRTimePointSpinner.class, null);
        // The spinner's up arrow is found by the component name Swing's look and feels give it,
        // Spinner.nextButton.
        onEdt(find(timePoint, JButton.class, "Spinner.nextButton")::doClick);
        // The time index changes at once, while the new channel data loads later, hence the
        // polling below.
        assertEquals(1, m_Model.getDRModel().getDRTimeIndex());
        // StackMaker adds 7 a time point
        waitFor(() -> m_Model.isChannelDataLoaded(0) && m_Model.getChannelData(0)[0][0][0] == first + 7);
    }

    @Test
    void wellChannelsRegionDepthAngleAndZoomChangeTheView() throws Exception
    {
        _startWithVolume();
        Container content = m_Dialog.getContentPane();
        m_Model.toggleChannelIndex(1);
        waitFor(() -> m_Model.isChannelDataLoaded(1));
        _waitForViews();
        assertEquals(2, m_Model.getChannelIndices().size());

        // StackMaker's pixels grow by 20 from well A01 to B02; channel 2's start at 1100
        int a01 = m_Model.getChannelData(0)[0][0][0];
        onEdt(() -> find(content, DRWellListComboBox.class, null).setSelectedItem("B02"));
        waitFor(() -> m_Model.isChannelDataLoaded(0) && m_Model.getChannelData(0)[0][0][0] == a01 + 20);
        _waitForViews();
        assertTrue(m_Model.getProjectedDataMinMax(1).getX() >= 1100, "channel 2's range takes in channel 1");

        // A region 20 columns wide, so view 0 must shrink to 20 columns.
        onEdt(() -> m_Model.setROI(new Rectangle(8, 4, 20, 16)));
        _waitForViews();
        assertEquals(20, m_Model.getBufferedImage(0).getWidth());
        BufferedImage allZ = m_Model.getBufferedImage(0);
        // The view at frame 0 with a Z clip must differ from allZ, the one without it.
        onEdt(() -> m_Model.setZClip(0, 3, true));
        _waitForViews();
        assertFalse(_same(allZ, m_Model.getBufferedImage(0)), "clipping Z left the view as it was");

        // The first SplitButton in the content pane is clicked before the slider and zoom buttons
        // below are looked up.
        onEdt(find(content, SplitButton.class, null)::doClick);
        // The angle slider is told apart from any other slider by its maximum of 36.
        JSlider angle = findAll(content, JSlider.class).stream()
            .filter(s -> s.getMaximum() == 36).findFirst().get();
        onEdt(() -> angle.setValue(27));
        // The slider value becomes the current frame as it is: 27 gives frame 27.
        assertEquals(27, m_Model.getCurrentFrame());
        ZoomModel zoom = find(content, VolumeViewerImagePanel.class, null).m_Zoom;
        onEdt(_button(content, "Zoom in for a closer view of specific structures within the current sub-region.")::doClick);
        // One zoom-in step goes from 100 to 150, and the reset returns to 100.
        assertEquals(150, zoom.getZoom());
        onEdt(_button(content, "Reset the zoom level within the ROI view. Use the region selection mode to modify the sub-region.")::doClick);
        assertEquals(100, zoom.getZoom());
    }

    @Test
    void cancellingTheColorChooserKeepsTheChannelColor() throws Exception
    {
        _startWithVolume();
        Color before = m_Model.getAssignedColor(0);
        // The swatch panel is found by its simple class name, as the test does not refer to its
        // type.
        JPanel swatch = findAll(m_Dialog.getContentPane(), JPanel.class).stream()
            .filter(panel -> panel.getClass().getSimpleName().equals("_ColorSwatchPanel")).findFirst().get();
        // Posted with invokeLater because the click opens a modal chooser; the event is a single
        // click at (8, 8).
        SwingUtilities.invokeLater(() -> swatch.dispatchEvent(new MouseEvent(swatch, MouseEvent.MOUSE_CLICKED, 0, 0, 8, 8, 1, false)));
        Container chooser = waitForDialog("Choose a Color").getContentPane();
        onEdt(() -> find(chooser, JColorChooser.class, null).setColor(new Color(1, 2, 3)));
        onEdt(findAll(chooser, JButton.class).stream().filter(b -> "Cancel".equals(b.getText())).findFirst().get()::doClick);
        // Runs after any events the cancel queued, so the colour is read once they are handled.
        onEdt(() -> { });
        assertEquals(before, m_Model.getAssignedColor(0));
    }

    @Test
    void theViewIsSavedAsJpegInTheSavedImagesFolder() throws Exception
    {
        _startWithVolume();
        Container content = m_Dialog.getContentPane();
        onEdt(find(content, SplitButton.class, null)::doClick);
        AbstractButton save = _button(content, "Save the image as JPEG...");
        waitFor(save::isEnabled);
        clickLater(save);
        // Given without an extension, the file is expected back with .jpg added, as the next lines
        // check.
        File saved = new File(PreferenceConfigInfo.getSharedInstance().getUserSavedImagesDir(), "view");
        chooseFile("Save Image As", saved);
        File jpeg = new File(saved.getPath() + ".jpg");
        waitFor(jpeg::exists);
        BufferedImage picture = ImageIO.read(jpeg);
        // The saved picture must be as wide as view 0.
        assertEquals(m_Model.getBufferedImage(0).getWidth(), picture.getWidth());
    }

    /**
     * Finds the thread whose stack has a frame in the dialog's _Animator class by scanning all
     * stack traces; takes the first such thread and fails with NoSuchElementException if there is
     * none.
     */
    private static Thread _animator()
    {
        return Thread.getAllStackTraces().entrySet().stream().filter(e -> Arrays.stream(e.getValue())
            .anyMatch(frame -> frame.getClassName().endsWith("VolumeViewerDialog$_Animator"))).findFirst().get().getKey();
    }

    @Test
    void theRotationIsAnimatedAndExportedAsAnAviOfEighteenFrames() throws Exception
    {
        _startWithVolume();
        onEdt(find(m_Dialog.getContentPane(), SplitButton.class, null)::doClick);
        AbstractButton movieButton = _button(m_Dialog.getContentPane(),
            "Display a set of control buttons for viewing the images like a movie. Export the movie to an AVI formatted file.");
        waitFor(movieButton::isEnabled);
        onEdt(movieButton::doClick);
        Container controls = waitForDialog("Animation Controls").getContentPane();
        onEdt(_button(controls, "Start animation")::doClick);
        // The current frame must pass 2, so the animation has really advanced.
        waitFor(() -> m_Model.getCurrentFrame() > 2);
        Thread first = _animator();
        // played again at once, while the stopped animator waits for its next frame
        onEdt(() ->
        {
            _button(controls, "Stop animation").doClick();
            _button(controls, "Start animation").doClick();
        });
        // The stopped animator thread has to end, not keep running next to the new one.
        waitFor(() -> !first.isAlive());
        // Stopped before saving, so the current frame no longer changes while the movie is
        // written.
        onEdt(_button(controls, "Stop animation")::doClick);

        clickLater(_button(controls, "Save as AVI movie..."));
        File movie = m_Dir.resolve("rotation").toFile();
        chooseFile("Save AVI Movie", movie);
        File avi = new File(movie.getPath() + ".avi");
        waitFor(() -> avi.length() > 0);
        // Little-endian, as RIFF files store their integers.
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // ISO-8859-1 turns each byte into exactly one char, so string indices are byte offsets
        // into the buffer.
        String text = new String(bytes.array(), java.nio.charset.StandardCharsets.ISO_8859_1);
        // Skips the four-byte avih id and its four-byte size to reach the main header body.
        int header = text.indexOf("avih") + 8;
        // Offset 16 of the AVI main header is the total frame count, after the frame period, byte
        // rate, padding and flags fields.
        assertEquals(18, bytes.getInt(header + 16), "frames in the AVI header");
        // A 00dc chunk is a video frame of stream 0, so at least one frame was written.
        assertNotEquals(-1, text.indexOf("00dc"));

        clickLater(_button(controls, "Save as AVI movie..."));
        // A path inside a folder that does not exist makes the save fail, and the test waits for
        // the Error dialog it shows.
        chooseFile("Save AVI Movie", m_Dir.resolve("no such folder").resolve("rotation").toFile());
        onEdt(waitForDialog("Error")::dispose);
    }

    @Test
    void theRegionMovesAlongTheWiderSideWithoutBeingClipped() throws Exception
    {
        _startWithVolume();
        // The model sizes the stack by the camera StackMaker declares, 80 columns by 60 rows (the
        // images it writes hold 64 columns by 48 rows), so the default region is 20 by 15 at
        // (30, 22). Centred on column 54 it runs to column 63: past 60, within the written columns.
        assertEquals(new Rectangle(30, 22, 20, 15), m_Model.getROI());
        onEdt(() -> m_Model.setROICenterX(54));
        _waitForViews();
        // Centring on 54 with a width of 20 gives x = 54 − 10 = 44; y, width and height stay as
        // they were.
        assertEquals(new Rectangle(44, 22, 20, 15), m_Model.getROI());
    }

    @Test
    void theNavigationImageDoesNotDependOnTheOrderTheChannelsWereSelectedIn() throws Exception
    {
        _startWithVolume();
        onEdt(() -> m_Model.toggleChannelIndex(1));
        waitFor(() -> m_Model.isChannelDataLoaded(1));
        _waitForViews();
        // A one-element array carries the image out of the event-thread lambda.
        BufferedImage[] firstThenSecond = new BufferedImage[1];
        onEdt(() -> firstThenSecond[0] = m_Model.getNavigationImage());

        // the views keep their other channels when one is removed, so wait for the loading that follows
        AtomicBoolean removed = new AtomicBoolean();
        // Added after the earlier loads have finished, so only the loading that follows the
        // removal below can set the flag.
        m_Model.addPropertyChangeListener(e ->
        {
            if (e.getNewValue() == VolumeViewerResources.State.LOADING_DATA_DONE)
            {
                removed.set(true);
            }
        });
        // channel 2 is brighter than channel 1 in every voxel; selected first, it must not carry over
        onEdt(() -> m_Model.toggleChannelIndex(0));
        waitFor(removed::get);
        _waitForViews();
        // Adding channel 0 back after channel 1 makes the selection order [1, 0].
        onEdt(() -> m_Model.toggleChannelIndex(0));
        waitFor(() -> m_Model.isChannelDataLoaded(0));
        _waitForViews();
        assertEquals(List.of(1, 0), m_Model.getChannelIndices());
        BufferedImage[] secondThenFirst = new BufferedImage[1];
        onEdt(() -> secondThenFirst[0] = m_Model.getNavigationImage());
        // Both orders must draw the same navigation image.
        assertTrue(_same(firstThenSecond[0], secondThenFirst[0]), "channel 1 was drawn with channel 2's intensities");
    }

    @Test
    void aStackWithoutImagesIsReportedAsFailedAndNothingIsLoaded() throws Exception
    {
        _startVolumeRenderer();
        File xdce = StackMaker.makeStack(m_Dir.resolve("empty").toFile(), 2, 1, 6);
        String text = Files.readString(xdce.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1);
        // Removes every line that starts with four spaces and "<Image", together with its line
        // break, so the stack lists no images.
        Files.writeString(xdce.toPath(), text.replaceAll("(?m)^    <Image .*\\R", ""), java.nio.charset.StandardCharsets.ISO_8859_1);
        _open(xdce);
        waitFor(() -> m_Model.getState() == VolumeViewerResources.State.IDLE);
        assertFalse(m_Model.isChannelDataLoaded(0), "the data loader ran on a stack without images");
        // The title keeps no file name, since nothing was opened.
        assertEquals("Volume Viewer", m_Dialog.getTitle());
    }

    @Test
    void aMissingImageFileIsReportedAsAFailedLoad() throws Exception
    {
        _startVolumeRenderer();
        File xdce = StackMaker.makeStack(m_Dir.resolve("missing").toFile(), 2, 1, 6);
        // Deletes one image file of well A01, so a single read fails while the stack file itself
        // stays whole.
        Files.delete(xdce.toPath().resolveSibling(StackMaker.fileName("A01", 0, 0, 3, 0)));
        _open(xdce);
        JLabel status = field(m_Dialog, "m_StatusLabel", JLabel.class);
        // The failure is seen only in the status label, so the test polls it.
        waitFor(() -> "Image data load failed".equals(status.getText()));
        // After the failed load the model has to be back in IDLE.
        assertEquals(VolumeViewerResources.State.IDLE, m_Model.getState());
    }
}
