/*
 * Shared helpers for UI tests. start runs a program's main-style constructor and polls until its
 * main window shows. stop closes the window and resets the singletons and listener map by
 * reflection, so the next start in the same JVM begins fresh. The find, click, wait and choose
 * helpers locate components in the Swing tree and act on them on the event thread. Every wait
 * polls in 50 ms steps up to a limit and fails with an AssertionError.
 */
package com.api.applications.boxer;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.ui.components.BoxerToolBarData;
import com.api.applications.boxer.ui.dialogs.BoxerPreferencesDialog;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.applications.BaseApplication;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Starts a program as its main does and finds the controls of its windows.
 */
public class TestStarts
{
    static
    {
        // Each test class runs in its own JVM and starts with no stored user preferences.
        try
        {
            // Clearing happens when the class loads, before any test in the JVM starts a program.
            Preferences.userRoot().node("incell").clear();
        }
        catch (BackingStoreException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the program with its user data in the given folder and waits for its main window.
     */
    public static BoxerAppWindow start(Function<String[], BaseApplication> program, Path dataDir, String... args) throws Exception
    {
        List<String> all = new ArrayList<>(List.of(args));
        // The data folder is always passed as the last argument, after the caller's own ones.
        all.add("datadir=" + dataDir);
        BaseApplication application = program.apply(all.toArray(new String[0]));
        // Polls up to 200 x 50 ms, ten seconds.
        for (int i = 0; i < 200; i++)
        {
            // Running an empty task on the event thread first lets any queued window work finish
            // before the window is checked.
            SwingUtilities.invokeAndWait(() -> { });
            BoxerAppWindow window = BoxerAppWindow.getSharedInstance();
            // The title check stops the window of a program started earlier from being taken for
            // this one.
            if (window != null && window.isVisible() && window.getTitle().startsWith(application.getApplicationName()))
            {
                return window;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no main window for " + application.getApplicationName());
    }

    /**
     * Closes the main window and forgets the loaded configuration and the registered listeners, so
     * the next start reads the files and preferences as a new run of the program would.
     */
    public static void stop() throws Exception
    {
        // Disposing on the event thread; this assumes a main window was started.
        SwingUtilities.invokeAndWait(() -> BoxerAppWindow.getSharedInstance().dispose());
        // These three hold their instance in s_Instance; setting it to null makes the next start
        // build and read them anew.
        for (Class<?> type : new Class<?>[] { BoxerConfigEngine.class, PreferenceConfigInfo.class, BoxerPreferencesDialog.class })
        {
            Field instance = type.getDeclaredField("s_Instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The old manager disconnects before being replaced, because after the reset the new
        // manager is the one the program would reach.
        ScanManager.getSharedInstance().disconnectScanner();
        // ScanManager and ICScanner get fresh instances rather than null, unlike the two after
        // them.
        _reset(ScanManager.class, new ScanManager());
        _reset(ICScanner.class, new ICScanner());
        _reset(NonProtocolModel.class, null);
        _reset(BoxerToolBarData.class, null);
        // Clearing the map drops every listener registered by the stopped program, so it does not
        // hear the next program's events.
        Field listeners = EventNotifier.class.getDeclaredField("s_ListenerMap");
        listeners.setAccessible(true);
        ((Map<?, ?>) listeners.get(null)).clear();
    }

    private static void _reset(Class<?> type, Object instance) throws Exception
    {
        Field field = type.getDeclaredField("s_Instance");
        field.setAccessible(true);
        field.set(null, instance);
    }

    /**
     * @return the first component of the type (and name or button text, unless null) under the
     *         root, or null.
     */
    public static <T extends Component> T find(Container root, Class<T> type, String name)
    {
        // With a null name, the first component of the type is returned; otherwise the component's
        // name or, for buttons, their text must match exactly.
        for (T found : findAll(root, type))
        {
            if (name == null || name.equals(found.getName())
                || (found instanceof AbstractButton && name.equals(((AbstractButton) found).getText())))
            {
                return found;
            }
        }
        return null;
    }

    /**
     * @return every component of the type under the root, depth first.
     */
    public static <T extends Component> List<T> findAll(Container root, Class<T> type)
    {
        List<T> result = new ArrayList<>();
        // The root itself is not checked, only its descendants, in pre-order; a match is still
        // searched further down.
        for (Component child : root.getComponents())
        {
            if (type.isInstance(child))
            {
                result.add(type.cast(child));
            }
            if (child instanceof Container)
            {
                result.addAll(findAll((Container) child, type));
            }
        }
        return result;
    }

    /**
     * @return the value of a private field of a window, as its own code holds it.
     */
    public static <T> T field(Object owner, String name, Class<T> type) throws Exception
    {
        // Only fields declared on the object's own runtime class are found, not inherited ones,
        // and a wrong type makes the cast throw.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return type.cast(field.get(owner));
    }

    /**
     * Clicks the main window's menu item of the given text, on the event thread.
     */
    public static void clickMenu(BoxerAppWindow window, String text) throws Exception
    {
        // Only the items directly in each top-level menu are searched, not items inside submenus.
        for (int m = 0; m < window.getJMenuBar().getMenuCount(); m++)
        {
            JMenu menu = window.getJMenuBar().getMenu(m);
            for (int i = 0; i < menu.getItemCount(); i++)
            {
                JMenuItem item = menu.getItem(i);
                // getItem gives null for entries that are not menu items, such as separators.
                if (item != null && text.equals(item.getText()))
                {
                    SwingUtilities.invokeAndWait(item::doClick);
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /**
     * Waits until the condition holds, for work done on other threads.
     */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws Exception
    {
        // Polls up to 200 x 50 ms, ten seconds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(50);
        }
        // After the wait, the event queue is drained so that work the condition's change queued
        // has run before the final check.
        SwingUtilities.invokeAndWait(() -> { });
        if (!condition.getAsBoolean())
        {
            throw new AssertionError("condition not reached");
        }
    }

    /**
     * Clicks the button on the event thread without waiting, for buttons that open a modal dialog.
     */
    public static void clickLater(AbstractButton button)
    {
        // doClick on a button that opens a modal dialog does not return until the dialog closes,
        // so waiting here would block the test.
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * @return the showing dialog of the given title, once it shows.
     */
    public static JDialog waitForDialog(String title) throws Exception
    {
        // Polls up to 200 x 50 ms, ten seconds, and returns the first showing JDialog with exactly
        // that title.
        for (int i = 0; i < 200; i++)
        {
            for (Window window : Window.getWindows())
            {
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle()))
                {
                    return (JDialog) window;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * Runs the work on the event thread and waits for it.
     */
    public static void onEdt(ThrowingRunnable work) throws Exception
    {
        // Exceptions from the work, runtime ones included, are caught on the event thread and
        // thrown again on the calling thread with their own type.
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                work.run();
            }
            catch (Exception e)
            {
                failure[0] = e;
            }
        });
        if (failure[0] != null)
        {
            throw failure[0];
        }
    }

    /**
     * Work for the event thread.
     */
    public interface ThrowingRunnable
    {
        void run() throws Exception;
    }

    /**
     * Chooses the file in the showing file chooser dialog of the given title.
     */
    public static void chooseFile(String title, File file) throws Exception
    {
        JFileChooser chooser = find(waitForDialog(title).getContentPane(), JFileChooser.class, null);
        onEdt(() ->
        {
            // Approving closes the dialog, and the code that opened it gets the approve option
            // with this file selected.
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }
}
