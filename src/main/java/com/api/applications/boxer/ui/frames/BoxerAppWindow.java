package com.api.applications.boxer.ui.frames;

import com.api.applications.boxer.BuildInfo;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.MainFrameEvent;
import com.api.applications.boxer.listeners.MainFrameListener;
import com.api.applications.boxer.ui.dialogs.BoxerPreferencesDialog;
import com.api.framework.applications.BaseApplication;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Cursor;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * The main window of the instrument client: the status line and the menu bar, and the listener
 * of the requests sent to the main frame.
 */
@SuppressWarnings("serial")
public class BoxerAppWindow extends JFrame implements MainFrameListener
{
    private static BoxerAppWindow s_Instance = null;

    private JLabel m_StatusLine = new JLabel(" ");

    /**
     * Creates the main window of the given program; from here on getSharedInstance() answers it.
     */
    public static BoxerAppWindow createSharedInstance(BaseApplication application)
    {
        s_Instance = new BoxerAppWindow(application);
        return s_Instance;
    }

    public static BoxerAppWindow getSharedInstance()
    {
        return s_Instance;
    }

    /**
     * @return true once the main window exists.
     */
    public static boolean isReady()
    {
        return s_Instance != null;
    }

    private BoxerAppWindow(BaseApplication application)
    {
        super(application.getApplicationName() + " " + BuildInfo.APP_VERSION);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setJMenuBar(_createMenuBar());
        m_StatusLine.setName("status");
        m_StatusLine.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        getContentPane().add(m_StatusLine, BorderLayout.SOUTH);
        EventNotifier.addPropertyListener(EventNotifier.MAINFRAME_REQUEST_PROPERTY, this);
        GuiUtil.centerWindow(this, 1024, 768);
    }

    private JMenuBar _createMenuBar()
    {
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        JMenuItem preferencesItem = new JMenuItem("Preferences...");
        preferencesItem.addActionListener(e -> BoxerPreferencesDialog.getSharedInstance(this).setVisible(true));
        fileMenu.add(preferencesItem);
        fileMenu.addSeparator();
        JMenuItem exitItem = new JMenuItem("Exit");
        exitItem.addActionListener(e -> System.exit(0));
        fileMenu.add(exitItem);
        menuBar.add(fileMenu);
        return menuBar;
    }

    /**
     * Shows a message in the status line.
     */
    public void displayStatus(String message)
    {
        m_StatusLine.setText(message);
    }

    /**
     * Shows a titled message in the status line.
     */
    public void displayStatus(String title, String message)
    {
        m_StatusLine.setText(title + ": " + message);
    }

    /**
     * Shows an error in a message dialog.
     */
    public void displayErrorMessage(String title, String message)
    {
        JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Sets the window's cursor; null restores the default.
     */
    public void setCurrentCursor(Cursor cursor)
    {
        setCursor(cursor != null ? cursor : Cursor.getDefaultCursor());
    }

    @Override
    public void mainFrameRequest(MainFrameEvent event)
    {
        switch (event.getId())
        {
            case MainFrameEvent.CURSOR_REQUEST:
                setCurrentCursor((Cursor) event.getValue0());
                break;
            case MainFrameEvent.STATUS_MESSAGE_REQUEST:
                displayStatus(String.valueOf(event.getValue0()));
                break;
            case MainFrameEvent.EX_STATUS_MESSAGE_REQUEST:
                displayStatus(String.valueOf(event.getValue0()), String.valueOf(event.getValue1()));
                break;
            case MainFrameEvent.ERROR_MESSAGE_REQUEST:
                displayErrorMessage("Error", String.valueOf(event.getValue0()));
                break;
            default:
                break;
        }
    }
}
