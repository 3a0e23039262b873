/*
 * Holds the single shared set of toolbar buttons, made lazily by getInstance, and wires each
 * button to the protocol, scanner, liquid-handling or mode work it starts. The buttons are public
 * fields, so several toolbars can place the same button objects. A listener registered with the
 * ScanManager keeps the run, preview, continuous and stop buttons in step with the scan state.
 * When a scan ends, the same listener shows the scan's image stack, either in the mini-scan grid
 * or in data review. Preview raises the mini-scan flag on NonProtocolModel, and every path that
 * ends or fails a preview lowers it again.
 */
package com.api.applications.boxer.ui.components;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfigConstants;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.listeners.UIModeListener.UIMode;
import com.api.applications.boxer.ui.actions.AccessProtocolAction;
import com.api.applications.boxer.ui.actions.OpenImageStackFileAction;
import com.api.applications.boxer.ui.components.userdefined.EjectButton;
import com.api.applications.boxer.ui.dialogs.BugFixFileChooser;
import com.api.applications.boxer.ui.dialogs.RunProtocolDialog;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.LiquidHandlingPanel;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.hardware.ICLiquidHandling;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.exception.CameraOutsideScanableAreaException;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.io.File;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The buttons of the main window's toolbars, shared by them.
 */
public class BoxerToolBarData
{
    /**
     * The focus finder's icon, which the toolbar recolours to suit the color scheme.
     */
    public static final ImageIcon s_FocusFinderIcon = SimpleImageIcon.loadImageIcon("/images/focus_finder20.png");

    /**
     * Set once by getInstance, which is synchronized so that only one instance exists and only one
     * scan listener is registered.
     */
    private static BoxerToolBarData s_Instance = null;

    /**
     * Made on the first Liquid Handling click and reused afterwards, so the same panel is shown
     * each time.
     */
    private JDialog m_LiquidHandlingDialog = null;

    /**
     * Field initializers run before the constructor body, so every button already exists when it
     * is disabled and wired there. Each one is a plain, non-focusable JButton.
     */
    public AbstractButton m_NewButton = _button("New", "Start a new acquisition protocol.");
    public AbstractButton m_OpenButton = _button("Open", "Open an acquisition protocol.");
    public AbstractButton m_SaveButton = _button("Save", "Save the acquisition protocol.");
    public AbstractButton m_FocusFinderButton = _button("Focus Finder", "Find the focus of the sample.");
    public AbstractButton m_LaserAutoFocusButton = _button("Laser AF", "Set up the laser autofocus.");
    public AbstractButton m_SoftFocusButton = _button("Soft Focus", "Set up the software autofocus.");
    public AbstractButton m_MicroscopeModeButton = _button("Microscope", "Use the instrument as a microscope.");
    public AbstractButton m_LampButton = _button("Lamp", "Turn the lamp on or off.");
    public AbstractButton m_LiquidHandlingButton = _button("Liquid Handling", "Prime, wash and dispense.");
    public AbstractButton m_EnvironmentalControlButton = _button("Environment", "Set the gas flow and plate heater.");
    public AbstractButton m_PreviewScanButton = _button("Preview", "Scan a preview of the plate.");
    public AbstractButton m_ContinuousAcquisitionButton = _button("Continuous", "Acquire images continuously.");
    public AbstractButton m_RunProtocolButton = _button("Run", "Run the acquisition protocol.");
    public AbstractButton m_StopButton = _button("Stop", "Stop the scan.");
    /**
     * No listener is added to the eject button here.
     */
    public AbstractButton m_EjectButton = new EjectButton();
    /**
     * The three mode buttons switch NonProtocolModel's UI mode when clicked. Analysis has no
     * listener here and starts disabled.
     */
    public AbstractButton m_AssayDevelopmentModeButton = _modeButton("Assay Development", UIMode.ASSAY_DEVELOPMENT);
    public AbstractButton m_AcquisitionModeButton = _modeButton("Acquisition", UIMode.ACQUISITION);
    public AbstractButton m_DataReviewModeButton = _modeButton("Data Review", UIMode.DATA_REVIEW);
    public AbstractButton m_AnalysisModeButton = _button("Analysis", "Analyze the images.");

