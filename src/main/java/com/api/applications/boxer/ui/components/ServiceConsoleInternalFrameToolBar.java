/*
 * Builds the service console's tool bar. It has icon buttons that open instrument dialogs, save
 * the controller configuration, launch external file-transfer and terminal clients against the
 * scanner host, and refresh or restart the instrument control program. A Tools drop-down holds
 * entries that depend on the application flavour. The constructor loads icons and prepares the
 * script chooser, then _buildToolBar creates the components and menu listeners, and only then does
 * _addActionListeners wire the buttons it just created. Slow work such as script runs, client
 * launches and reconnects runs off the event thread in SwingWorkers or a plain thread. Dialog and
 * process fields persist between clicks, so a repeat click either reuses an open dialog or reports
 * that a client is already running.
 */
package com.api.applications.boxer.ui.components;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.ui.components.userdefined.DropDownButton;
import com.api.applications.boxer.ui.dialogs.BugFixFileChooser;
import com.api.applications.boxer.ui.dialogs.LaserHourInfoDialog;
import com.api.applications.boxer.ui.dialogs.service.ContinuousAcquisitionDialog;
import com.api.applications.boxer.ui.dialogs.service.InstrumentSettingsDialog;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.ServiceConsoleDialog;
import com.api.applications.boxer.ui.frames.panels.IServiceConsoleUI;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Cursors;
import com.api.framework.util.Debug;
import com.api.framework.util.Platform;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.exception.CameraOutsideScanableAreaException;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.icsconnector.ui.dialogs.ScannerConfigEditorDialog;
import com.api.icsconnector.ui.dialogs.ScannerLogUploadDialog;
import com.api.icsconnector.ui.dialogs.ScannerSnapshotDialog;
import com.api.icsconnector.utils.ScpHandler;
import com.api.iwl.util.GuiUtil;
import com.api.tools.IIntegrationHelp;
import com.api.ui.UIUtility;
import com.jscape.inet.ssh.Ssh;
import com.jscape.inet.ssh.SshException;
import com.jscape.inet.ssh.util.SshParameters;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.UnknownHostException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

import sun.swing.WindowsPlacesBar;

