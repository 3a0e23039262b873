/*
 * Starts each of the seven instrument programs and checks the main window's title, then checks how
 * main-frame requests and property listeners behave. Every test starts through TestStarts in one
 * data folder shared by the class. Status requests are sent on the event thread so the status
 * label can be read at once. Error requests are sent from another thread because they open a modal
 * dialog.
 */
package com.api.applications.boxer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.MainFrameEvent;
import com.api.applications.boxer.listeners.MainFrameListener;
import com.api.applications.boxer.listeners.PerformancePropertyListener;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.applications.BaseApplication;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The seven instrument programs start and show their main window, which shows the main-frame
 * requests.
 */
class StartTest
{
    /**
     * Static, so the folder is made once and shared by every test of the class.
     */
    @TempDir
    static Path s_DataDir;

    static BoxerAppWindow start(Function<String[], BaseApplication> program) throws Exception
    {
        return TestStarts.start(program, s_DataDir);
    }

    static <T extends Component> T find(Container root, Class<T> type, String name)
    {
        return TestStarts.find(root, type, name);
    }

    @Test
    void everyProgramShowsItsMainWindowWithItsName() throws Exception
    {
        List<Function<String[], BaseApplication>> programs = List.of(Boxer::new, Mark2::new, Mahi::new, Blink::new,
            BlueFin::new, Lynx::new, BearCub::new);
        List<String> titles = new ArrayList<>();
        for (Function<String[], BaseApplication> program : programs)
        {
            BoxerAppWindow window = start(program);
            // The title is the running program's name followed by the fixed suffix this test
            // expects; the instance read here is the one just started.
            assertEquals(BaseApplication.getInstance().getApplicationName() + " 7.1", window.getTitle());
            titles.add(window.getTitle());
            // Only the window is closed between programs; the next start waits for a visible
            // window whose title begins with the new program's name.
            window.dispose();
        }
        // Putting the titles in a set drops duplicates, so equal sizes mean no two programs share
        // a title.
        assertEquals(programs.size(), new HashSet<>(titles).size(), "each program has its own name");
    }

    @Test
    void mainFrameRequestsShowInTheMainWindow() throws Exception
    {
        BoxerAppWindow window = start(Mark2::new);
        JLabel status = find(window.getContentPane(), JLabel.class, "status");

        // on the event thread, so that no status the start left queued comes in between
        String[] shown = new String[2];
        SwingUtilities.invokeAndWait(() ->
        {
            EventNotifier.notifyMainFrameRequest(MainFrameEvent.STATUS_MESSAGE_REQUEST, "Scanner ready", null);
            shown[0] = status.getText();
            // The extended status request shows its two texts joined by a colon and a space.
            EventNotifier.notifyMainFrameRequest(MainFrameEvent.EX_STATUS_MESSAGE_REQUEST, "Low Memory", "Viewers limited");
            shown[1] = status.getText();
        });
        assertEquals("Scanner ready", shown[0]);
        assertEquals("Low Memory: Viewers limited", shown[1]);

        // An error request opens a modal dialog, so it is sent from its own thread and the test
        // looks for the dialog meanwhile.
        Thread sender = new Thread(() -> EventNotifier.notifyMainFrameRequest(MainFrameEvent.ERROR_MESSAGE_REQUEST, "Door open", null));
        sender.start();
        JDialog dialog = null;
        // Polls for up to 100 x 50 ms, five seconds, and takes any showing JDialog as the error
        // dialog.
        for (int i = 0; i < 100 && dialog == null; i++)
        {
            Thread.sleep(50);
            for (Window w : Window.getWindows())
            {
                if (w instanceof JDialog && w.isShowing())
                {
                    dialog = (JDialog) w;
                }
            }
        }
        assertEquals("Door open", find(dialog, JOptionPane.class, null).getMessage());
        SwingUtilities.invokeAndWait(dialog::dispose);
        // The sender only returns once the modal dialog is closed, so it is joined after the
        // dispose.
        sender.join(5000);
        window.dispose();
    }

    @Test
    void listenersHearOnlyTheirProperty()
    {
        // The two listeners add different things, the event's first value and the property name,
        // so the list also shows which listener heard each event.
        List<Object> heard = new ArrayList<>();
        MainFrameListener mainFrame = event -> heard.add(event.getValue0());
        PerformancePropertyListener performance = event -> heard.add(event.getProperty());
        EventNotifier.addPropertyListener(EventNotifier.MAINFRAME_REQUEST_PROPERTY, mainFrame);
        EventNotifier.addPropertyListener(EventNotifier.PERFORMANCE_PROPERTY, performance);

        EventNotifier.notifyPerformancePropertyChanged("dr_thumbnails", Boolean.TRUE);
        EventNotifier.notifyMainFrameRequest(MainFrameEvent.STATUS_MESSAGE_REQUEST, "hello", null);
        // While notifying is off the request is dropped, not kept for later, so "dropped" never
        // arrives.
        EventNotifier.setNotifying(false);
        EventNotifier.notifyMainFrameRequest(MainFrameEvent.STATUS_MESSAGE_REQUEST, "dropped", null);
        EventNotifier.setNotifying(true);
        EventNotifier.removePropertyListener(EventNotifier.MAINFRAME_REQUEST_PROPERTY, mainFrame);
        EventNotifier.notifyMainFrameRequest(MainFrameEvent.STATUS_MESSAGE_REQUEST, "removed", null);
        EventNotifier.removePropertyListener(EventNotifier.PERFORMANCE_PROPERTY, performance);

        // Only the performance change and the first status arrive; "dropped" was sent while
        // notifying was off and "removed" after the listener was removed.
        assertEquals(List.of("dr_thumbnails", "hello"), heard);
    }
}