    /**
     * Joins the buttons to their actions; the others start disabled.
     */
    private BoxerToolBarData()
    {
        // Liquid Handling is disabled with the rest and then enabled again once its listener is
        // added.
        for (AbstractButton button : new AbstractButton[] { m_FocusFinderButton, m_LaserAutoFocusButton, m_SoftFocusButton,
            m_MicroscopeModeButton, m_LampButton, m_LiquidHandlingButton, m_EnvironmentalControlButton, m_StopButton, m_AnalysisModeButton })
        {
            button.setEnabled(false);
        }
        m_NewButton.addActionListener(e -> ProtocolConfig.newProtocol());
        m_OpenButton.addActionListener(e -> _open());
        m_SaveButton.addActionListener(e -> _save());
        m_LiquidHandlingButton.setEnabled(true);
        m_LiquidHandlingButton.addActionListener(e -> _openLiquidHandling());
        m_RunProtocolButton.addActionListener(e -> _run());
        m_PreviewScanButton.addActionListener(e -> _preview());
        m_ContinuousAcquisitionButton.addActionListener(e -> _continuous());
        m_StopButton.addActionListener(e -> ScanManager.getSharedInstance().stopScan());
        // invokeLater keeps all button work on the event thread, whatever thread the scan manager
        // notifies on. A scan_started event only refreshes the buttons; every other command is
        // treated as the end of a scan.
        ScanManager.getSharedInstance().addScanListener(e -> SwingUtilities.invokeLater("scan_started".equals(e.getActionCommand()) ? this::_updateButtons : this::_scanEnded));
    }

    /**
     * Opens the run dialog for the current protocol, which starts the run.
     */
    private void _run()
    {
        // The editor's fields are copied into the protocol first, so the run includes edits that
        // are on screen but not yet applied.
        BoxerAppWindow.getProtocolEditorWizardUI().retrieveProtocolInfoFromGui();
        new RunProtocolDialog(BoxerAppWindow.getSharedInstance(), ProtocolConfig.getCurrentProtocol()).setVisible(true);
    }

    /**
     * Scans one field per well of the current protocol into the user temp folder, then shows the
     * images in the mini-scan grid.
     */
    private void _preview()
    {
        BoxerAppWindow.getProtocolEditorWizardUI().retrieveProtocolInfoFromGui();
        // Every preview writes to the same Preview subfolder of the user temp folder.
        File folder = new File(BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo().getUserTempFolder(), "Preview");
        try
        {
            // The flag is raised before the scan starts, so it is already up if the end-of-scan
            // listener fires. Each failure path below lowers it again.
            NonProtocolModel.getInstance().setMiniScanInProgress(NonProtocolModel.MiniScanInProgress.TRUE);
            ScanManager.getSharedInstance().startScan(ProtocolConfig.getCurrentProtocol(), folder, null, true);
        }
        catch (IOException e)
        {
            NonProtocolModel.getInstance().setMiniScanInProgress(NonProtocolModel.MiniScanInProgress.FALSE);
            BoxerAppWindow.getSharedInstance().displayErrorMessage("Preview", "Cannot preview the protocol: " + e.getMessage());
        }
        catch (CameraOutsideScanableAreaException e)
        {
            NonProtocolModel.getInstance().setMiniScanInProgress(NonProtocolModel.MiniScanInProgress.FALSE);
        }
    }

    /**
     * Takes snapshots of the current channel with the camera's exposure until Stop.
     */
    private void _continuous()
    {
        Wavelength channel = NonProtocolModel.getInstance().getCurrentWavelength();
        // Without a selected channel there is no filter pair to acquire with, so nothing starts.
        if (channel == null)
        {
            BoxerAppWindow.getSharedInstance().displayErrorMessage("Continuous", "Select a channel first.");
            return;
        }
        ICScanner scanner = ICScanner.getSharedInstance();
        try
        {
            // The filters come from the current channel, while exposure and binning are the
            // scanner's present values, so snapshots follow whatever the camera was last set to.
            ScanManager.getSharedInstance().startContinuous(new ChannelSetupInfo(channel.getEmFilterName(), channel.getExFilterName(),
                scanner.getCamera().getExposure_sec()), scanner.getBinning());
        }
        catch (IOException e)
        {
            BoxerAppWindow.getSharedInstance().displayErrorMessage("Continuous", "Cannot acquire: " + e.getMessage());
        }
        catch (CameraOutsideScanableAreaException e)
        {
            // the user was told by the scanner layer
        }
    }