public class ServiceConsoleInternalFrameToolBar
    extends JToolBar
{
  /**
   * Main application window, used for its scan manager, for status-bar messages and as owner of
   * the dialogs opened here.
   */
  private final BoxerAppWindow m_MainFrame;
  /**
   * Held as a Component so it can own file choosers and message dialogs; the cast in the
   * constructor throws ClassCastException if the given IServiceConsoleUI is not a Component.
   */
  private final Component m_Parent;
  /**
   * Cached dialogs: null means none is open, and a non-null field is reused on the next click
   * instead of creating a second dialog for the same host.
   */
  private ScannerConfigEditorDialog m_ScannerConfigEditorDialog = null;
  private ScannerSnapshotDialog m_ScannerSnapshotDialog = null;
  private ScannerLogUploadDialog m_ScannerLogUploadDialog = null;

  private final ImageIcon m_ConfigEditIcon;
  private final ImageIcon m_SaveIcon;
  private final ImageIcon m_SnapShotIcon;
  private final ImageIcon m_LogFileUploadIcon;
  
  private JButton m_ConfigEditButton;
  private JButton m_SaveButton;
  private JButton m_SnapShotButton;
  private JButton m_UploadArchivedLogFilesButton;
  private JButton m_ReInitializeButton;
  private JButton m_Refresh;
  private JButton m_InvokeWinScpButton;
  /**
   * Non-null while a client started from this tool bar is still running; it is set back to null
   * when waitFor returns or the launch fails, and it is the only check that stops a second launch.
   */
  private Process m_WinSCPProcess = null;
  private JButton m_InvokePuttyButton;
  private Process m_PuttyProcess = null;

  /**
   * Created once in the constructor and reused for every Support Tools click, so its filter and
   * hidden parts are set up only once.
   */
  private final JFileChooser m_SupportToolsFileChooser;
  
	
  public ServiceConsoleInternalFrameToolBar(final BoxerAppWindow mainFrame,
                             final IServiceConsoleUI parentContainer)
  {
    super();
    m_MainFrame = mainFrame;
    m_Parent = (Component) parentContainer;

    // Icons are loaded from the class path once here and shared by the buttons built later.
    m_ConfigEditIcon = SimpleImageIcon.loadImageIcon("/images/config_edit.gif");
    m_SaveIcon = SimpleImageIcon.loadImageIcon("/images/save_ms20b.gif");
    m_SnapShotIcon = SimpleImageIcon.loadImageIcon("/images/system_snapshot.gif");
    m_LogFileUploadIcon = SimpleImageIcon.loadImageIcon("/images/log_file_upload.png");
    
    // Scripts are expected under support_tools in the application directory; the same folder is
    // used again as the working directory when a script runs.
    File supportToolsDir = new File( Platform.getApplicationDir() + File.separator + "support_tools");
    m_SupportToolsFileChooser = new BugFixFileChooser();
    FileNameExtensionFilter filter = new FileNameExtensionFilter("Python scripts", "py");
    m_SupportToolsFileChooser.setFileFilter(filter);
    // Removing the accept-all choice leaves the Python filter as the only one, so only .py files
    // and folders are listed.
    m_SupportToolsFileChooser.setAcceptAllFileFilterUsed(false);
    m_SupportToolsFileChooser.setCurrentDirectory(supportToolsDir);
    // Hide the places bar and tool bar so navigation stays in the support tools folder
    for (Component childComp : m_SupportToolsFileChooser.getComponents()) {
    	if (childComp instanceof WindowsPlacesBar || childComp instanceof JToolBar) {
    		childComp.setVisible(false);
    	}
    }
    // With its text fields disabled, the chooser offers no typed paths, so scripts are picked by
    // clicking list entries.
    disableTextComponent(m_SupportToolsFileChooser);

    // _buildToolBar must run before _addActionListeners, because the latter calls
    // addActionListener on the button fields the former assigns.
    _buildToolBar();
    _addActionListeners();
  }

  /**
   * Walks the component tree depth first and disables every JTextField at any depth. Each child is
   * cast to Container before recursing, so the walk expects Swing JComponents, which are all
   * Containers.
   */
  private void disableTextComponent(Container cont) {
    for (Component comp : cont.getComponents()) {
      if (comp instanceof JTextField) {
        comp.setEnabled(false);    
      }
      if (((Container)comp).getComponentCount() > 0) {
        disableTextComponent((Container)comp);
      }
    }
  }


  // ++++++ Helper Methods ++++++
  private void _buildToolBar()
  {
    // The bar stays docked in the console, and rollover draws button borders only while the
    // pointer is over them.
    setFloatable(false);
    setRollover(true);
    setBorder(GuiUtil.emptyBorder);

    // A 4-pixel gap keeps the first icon off the left edge.
    _addSpace(4);

    // Config Edit Button
    m_ConfigEditButton = new JButton();
    m_ConfigEditButton.setIcon(m_ConfigEditIcon);
    m_ConfigEditButton.setToolTipText("Edit the instrument's configuration file. " +
                                      "Compare the active configuration to the template configuration.");
    add(m_ConfigEditButton);

    // Save button
    m_SaveButton = new JButton();
    m_SaveButton.setIcon(m_SaveIcon);
    m_SaveButton.setToolTipText("Save instrument controller configuration file...");
    add(m_SaveButton);

    // SnapShot button
    m_SnapShotButton = new JButton();
    m_SnapShotButton.setIcon(m_SnapShotIcon);
    m_SnapShotButton.setToolTipText("Record a snapshot of the current instrument status...");
    add(m_SnapShotButton);

    // UploadArchivedLogFiles button
    m_UploadArchivedLogFilesButton = new JButton();
    m_UploadArchivedLogFilesButton.setIcon(m_LogFileUploadIcon);
    m_UploadArchivedLogFilesButton.setToolTipText("Upload all instrument controller log files " +
                                         "(potentially a large data transfer)...");
    add(m_UploadArchivedLogFilesButton);

    // Refresh button
    m_Refresh = new JButton();
    m_Refresh.setIcon(SimpleImageIcon.loadImageIcon("/images/refresh20.png"));
    m_Refresh.setToolTipText("Refresh the connection with the instrument. Refresh the current HW state.");
    add(m_Refresh);

    // WinSCP button
    m_InvokeWinScpButton = new JButton();
    m_InvokeWinScpButton.setIcon(SimpleImageIcon.loadImageIcon("/images/scp.png"));
    m_InvokeWinScpButton.setToolTipText("Launch WinScp to transfer files to and from the instrument...");
    add(m_InvokeWinScpButton);

    // PuTTY button
    Dimension siz = new Dimension(UIUtility.getDefaultButtonHeight(),
                                  UIUtility.getDefaultButtonHeight());
    m_InvokePuttyButton = new JButton();
    m_InvokePuttyButton.setIcon(SimpleImageIcon.loadImageIcon("/images/connect.gif"));
    // Setting minimum, maximum and preferred to the same height-by-height size keeps this button
    // square so the tool bar layout does not stretch it.
    m_InvokePuttyButton.setMinimumSize(siz);
    m_InvokePuttyButton.setMaximumSize(siz);
    m_InvokePuttyButton.setPreferredSize(siz);
    m_InvokePuttyButton.setToolTipText("Launch PuTTY to create a terminal connection with the instrument...");
    add(m_InvokePuttyButton);

    // Gap, visible separator, gap: this groups the icon buttons apart from Reinitialize.
    _addSpaceWithSeparator(2);

    // Reinitialize Buttons
    siz = new Dimension(100, UIUtility.getDefaultButtonHeight());
    // Fixed at 100 pixels wide so the text button keeps its width when the console is resized.
    m_ReInitializeButton = new JButton("Reinitialize");
    m_ReInitializeButton.setToolTipText("Reinitialize the instrument by restarting the " +
                                        "instrument control program.");
    m_ReInitializeButton.setMinimumSize(siz);
    m_ReInitializeButton.setMaximumSize(siz);
    m_ReInitializeButton.setPreferredSize(siz);
    add(m_ReInitializeButton);

    _addSpaceWithSeparator(2);

    // Tools Button and menu
    siz = new Dimension(65, UIUtility.getDefaultButtonHeight());
    DropDownButton toolsButton = new DropDownButton("Tools");
    toolsButton.setMinimumSize(siz);
    toolsButton.setMaximumSize(siz);
    toolsButton.setPreferredSize(siz);
    // The y offset equals the button height, so the menu opens just below the button's bottom
    // edge; the double height is converted back to int for the Point.
    toolsButton.setDropDownLocation(new Point(0, Double.valueOf(siz.getHeight()).intValue()));
    toolsButton.setTriangleSize(5);
    toolsButton.setMargin(new Insets(0, 5, 0, 5));

    JPopupMenu menu = new JPopupMenu();
    JMenuItem item;
    
    // Support Tools is offered only when the application reports itself as confocal.
    if (BaseApplication.getInstance().isConfocal()) {
        item = new JMenuItem("Support Tools...");
        item.addActionListener(new ActionListener()
        {
          public void actionPerformed(final ActionEvent event)
          {
          
            // The chooser is modal on the event thread; the script runs only if the user approves
            // a selection.
            if (m_SupportToolsFileChooser.showOpenDialog(m_Parent) == JFileChooser.APPROVE_OPTION) {
             
                // Only the file name is kept and is later resolved against support_tools, so
                // picking C:\other\diag.py would run support_tools\diag.py.
                final String selectedSupportTool =  (m_SupportToolsFileChooser.getSelectedFile()).getName();
                
                (new SwingWorker<Object, Object>() {
              @Override
              protected Object doInBackground() throws Exception
              {
                // Names the worker thread so its log lines and dumps can be told apart.
                Thread.currentThread().setName("ServiceToolsBThread");
                String status = "";
                try {
                  // Scripts run through exec.bat: with an application directory of C:\App and tool
                  // diag.py, the command is C:\App\bin\exec.bat C:\App\support_tools\diag.py.
                  File execFile = new File(Platform.getApplicationDir() + File.separator + "bin" + File.separator + "exec.bat");
                  if (execFile.exists()){
                	  File workingDir = new File(Platform.getApplicationDir() + File.separator, "support_tools");
                	  File pyFile = new File(workingDir, selectedSupportTool);
                	  String doAction = "Launching";
      				  String argument = selectedSupportTool;
                      m_MainFrame.displayStatus(doAction + " : " + argument);
                      Debug.info(doAction + " : " + argument);
	                  String[] command = { execFile.getAbsolutePath(), pyFile.getAbsolutePath() };
	                  // The working directory is support_tools, so relative paths inside the
	                  // script resolve there. The child inherits this process's environment; nothing
	                  // reads its output or errors, so they are discarded rather than left to fill a pipe.
	                  Process process = new ProcessBuilder(command).directory(workingDir)
	                      .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	                  // Closing the child's input gives it end-of-input at once, so a script that
	                  // reads input does not wait forever.
	                  process.getOutputStream().close();
	                  // Blocks this worker thread, not the event thread, until the script exits;
	                  // exit code 0 reports finished, and any other code reports a processing
	                  // error.
	                  process.waitFor();
	                  int rc = process.exitValue();
	                  if (rc != 0) {
	                	  argument = selectedSupportTool;
	        				status = "Processing error";
	        				m_MainFrame.displayStatus(argument, status);
	        				Debug.warn(this, argument + " : " + status);
	        			} else {
	                
	                      m_MainFrame.displayStatus(selectedSupportTool + " finished");
	                      Debug.info(this, selectedSupportTool + " finished");
	        			}
                  }else{
                	String argument = "Error";
                	status = execFile.getName() + " not found";
                 	Debug.warn(this, argument + " : " + status);
      				m_MainFrame.displayStatus(argument, status);
                  }
                }
                catch(InterruptedException e) {
                	status = selectedSupportTool + " : interrupted";
                    m_MainFrame.displayStatus(status);
                  Debug.info(this, status);
                } catch (Exception e) {
                  String argument = "Error";
                  status = "Unable to execute " +  selectedSupportTool;
    			  m_MainFrame.displayStatus(argument, status);
    			  Debug.warn(this, argument + " : " + status , e);
                }
                return null;
              }
            }).execute();      
            }
          }
        });
      menu.add(item);
    }
    
    item = new JMenuItem("Continuous Acquisition...");
    item.addActionListener(new ActionListener()
    {
      public void actionPerformed(final ActionEvent event)
      {
        // A shared instance is reused across clicks.
        ContinuousAcquisitionDialog caDialog =
            ContinuousAcquisitionDialog.getSharedInstance(m_MainFrame);
        // Placed 20 pixels right and 10 pixels below the tool bar's top-left corner on screen.
        Point loc = getLocationOnScreen();
        if (loc != null) {
          caDialog.setLocation(loc.x +20, loc.y +10);
        }
        caDialog.setVisible(true);
      }
    });
    menu.add(item);

    item = new JMenuItem("Instrument Settings...");
    item.addActionListener(new ActionListener()
    {
      public void actionPerformed(final ActionEvent event)
      {
        // Unlike the shared dialogs, a new settings dialog is built on every click.
        InstrumentSettingsDialog isDialog = new InstrumentSettingsDialog();
        Point loc = getLocationOnScreen();
        if (loc != null) {
          isDialog.setLocation(loc.x +20, loc.y +10);
        }
        isDialog.setVisible(true);
      }
    });
    menu.add(item);

    // Home Lasers is likewise offered only when the application is confocal.
    if (BaseApplication.getInstance().isConfocal()) {
        item = new JMenuItem("Home Lasers...");
        item.addActionListener(new ActionListener()
        {
          public void actionPerformed(final ActionEvent event)
          {
            LaserHourInfoDialog lhiDialog =
                LaserHourInfoDialog.getSharedInstance(m_MainFrame);
            // Refreshed before showing so a reused shared dialog displays current laser
            // information.
            lhiDialog.refresh();
            lhiDialog.setVisible(true);
          }
        });
        menu.add(item);
    }
    
    item = new JMenuItem("Acquire Dark Image...");
    item.addActionListener(new ActionListener()
    {
      public void actionPerformed(final ActionEvent event)
      {
        // Wait cursors are set on the main frame, through request code 1, and on the service
        // console. The acquisition is queued with invokeLater so it runs after this event returns
        // and the cursor change can take effect first.
        EventNotifier.notifyMainFrameRequest(1, Cursors.WAIT_CURSOR, null);
        ServiceConsoleDialog.getSharedInstance(m_MainFrame).setCursor(new Cursor(Cursor.WAIT_CURSOR));
        SwingUtilities.invokeLater(new Runnable()
        {
         	public void run() {
         		
         		ICScanner hw = ICScanner.getSharedInstance();
         		// The dark image uses the current emission and excitation filter names and the
         		// camera exposure, so it matches the channel setup in use now.
         		ChannelSetupInfo csi = new ChannelSetupInfo(hw.getCurrentEmissionFilter().getFilterName(),
         				                                    hw.getCurrentExcitationFilter().getFilterName(),
         				                                    hw.getCamera().getExposure_sec());
         		// The finally block restores both cursors on every path, including the early
         		// returns in the catch blocks.
         		try {
     				ScanManager.getSharedInstance().justCamDark(csi);
     			} catch (CameraOutsideScanableAreaException e) {
     				m_MainFrame.displayErrorMessage("Cannot acquire dark image", "The plate is not within the scannable area");
     				return;
     			} catch (Exception e) {
     				e.printStackTrace();
     				return;
     			}
         		finally{
                    EventNotifier.notifyMainFrameRequest(1, null, null);
                    ServiceConsoleDialog.getSharedInstance(m_MainFrame).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }
         	}
         			      
        });
        
      }
    });
    menu.add(item);
    item = new JMenuItem("Integration tasks...");
    item.addActionListener(new ActionListener()
    {
      // Kept in the anonymous listener, so one interpreter is created on the first click and
      // reused by later clicks.
      private PythonInterpreter interpreter;

      public void actionPerformed(final ActionEvent event)
      {
        // The service console dialog is closed before the integration tasks start.
        if (m_Parent instanceof JDialog) {
          ((JDialog)m_Parent).dispose();
        }
        String pythonHomeDir =  Platform.getApplicationDir() + File.separator + 
                                "support_tools" + File.separator +  "lynx_integration";

        // python.home must be set before the interpreter is first created; later clicks reuse the
        // existing interpreter.
        System.setProperty("python.home", pythonHomeDir);
        if (interpreter == null) {
          interpreter = new PythonInterpreter();
        }
        interpreter.exec("import sys");
        // A raw string keeps Windows backslashes literal, so C:\App\support_tools\lynx_integration
        // is appended as written.
        interpreter.exec("sys.path.append(r'" + pythonHomeDir + "')");

        String className = "integrationHelp_p";
        try {
          // Imports the class from the module of the same name and constructs it with the shared
          // main window. The result is converted to IIntegrationHelp and run. Python-side errors
          // arrive as PyException. If the object cannot be converted, the cast throws
          // ClassCastException, which the second catch handles.
          interpreter.exec("from " + className + " import " + className);
          PyObject failureClass = interpreter.get(className);
          PyObject retObj = failureClass.__call__( Py.java2py( BoxerAppWindow.getSharedInstance()));
          retObj.__tojava__(IIntegrationHelp.class);
          IIntegrationHelp ih = (IIntegrationHelp)( retObj.__tojava__(IIntegrationHelp.class));
          ih.run();
        } catch (PyException pe) {
          Debug.warn("Failed to load integration class " + className);
          Debug.warn(pe.toString());
        } catch (Exception exc) {
          // Fail gracefully
          Debug.warn("Failed to load integration class " + className);
          Debug.warn( exc.getMessage());
        }
      }
    });
    // The item is always built, but it is added to the menu only for the Cytell application.
    if (BaseApplication.getInstance().isCytell()) {
        menu.add(item);
    }
    
    // Attaching the menu makes it the drop-down's popup; the Tools button is the last component on
    // the bar.
    toolsButton.setMenu(menu);
    add(toolsButton);

    return;
  }

  private void _addActionListeners()
  {
    // ConfigEdit button
    m_ConfigEditButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(final ActionEvent event)
      {
        // Progress markers in the log show how far the dialog setup got.
        Debug.info(this, "ConfigEditButon: 000100");
        // A dialog is created, with the current scanner hostname, only when none is cached.
        if (m_ScannerConfigEditorDialog == null) {
          m_ScannerConfigEditorDialog = new ScannerConfigEditorDialog(m_MainFrame,
                                             m_MainFrame.getScanManager().getScannerHostname());
        }
        Debug.info(this, "ConfigEditButon: 000110");
        // windowClosed fires when the dialog is disposed, which clears the cache so the next click
        // builds a fresh dialog; a dialog that is only hidden stays cached and is reused.
        m_ScannerConfigEditorDialog.addWindowListener(new WindowAdapter()
        {
          public void windowClosed(final WindowEvent event)
          {
            m_ScannerConfigEditorDialog = null;
          }
        });
        // Placed 20 pixels right and 10 pixels below the config edit button.
        Point loc = m_ConfigEditButton.getLocationOnScreen();
        if (loc != null) {
          m_ScannerConfigEditorDialog.setLocation(loc.x +20, loc.y +10);
        }
        m_ScannerConfigEditorDialog.setVisible(true);
        Debug.info(this, "ConfigEditButon: 000140");
      }
    });

    // Save button
    m_SaveButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(final ActionEvent e)
      {
        // Directories only, starting in the user's home folder, with a Select button in place of
        // Open.
        JFileChooser appChooser = new BugFixFileChooser();
        appChooser.setDialogTitle("Retrieve Scanner Configuration File...");
        appChooser.setCurrentDirectory(new File(Platform.getHomeDir()));
        appChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int returnVal = appChooser.showDialog(m_Parent, "Select");
        if (returnVal == JFileChooser.APPROVE_OPTION) {
          Debug.info(this, "You chose to archive the configuration " +
                     "file to the following folder: " +
                     appChooser.getSelectedFile().getAbsolutePath());
          try {
            // Copies the controller configuration file from the scanner into the chosen folder.
            ScpHandler.downloadConfigFile(m_MainFrame.getScanManager().getScannerHostname(),
                                          appChooser.getSelectedFile(), 5000);
          } catch (IOException exc) {
            JOptionPane.showMessageDialog(null,
                                          "Unable to upload the configuration file.",
                                          "File Transfer Error",
                                          JOptionPane.ERROR_MESSAGE);
            Debug.warn(this, "Unable to transfer the configuration file:", exc);
          }
        }
      }
    });

    // SnapShot button
    m_SnapShotButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(final ActionEvent event)
      {
        if (m_ScannerSnapshotDialog == null) {
          m_ScannerSnapshotDialog = new ScannerSnapshotDialog(m_MainFrame,
                                           m_MainFrame.getScanManager().getScannerHostname());
        }

        // As with the config editor, closing by dispose clears the cached dialog.
        m_ScannerSnapshotDialog.addWindowListener(new WindowAdapter()
        {
          public void windowClosed(final WindowEvent event)
          {
            m_ScannerSnapshotDialog = null;
          }
        });
        // Positioned relative to the config edit button, as the other dialogs are.
        Point loc = m_ConfigEditButton.getLocationOnScreen();
        if (loc != null) {
          m_ScannerSnapshotDialog.setLocation(loc.x +20, loc.y +10);
        }
        m_ScannerSnapshotDialog.setVisible(true);
      }
    });

    // Log file uploader
    m_UploadArchivedLogFilesButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(final ActionEvent event)
      {
        if (m_ScannerLogUploadDialog == null) {
          m_ScannerLogUploadDialog = new ScannerLogUploadDialog(m_MainFrame,
                                             m_MainFrame.getScanManager().getScannerHostname());
        }
        // Closing by dispose clears the cached upload dialog.
        m_ScannerLogUploadDialog.addWindowListener(new WindowAdapter()
        {
          public void windowClosed(final WindowEvent event)
          {
            m_ScannerLogUploadDialog = null;
          }
        });
        Point loc = m_ConfigEditButton.getLocationOnScreen();
        if (loc != null) {
          m_ScannerLogUploadDialog.setLocation(loc.x +20, loc.y +10);
        }
        m_ScannerLogUploadDialog.setVisible(true);
      }
    });

    // ReInitialize button
    m_ReInitializeButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(final ActionEvent event)
      {
        try {
          // Only exceptions that escape _reinitScanner reach this handler; failures during the SSH
          // exchange are handled inside it.
          _reinitScanner();
        } catch (Exception exc) {
          JOptionPane.showMessageDialog(m_Parent,
                                        "Unable to issue the reinitialize scanner request!",
                                        "Communication Error",
                                        JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    
    // Refresh current HW state button
    m_Refresh.addActionListener(new ActionListener()
    {
      public void actionPerformed(final ActionEvent event)
      {
        // A refresh always happens. The second refresh and the bulb age check run only in the
        // Boxer application, when no scan is running and the robotics socket is inactive.
        m_MainFrame.getScanManager().refresh();
        if (BaseApplication.isBoxer() && !m_MainFrame.getScanManager().isScanInProcess() && !RoboticsServerSocketManager.isActive()) {
          m_MainFrame.getScanManager().refresh();
          m_MainFrame.checkBulbAge();
        }
      }
    });
    
    // WinSCP button
    m_InvokeWinScpButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(final ActionEvent event)
      {
        (new SwingWorker<Object, Object>() {
          // Captured on the event thread when the worker is constructed, before doInBackground
          // runs.
          private String scannerHostname = m_MainFrame.getScanManager().getScannerHostname();
          private File winSCPExecutable = null;

          @Override
          protected Object doInBackground() throws Exception
          {
            Thread.currentThread().setName("WinSCP launch thread");
            m_MainFrame.displayStatus("Launching WinSCP...");

            // Paths from BoxerUtil are tried first, and the first existing executable wins. If an
            // environment variable is unset, new File(null, child) resolves the relative child
            // against the working directory.
            String[] winSCPPaths = BoxerUtil.getSharedInstance().getProgramPath("WinSCP.exe");
            for (int i = 0; i < winSCPPaths.length; i++) {
              File file = new File(winSCPPaths[i]);
              if (file.exists() && file.canExecute()) {
                winSCPExecutable = file;
                break;
              }
            }
            if (winSCPExecutable == null) {
              // Fall back to the standard install locations
              File candidate = new File(System.getenv("PROGRAMFILES"), "WinSCP" +
                                        File.separator + "WinSCP.exe");
              if (candidate.exists() && candidate.canExecute()) {
                winSCPExecutable = candidate;
              } else {
                candidate = new File(System.getenv("PROGRAMFILES(X86)"), "WinSCP" +
                                     File.separator + "WinSCP.exe");
                if (candidate.exists() && candidate.canExecute()) {
                  winSCPExecutable = candidate;
                }
              }
            }
            
            if (winSCPExecutable != null) {
              try {
                // While a launched client is running, later clicks only report that it is already
                // running. waitFor holds this worker until the client exits, then the field and
                // the status message are cleared.
                if (m_WinSCPProcess == null) {
                  String[] command = { winSCPExecutable.getAbsolutePath(),
                                       "root:SCANNER_PASSWORD@" + scannerHostname + "/usr/local/softWoRx/" + "/log/"};
                  m_WinSCPProcess = Runtime.getRuntime().exec(command);
                  m_WinSCPProcess.waitFor();
                  m_WinSCPProcess = null;
                  m_MainFrame.displayStatus(null);
                } else {
                  m_MainFrame.displayStatus("WinSCP", "WinSCP is already running");
                }
              } catch (IOException e) {
                m_MainFrame.displayStatus("WinSCP", "Unable to launch WinSCP");
                Debug.warn(this, "Unable to launch WinSCP");
                m_WinSCPProcess = null;
              } catch (InterruptedException e) {
                Debug.info(this, "WinSCP interrupted");
                m_WinSCPProcess = null;
              }
            } else {
              m_MainFrame.displayStatus("WinSCP", "WinSCP executable not found");
              Debug.info(this, "WinSCP executable not found");
            }
            return null;
          }
        }).execute();
      }
    });

    // PuTTY button
    m_InvokePuttyButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(final ActionEvent event)
      {
        (new SwingWorker<Object, Object>() {
          // The hostname is captured on the event thread, as in the file-transfer launch.
          private String scannerHostname = m_MainFrame.getScanManager().getScannerHostname();
          private File puttyExecutable = null;

          @Override
          protected Object doInBackground() throws Exception
          {
            Thread.currentThread().setName("PuTTY launch thread");
            m_MainFrame.displayStatus("Launching PuTTY...");

            // Same search order as the file-transfer client: configured paths, then PROGRAMFILES,
            // then PROGRAMFILES(X86).
            String[] puttyPaths = BoxerUtil.getSharedInstance().getProgramPath("putty.exe");
            for (int i = 0; i < puttyPaths.length; i++) {
              File file = new File(puttyPaths[i]);
              if (file.exists() && file.canExecute()) {
                puttyExecutable = file;
                break;
              }
            }
            if (puttyExecutable == null) {
              // Fall back to the standard install locations
              File candidate = new File(System.getenv("PROGRAMFILES"), "PuTTY" +
                                        File.separator + "putty.exe");
              if (candidate.exists() && candidate.canExecute()) {
                puttyExecutable = candidate;
              } else {
                candidate = new File(System.getenv("PROGRAMFILES(X86)"), "PuTTY" +
                                     File.separator + "putty.exe");
                if (candidate.exists() && candidate.canExecute()) {
                  puttyExecutable = candidate;
                }
              }
            }
           
            if (puttyExecutable != null) {
              try {
                // Only one terminal session is started at a time. The field is cleared when the
                // client exits or the launch fails.
                if (m_PuttyProcess == null) {
                  String[] command = { puttyExecutable.getAbsolutePath(),
                                       "root@" + scannerHostname};
                  m_PuttyProcess = Runtime.getRuntime().exec(command);
                  m_PuttyProcess.waitFor();
                  m_PuttyProcess = null;
                  m_MainFrame.displayStatus(null);
                } else {
                  m_MainFrame.displayStatus("PuTTY", "PuTTY is already running");
                }
              } catch (IOException e) {
                m_MainFrame.displayStatus("PuTTY", "Unable to launch PuTTY");
                Debug.warn(this, "Unable to launch PuTTY");
                m_PuttyProcess = null;
              } catch (InterruptedException e) {
                Debug.info(this, "PuTTY interrupted");
                m_PuttyProcess = null;
              }
            } else {
              m_MainFrame.displayStatus("PuTTY", "PuTTY executable not found");
              Debug.info(this, "PuTTY executable not found");
            }
            return null;
          }
        }).execute();
      }
    });

    return;
  }
  	
  /**
   * Takes the scanner offline, sends a restart command over SSH, then reconnects in a background
   * thread. Polling is stopped and the scanner disconnected only if it was online, so no poll runs
   * against a restarting controller.
   */
  private void _reinitScanner() throws IOException, SshException {
      final ScanManager sm =  m_MainFrame.getScanManager();
      String scannerHostname = sm.getScannerHostname();
      final boolean wasOnLine = sm.isOnLine();
      if (wasOnLine) {
        sm.stopICSPollingThread();
        sm.disconnectScanner();
      }
      SshParameters p = new SshParameters(scannerHostname, "root", "SCANNER_PASSWORD");
      // The SSH connection attempt times out after 2000 ms.
      p.setConnectionTimeout(2000);
      Ssh sshConnection = new Ssh(p);
      try {
        sshConnection.connect();
        // nohup and the trailing & detach the restart so it keeps running after the SSH session is
        // closed; the line ending makes the remote shell execute it.
        String command = "nohup icrestart &" + "\r\n";
        OutputStream os = sshConnection.getOutputStream();
        os.write(command.getBytes());
        os.flush();
        sshConnection.disconnect();

        // The first attempt comes after 10 + 5 seconds, then 5 seconds between tries. IOException
        // counts as a failed try, with up to 20 tries, so the loop gives up after about 10 + 20 ×
        // 5 = 110 seconds. UnknownHostException stops at once, and success breaks out.
        new Thread(new Runnable() {
          public void run() {
            try {
              // Sleep for 10 seconds before trying to reconnect
              Thread.sleep(10000);
              int numTries = 0;
              while (numTries < 20) {
                Thread.sleep(5000);
                try {
                  sm.reconnectScanner();
                } catch (UnknownHostException exc) {
                  Debug.warn(this, "Unable to reconnect to instrument.", exc);
                  break;
                } catch (IOException exc) {
                  ++numTries;
                  continue;
                }
                break;
              }
            } catch (Exception exc) {
              Debug.warn(this, "Unable to reconnect to instrument.", exc);
            }
            // Polling is restarted whether or not a reconnect succeeded, and even when the scanner
            // was offline before the restart.
            sm.startICSPollingThread();
          }
        }, "Reinitialize scanner thread").start();

      } catch (Exception exc) {
        if (wasOnLine) {
          try {
            sm.reconnectScanner();
          } catch (Exception e) {
            Debug.warn(this, "Unable to reconnect to instrument.", e);
          }
          sm.startICSPollingThread();
        }
        JOptionPane.showMessageDialog(null,
                                      "Unable to reinitialize the instrument",
                                      "Communication Error",
                                      JOptionPane.ERROR_MESSAGE);
      }
  }

  // ++++++ Utility Methods ++++++
  private void _addSpaceWithSeparator(int length)
  {
    // For length 2 this adds a 2-pixel gap, a standard separator and another 2-pixel gap.
    this.addSeparator(new Dimension(length, 2));
    this.addSeparator();
    this.addSeparator(new Dimension(length, 2));
  }

  /**
   * Adds blank space of the given width with no visible line.
   */
  private void _addSpace(int length)
  {
    this.addSeparator(new Dimension(length, 2));
  }
}