    /**
     * Enabled states follow isScanInProcess at the moment this runs, not the event that queued it.
     */
    private void _updateButtons()
    {
        boolean scanning = ScanManager.getSharedInstance().isScanInProcess();
        m_RunProtocolButton.setEnabled(!scanning);
        m_PreviewScanButton.setEnabled(!scanning);
        m_ContinuousAcquisitionButton.setEnabled(!scanning);
        m_StopButton.setEnabled(scanning);
    }

    /**
     * Enables the run buttons again and shows the scan's images: a preview in the mini-scan grid,
     * a run in data review.
     */
    private void _scanEnded()
    {
        _updateButtons();
        File stack = ScanManager.getSharedInstance().getScanStackFile();
        // With no readable stack file there is nothing to show, but a preview's flag is still
        // lowered so the mini-scan state does not stay on.
        if (stack == null || !stack.isFile())
        {
            if (ScanManager.getSharedInstance().isPreviewScan())
            {
                NonProtocolModel.getInstance().setMiniScanInProgress(NonProtocolModel.MiniScanInProgress.FALSE);
            }
            return;
        }
        try
        {
            // isPreviewScan decides where the images go. A preview is read with readFile and
            // passed to showMiniScan. A run is opened through OpenImageStackFileAction.exec, with
            // its error boxes on.
            if (ScanManager.getSharedInstance().isPreviewScan())
            {
                NonProtocolModel.getInstance().setMiniScanInProgress(NonProtocolModel.MiniScanInProgress.FALSE);
                BoxerAppWindow.getSharedInstance().showMiniScan(ImageStackConfig.readFile(stack));
            }
            else
            {
                OpenImageStackFileAction.exec(stack, true);
            }
        }
        catch (Exception e)
        {
            // Failures here are only logged. exec catches and reports its own loading errors, so
            // this mainly covers the preview path.
            Debug.warn(this, "Cannot show the scan " + stack, e);
        }
    }

    /**
     * Lazily creates the single instance; the first call also constructs it, and that registers
     * the scan listener.
     */
    public static synchronized BoxerToolBarData getInstance()
    {
        if (s_Instance == null)
        {
            s_Instance = new BoxerToolBarData();
        }
        return s_Instance;
    }

    private static AbstractButton _button(String text, String toolTip)
    {
        JButton button = new JButton(text);
        button.setToolTipText(toolTip);
        // Not focusable, so clicking a toolbar button leaves keyboard focus where it was.
        button.setFocusable(false);
        return button;
    }

    /**
     * @return a button that switches the main window to the view of the mode.
     */
    private static AbstractButton _modeButton(String text, UIMode mode)
    {
        // The tooltip is built from the label; for example, Data Review gives "Switch to data
        // review.".
        AbstractButton button = _button(text, "Switch to " + text.toLowerCase() + ".");
        button.addActionListener(e -> NonProtocolModel.getInstance().setUIMode(mode));
        return button;
    }

    private JFileChooser _chooser(String title)
    {
        JFileChooser chooser = new BugFixFileChooser(title);
        // Open and Save both start in the application's protocol folder. The filter takes the
        // extension without its first character, so a constant of the form .ext is passed as ext.
        chooser.setCurrentDirectory(new File(BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo().getApplicationAcquisitionProtocolDir()));
        chooser.setFileFilter(new FileNameExtensionFilter("Acquisition Protocols", ProtocolConfigConstants.PROTOCOL_FILE_EXTENSION.substring(1)));
        return chooser;
    }

    /**
     * Opens a protocol; a protected one goes through the access dialog.
     */
    private void _open()
    {
        BoxerAppWindow mainFrame = BoxerAppWindow.getSharedInstance();
        JFileChooser chooser = _chooser("Open Acquisition Protocol");
        if (chooser.showOpenDialog(mainFrame) == JFileChooser.APPROVE_OPTION)
        {
            try
            {
                // The file becomes the current protocol before access is checked, so a protected
                // protocol is already loaded when the access dialog opens.
                ProtocolConfig.loadFile(chooser.getSelectedFile(), true);
                if (!mainFrame.getAccessState().isUnrestricted())
                {
                    // Called directly with a null event rather than through a button.
                    new AccessProtocolAction(mainFrame).actionPerformed(null);
                    // The access dialog stores the typed password after it announces the unlock.
                    BoxerAppWindow.getProtocolEditorWizardUI().updateGuiInfoFromProtocol();
                }
            }
            catch (Exception e)
            {
                // Any failure, whether in loading or in the access step, is logged and shown with
                // the file's name.
                Debug.warn(this, "Cannot open " + chooser.getSelectedFile(), e);
                mainFrame.displayErrorMessage("Open Protocol", "Cannot open " + chooser.getSelectedFile().getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Shows the liquid-handling console in a window of its own, made once, with the bottles'
     * volumes read afresh from the instrument.
     */
    private void _openLiquidHandling()
    {
        BoxerAppWindow mainFrame = BoxerAppWindow.getSharedInstance();
        if (m_LiquidHandlingDialog == null)
        {
            m_LiquidHandlingDialog = new JDialog(mainFrame, "Liquid Handling", false);
            m_LiquidHandlingDialog.getContentPane().add(new LiquidHandlingPanel(mainFrame));
            m_LiquidHandlingDialog.pack();
            m_LiquidHandlingDialog.setLocationRelativeTo(mainFrame);
        }
        // Volumes are requested only when the instrument is online. A failure is logged, and the
        // dialog still opens with whatever values it already had.
        if (mainFrame.getScanManager().isOnLine())
        {
            try
            {
                mainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(ICLiquidHandling.LIQUID_HANDLING_SOURCE_WASH_BOTTLE, true);
                mainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(ICLiquidHandling.LIQUID_HANDLING_SOURCE_REAGENT_BOTTLE, true);
            }
            catch (Exception e)
            {
                Debug.warn(this, "Cannot read the bottle volumes", e);
            }
        }
        // Non-modal, so the main window stays usable while it is open; a second click shows the
        // same dialog again.
        m_LiquidHandlingDialog.setVisible(true);
    }

    /**
     * Saves the current protocol in a file named after it, in the folder the user chooses.
     */
    private void _save()
    {
        BoxerAppWindow mainFrame = BoxerAppWindow.getSharedInstance();
        BoxerAppWindow.getProtocolEditorWizardUI().retrieveProtocolInfoFromGui();
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        JFileChooser chooser = _chooser("Save Acquisition Protocol");
        // The suggested file is the protocol's name plus the extension, placed in the protocol
        // folder.
        chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), protocol.getNameP() + ProtocolConfigConstants.PROTOCOL_FILE_EXTENSION));
        if (chooser.showSaveDialog(mainFrame) == JFileChooser.APPROVE_OPTION)
        {
            File file = chooser.getSelectedFile();
            // A typed name without the extension gets it appended; for example, plate1 is saved as
            // plate1 followed by the extension. A name that already ends with the extension is
            // kept as it is.
            if (!file.getName().endsWith(ProtocolConfigConstants.PROTOCOL_FILE_EXTENSION))
            {
                file = new File(file.getPath() + ProtocolConfigConstants.PROTOCOL_FILE_EXTENSION);
            }
            try
            {
                ProtocolConfig.saveFile(protocol, file);
                // Success is reported in the status area, not in a dialog.
                mainFrame.displayStatus("Protocol Saved", file.getAbsolutePath());
            }
            catch (Exception e)
            {
                Debug.warn(this, "Cannot save " + file, e);
                mainFrame.displayErrorMessage("Save Protocol", "Cannot save " + file.getName() + ": " + e.getMessage());
            }
        }
    }
}
