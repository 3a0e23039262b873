/*
 * Builds the main frame as a process-wide singleton and is also the hub that other parts of the
 * program reach through static accessors. The constructor assembles the tool bars, a CardLayout of
 * the three mode views keyed by UIMode names, and the status bar. It then registers the window
 * with EventNotifier for main-frame requests, protocol changes and loads, mode changes, and
 * channel changes. uiModeChange flips the cards, mainFrameRequest routes status, cursor, progress
 * and error requests, and the protocol events set the access fields that getAccessState combines
 * with a password check. The static accessors dereference s_Instance, so they work only once
 * createSharedInstance has built the window.
 */
package com.api.applications.boxer.ui.frames;

import com.api.applications.boxer.BuildInfo;
import com.api.applications.boxer.IncellConstants;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigInfo;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.AccessState;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ObjectiveLensInfo;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.CurrentProtocolEvent;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.MainFrameEvent;
import com.api.applications.boxer.events.ProtocolLoadedEvent;
import com.api.applications.boxer.events.UIModeEvent;
import com.api.applications.boxer.listeners.ChannelsListener;
import com.api.applications.boxer.listeners.CurrentChannelListener;
import com.api.applications.boxer.listeners.CurrentProtocolListener;
import com.api.applications.boxer.listeners.MainFrameListener;
import com.api.applications.boxer.listeners.ProtocolLoadedListener;
import com.api.applications.boxer.listeners.UIModeListener;
import com.api.applications.boxer.managers.PasswordManager;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.applications.boxer.ui.components.BoxerToolBar;
import com.api.applications.boxer.ui.components.BoxerToolBarData;
import com.api.applications.boxer.ui.components.userdefined.SoftwareAutoFocusButton;
import com.api.applications.boxer.ui.dialogs.LaserAutoFocusSetupDialog;
import com.api.applications.boxer.ui.panels.FocusFinderPanel;
import com.api.applications.boxer.ui.components.ProtocolToolBar;
import com.api.applications.boxer.ui.components.userdefined.DataReviewOpenButton;
import com.api.applications.boxer.ui.components.userdefined.DataReviewThumbnailComboBox;
import com.api.applications.boxer.ui.datareview.models.DataReviewSyncModel;
import com.api.applications.boxer.ui.datareview.renderers.CompositeRendererFactory;
import com.api.applications.boxer.ui.datareview.renderers.MiniScanCompositeRenderer;
import com.api.applications.boxer.ui.datareview.renderers.DataReviewCompositeRenderer;
import com.api.applications.boxer.ui.dialogs.BoxerPreferencesDialog;
import com.api.applications.boxer.ui.dialogs.PerformanceManagerDialog;
import com.api.applications.boxer.ui.dialogs.BugFixFileChooser;
import com.api.applications.boxer.ui.dialogs.datareview.ImageStackPropertiesDialog;
import com.api.applications.boxer.ui.frames.devicemanager.DeviceManagerDialog;
import com.api.applications.boxer.ui.frames.panels.AcquisitionView;
import com.api.applications.boxer.ui.frames.panels.ProtocolEditorWizard;
import com.api.applications.boxer.ui.frames.panels.SelectApertureCalibrationInternalFramePanel;
import com.api.applications.boxer.ui.imageviewers.MultiImageMasterToolBar;
import com.api.applications.boxer.ui.imageviewers.ProtocolByChannelRenderer;
import com.api.applications.boxer.ui.test.IncellTestDialog;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.data.ScanSetupInfo;
import com.api.icsconnector.hardware.ICFilterSet;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * The main window of the instrument client: the protocol toolbar, the views of the UI modes
 * (assay development: the protocol editor; acquisition: the plate viewer and the image viewer;
 * data review: the data review renderer), the status line and the menu bar, and the listener of
 * the requests sent to the main frame. It keeps the
 * user's role, given at start (argument role, default Default), and what that role may do with
 * the current protocol.
 */
@SuppressWarnings("serial")
public class BoxerAppWindow extends JFrame implements MainFrameListener, CurrentProtocolListener, ProtocolLoadedListener,
    UIModeListener
{
    /**
     * Assigned inside the constructor and again by createSharedInstance; getSharedInstance returns
     * null until then.
     */
    private static BoxerAppWindow s_Instance = null;

    private JLabel m_StatusLine = new JLabel(" ");
    private ProtocolEditorWizard m_ProtocolEditorWizard;
    private AcquisitionView m_AcquisitionView;
    private JFileChooser m_ImageFileChooser;
    /**
     * Cards are added under UIMode.name() and uiModeChange shows them by the same names, so both
     * places must use identical keys.
     */
    private CardLayout m_ViewLayout = new CardLayout();
    private JPanel m_Views = new JPanel(m_ViewLayout);
    /**
     * Stays UNKNOWN until the first protocol event or a call to setCurrentProtocolType.
     */
    private int m_CurrentProtocolType = IncellConstants.CURRENT_PROTOCOL_TYPE_UNKNOWN;
    /**
     * Starts true; each protocol event overwrites it through _showProtocol, and
     * setProtocolAccessed sets it directly.
     */
    private boolean m_IsProtocolAccessed = true;
    /**
     * This dialog and the panel below are built together on the first use of the aperture
     * calibration item and then reused.
     */
    private JDialog m_ApertureCalibrationDialog;
    private SelectApertureCalibrationInternalFramePanel m_ApertureCalibrationPanel;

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

    /**
     * @return the protocol editor of the assay-development view.
     */
    public static ProtocolEditorWizard getProtocolEditorWizardUI()
    {
        return s_Instance.m_ProtocolEditorWizard;
    }

    /**
     * @return the instrument's image viewer of the acquisition view.
     */
    public static ProtocolByChannelRenderer getProtocolByChannelRenderer()
    {
        return s_Instance.m_AcquisitionView.getProtocolByChannelRenderer();
    }

    /**
     * @return the acquisition view: the plate viewer and the preview channel.
     */
    public static AcquisitionView getPlateViewerUI()
    {
        return s_Instance.m_AcquisitionView;
    }

    /**
     * Values run from 0 to 100 and the text percentage is painted; the bar stays hidden until a
     * SET_PROGRESS_BAR_VISIBILITY request with TRUE arrives.
     */
    private JProgressBar m_ProgressBar = new JProgressBar(0, 100);
    /**
     * The preview dialog and its renderer are created together on the first showMiniScan call and
     * then reused.
     */
    private JDialog m_MiniScanDialog = null;
    private MiniScanCompositeRenderer m_MiniScanRenderer = null;

    private BoxerAppWindow(BaseApplication application)
    {
        super(application.getApplicationName() + " " + BuildInfo.APP_VERSION);
        // Set before any view is built, so code run from the constructor below gets this window
        // from getSharedInstance, even though createSharedInstance assigns it only after the
        // constructor returns.
        s_Instance = this;
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setJMenuBar(_createMenuBar());
        m_StatusLine.setName("status");
        m_StatusLine.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        NonProtocolModel.getInstance();
        JPanel assayDevelopment = new JPanel(new BorderLayout());
        assayDevelopment.add(new ProtocolToolBar(this), BorderLayout.NORTH);
        m_ProtocolEditorWizard = new ProtocolEditorWizard(this);
        assayDevelopment.add(m_ProtocolEditorWizard, BorderLayout.CENTER);
        m_Views.add(assayDevelopment, UIMode.ASSAY_DEVELOPMENT.name());
        // The acquisition view receives the protocol editor, so the editor must be built first.
        m_AcquisitionView = new AcquisitionView(this, m_ProtocolEditorWizard);
        m_Views.add(m_AcquisitionView, UIMode.ACQUISITION.name());
        m_Views.add(_createDataReviewView(), UIMode.DATA_REVIEW.name());
        getContentPane().add(new BoxerToolBar(this), BorderLayout.NORTH);
        getContentPane().add(m_Views, BorderLayout.CENTER);
        JPanel statusBar = new JPanel(new BorderLayout());
        statusBar.add(m_StatusLine, BorderLayout.CENTER);
        m_ProgressBar.setVisible(false);
        m_ProgressBar.setStringPainted(true);
        statusBar.add(m_ProgressBar, BorderLayout.EAST);
        getContentPane().add(statusBar, BorderLayout.SOUTH);
        // Registered after all views exist, so no event can reach a field that is still null.
        EventNotifier.addPropertyListener(EventNotifier.MAINFRAME_REQUEST_PROPERTY, this);
        EventNotifier.addPropertyListener(EventNotifier.CURRENT_PROTOCOL_PROPERTY, this);
        EventNotifier.addPropertyListener(EventNotifier.PROTOCOL_LOADED_PROPERTY, this);
        EventNotifier.addPropertyListener(EventNotifier.UIMODE_PROPERTY, this);
        // The instrument's camera takes the exposure of the current channel.
        EventNotifier.addPropertyListener(EventNotifier.CURRENT_CHANNEL_PROPERTY,
            (CurrentChannelListener) event -> _putExposure(event.getChannel()));
        // When the channel list changes, the current wavelength's exposure is pushed to the camera
        // again, so an edited exposure on the current channel takes effect.
        EventNotifier.addPropertyListener(EventNotifier.CHANNELS_PROPERTY,
            (ChannelsListener) event -> _putExposure(NonProtocolModel.getInstance().getCurrentWavelength()));
        // Runs after the listeners are registered, so any protocol or mode events sent by these
        // two calls reach this window, which then shows the assay development view.
        ProtocolConfig.newProtocol();
        NonProtocolModel.getInstance().setUIMode(UIMode.ASSAY_DEVELOPMENT);
        ScanManager scanManager = ScanManager.getSharedInstance();
        displayStatus(scanManager.isOnLine() ? "Scanner online: " + scanManager.getScannerHostname() : "Scanner offline");
        // Must follow the creation of m_AcquisitionView, because setScannerAvailable, called at
        // the end, uses its focus finder panel.
        _joinFocusButtons();
        // Sizes the window to 1024 by 768 and centres it.
        GuiUtil.centerWindow(this, 1024, 768);
    }

    private void _putExposure(Wavelength channel)
    {
        // With no current channel, the camera's exposure is left unchanged.
        if (channel != null)
        {
            ICScanner.getSharedInstance().setExposureTime_sec(channel.getExposure_sec());
        }
    }

    /**
     * Focus Finder shows or hides the focus finder in the acquisition view, Laser AF opens the
     * laser autofocus setup and Soft Focus runs the software autofocus.
     */
    private void _joinFocusButtons()
    {
        BoxerToolBarData buttons = BoxerToolBarData.getInstance();
        buttons.m_FocusFinderButton.addActionListener(e ->
        {
            FocusFinderPanel panel = m_AcquisitionView.getFocusFinderPanel();
            // The panel is shown when it is hidden or when another mode is on screen. From data
            // review, a click always switches to acquisition with the panel visible; a second
            // click in acquisition mode hides it.
            boolean show = !panel.isVisible() || NonProtocolModel.getInstance().getUIMode() != UIMode.ACQUISITION;
            NonProtocolModel.getInstance().setUIMode(UIMode.ACQUISITION);
            panel.setVisible(show);
            panel.refresh(true);
            m_AcquisitionView.revalidate();
        });
        buttons.m_LaserAutoFocusButton.addActionListener(e ->
        {
            LaserAutoFocusSetupDialog dialog = LaserAutoFocusSetupDialog.getSharedInstance(this);
            dialog.refresh();
            dialog.setVisible(true);
        });
        buttons.m_SoftFocusButton.setToolTipText("Run the software autofocus near the current Z position.");
        buttons.m_SoftFocusButton.addActionListener(e -> SoftwareAutoFocusButton.exec());
        // Sets the buttons' first enabled state from whether the scanner is online.
        setScannerAvailable();
    }

    /**
     * Disables the controls that drive the scanner while it is in use.
     */
    public void setScannerBusy()
    {
        _setScannerControlsEnabled(false);
        m_AcquisitionView.getFocusFinderPanel().setScannerBusy();
    }

    /**
     * Enables the controls that drive the scanner, when it is online.
     */
    public void setScannerAvailable()
    {
        // Offline, the buttons stay disabled even when the scanner is marked available; only an
        // online scanner enables them.
        _setScannerControlsEnabled(ScanManager.getSharedInstance().isOnLine());
        m_AcquisitionView.getFocusFinderPanel().setScannerAvailable();
    }

    private void _setScannerControlsEnabled(boolean enabled)
    {
        BoxerToolBarData buttons = BoxerToolBarData.getInstance();
        buttons.m_FocusFinderButton.setEnabled(enabled);
        buttons.m_LaserAutoFocusButton.setEnabled(enabled);
        buttons.m_SoftFocusButton.setEnabled(enabled);
    }

    /**
     * The data review view: the open button (with the recently opened stacks), the sync toggle,
     * the viewers' tool bar (layout of the viewers, channels and colours, animation, movies; a
     * drag from it carries the focused viewer's field) and the thumbnail size, above the data
     * review renderer, which shows the opened stack's images.
     */
    private JPanel _createDataReviewView()
    {
        DataReviewCompositeRenderer renderer = CompositeRendererFactory.createDataReviewRenderer(this);
        JToolBar tools = new JToolBar();
        tools.setFloatable(false);
        tools.add(new DataReviewOpenButton(this, renderer));
        // The toggle starts from the shared sync model's state, and each click writes the new
        // state back to that model.
        final JToggleButton sync = new JToggleButton("Sync", DataReviewSyncModel.getInstance().isSynced());
        sync.setName("sync");
        sync.setToolTipText("Move all viewers together to another well, field, z section or time point");
        sync.addActionListener(e -> DataReviewSyncModel.getInstance().setSynced(sync.isSelected()));
        tools.add(sync);
        MultiImageMasterToolBar viewerTools = new MultiImageMasterToolBar(this, renderer, renderer, renderer, renderer);
        viewerTools.addTableControl(true);
        viewerTools.addCombinedWavelengthControl();
        viewerTools.addAnimationControl(renderer.getFocusedViewerModel());
        viewerTools.addMovieControl();
        viewerTools.addDnDSupport();
        tools.add(viewerTools);
        tools.addSeparator();
        tools.add(new JLabel("Thumbnails: "));
        DataReviewThumbnailComboBox thumbnails = new DataReviewThumbnailComboBox(false);
        // The combo starts at the thumbnail resolution stored in PerformanceManager.
        thumbnails.setSelectedValue(PerformanceManager.getSharedInstance().getDataReviewThumbnailResolution());
        // Capping the maximum size at the preferred size stops the tool bar's layout from
        // stretching the combo across the free width.
        thumbnails.setMaximumSize(thumbnails.getPreferredSize());
        tools.add(thumbnails);
        JPanel view = new JPanel(new BorderLayout());
        view.add(tools, BorderLayout.NORTH);
        view.add(renderer, BorderLayout.CENTER);
        return view;
    }

    /**
     * @return the file chooser images are saved with, shared so it keeps its folder. It offers only
     *         the image filters its user adds, the first of them chosen, so a name without suffix
     *         gets the chosen format's suffix.
     */
    public JFileChooser getImageFileChooser()
    {
        // Created on the first call only, so the preference's saved-images folder is read once;
        // later calls reuse the chooser with whatever folder it last used.
        if (m_ImageFileChooser == null)
        {
            m_ImageFileChooser = new BugFixFileChooser("Save Image");
            m_ImageFileChooser.setCurrentDirectory(new File(PreferenceConfigInfo.getSharedInstance().getUserSavedImagesDir()));
            m_ImageFileChooser.setAcceptAllFileFilterUsed(false);
        }
        return m_ImageFileChooser;
    }

    /**
     * Shows the view of the mode.
     */
    @Override
    public void uiModeChange(UIModeEvent event)
    {
        UIMode mode = event.getUIMode();
        // Any other mode leaves the current card on screen.
        if (mode == UIMode.ASSAY_DEVELOPMENT || mode == UIMode.ACQUISITION || mode == UIMode.DATA_REVIEW)
        {
            m_ViewLayout.show(m_Views, mode.name());
        }
    }

    /**
     * Fills the scan setup from the current protocol: its channels and its camera binning.
     */
    public void updateScanSetupInfo(ScanSetupInfo info)
    {
        // Needs a current protocol; the channel list comes from the editor and the binning from
        // the protocol's camera.
        info.setChannelSetupInfoList(m_ProtocolEditorWizard.getChannelSetupInfoList());
        info.setBinning(ProtocolConfig.getCurrentProtocol().getCamera().getBinningValue());
    }

    /**
     * @return true when the instrument can image the channel: it has both filters and the
     *         exposure is positive; otherwise the problems are added to the message.
     */
    public boolean isSnapShotSetupOK(ChannelSetupInfo info, StringBuilder message)
    {
        ICFilterSet filters = ICScanner.getSharedInstance().getFilterSet();
        // The message may already hold text, so success is measured as no growth since this point.
        // For example, an unknown excitation filter with exposure 0 appends two sentences and
        // returns false.
        int length = message.length();
        if (filters.getExFilterWheel().getFilterByName(info.getExFilterName()) == null)
        {
            message.append("The excitation filter ").append(info.getExFilterName()).append(" is not on the instrument. ");
        }
        if (filters.getEmFilterWheel().getFilterByName(info.getEmFilterName()) == null)
        {
            message.append("The emission filter ").append(info.getEmFilterName()).append(" is not on the instrument. ");
        }
        if (info.getExposure_sec() <= 0)
        {
            message.append("The exposure must be positive. ");
        }
        return message.length() == length;
    }

    /**
     * @return the link to the scanner.
     */
    public ScanManager getScanManager()
    {
        return ScanManager.getSharedInstance();
    }

    /**
     * @return false while a chain of review-scan protocols is being checked; no chain is checked
     *         here.
     */
    public boolean isValidatingProtocolChain()
    {
        return false;
    }

    /**
     * @return false when the laser autofocus is on and the lens cannot reach through the device's
     *         bottom: its working distance, plus the 170 \u00b5m the focus may go into the sample,
     *         is less than the bottom's optical thickness.
     */
    public boolean isPlateObjectiveLAFComboValid(IDevice device, ObjectiveLensInfo lens, boolean lafEnabled)
    {
        // Without laser autofocus, a device or a lens there is nothing to check, so the
        // combination counts as valid.
        if (!lafEnabled || device == null || lens == null)
        {
            return true;
        }
        DeltaVisionObjectiveLensConfigInfo info = BoxerConfigEngine.getSharedInstance().getDeltaVisionObjectiveLensConfigEngine()
            .getDeltaVisionObjectiveLensConfigInfoById(lens.getId(), true);
        // A lens with no configuration entry passes. For example, a working distance of 0.5 mm
        // gives 500 + 170 = 670 µm, which fails for a 700 µm bottom and passes for exactly 670 µm.
        return info == null || 1000.0 * info.getWorkingDistance_mm() + 170.0 >= device.getOpticalBottomThickness_um();
    }

    /**
     * @return the role the user signed in with.
     */
    public String getRole()
    {
        // Read from the system property on every call, so the role is whatever was set at start;
        // if the property is absent, the default role is returned.
        return System.getProperty(BaseApplication.PROPERTY_PREFIX + "role", IncellConstants.GE_ACCESS_ROLE_DEFAULT);
    }

    /**
     * @return the type of the current protocol, one of IncellConstants.CURRENT_PROTOCOL_TYPE_*.
     */
    public int getCurrentProtocolType()
    {
        return m_CurrentProtocolType;
    }

    public void setCurrentProtocolType(int protocolType)
    {
        m_CurrentProtocolType = protocolType;
    }

    /**
     * Records that the user was let into the current protocol, or not.
     */
    public void setProtocolAccessed(boolean accessed)
    {
        m_IsProtocolAccessed = accessed;
    }

    /**
     * @return what keeps the user from changing the current protocol.
     */
    public AccessState getAccessState()
    {
        // A null protocol counts as having no password.
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        boolean hasPassword = protocol != null && PasswordManager.getSharedInstance().protocolPasswordExists(protocol.getEncryptedPassword());
        // Both flags are false once the user has been let in. Otherwise the first flag is set for
        // an admin-locked type and the second when the protocol's password exists.
        return new AccessState(!m_IsProtocolAccessed && m_CurrentProtocolType == IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN,
            !m_IsProtocolAccessed && hasPassword);
    }

    /**
     * A new protocol is open to the user.
     */
    @Override
    public void protocolChange(CurrentProtocolEvent event)
    {
        // A protocol made current here is open to the user at once.
        _showProtocol(event.getProtocol(), true);
    }

    /**
     * A protocol read from a file is closed to the user until its access is checked.
     */
    @Override
    public void protocolLoaded(ProtocolLoadedEvent event)
    {
        // A loaded protocol starts closed; setProtocolAccessed(true) opens it after its access is
        // checked.
        _showProtocol(event.getProtocol(), false);
    }

    private void _showProtocol(AcquisitionProtocol protocol, boolean accessed)
    {
        m_IsProtocolAccessed = accessed;
        // The admin lock takes precedence over the role, so a locked protocol is LOCKED_BY_ADMIN
        // even for an administrator.
        if (protocol.isLockedByAdmin())
        {
            m_CurrentProtocolType = IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN;
        }
        else
        {
            // Both the administrator and the default role count as admin. For example, a user
            // starting with no role property gets UNLOCKED_BY_ADMIN for an unlocked protocol, and
            // any other role gets DEFINED_BY_NONE_ADMIN_USER.
            boolean admin = getRole().equals(IncellConstants.GE_ACCESS_ROLE_ADMINISTRATOR) || getRole().equals(IncellConstants.GE_ACCESS_ROLE_DEFAULT);
            m_CurrentProtocolType = admin ? IncellConstants.CURRENT_PROTOCOL_TYPE_UNLOCKED_BY_ADMIN
                : IncellConstants.CURRENT_PROTOCOL_TYPE_DEFINED_BY_NONE_ADMIN_USER;
        }
        // Runs after both access fields are set, so anything the editor reads from this window
        // already reflects the new protocol.
        m_ProtocolEditorWizard.updateGuiInfoFromProtocol();
        // The instrument holds the lens the objective boxes show.
        if (ScanManager.getSharedInstance().isOnLine() && protocol.getObjectiveLensInfo() != null)
        {
            // Skipped when offline or when the protocol has no lens, so the instrument's lens
            // stays as it was.
            ScanManager.getSharedInstance().setLens(protocol.getObjectiveLensInfo().getId(), true);
        }
    }

    private JMenuBar _createMenuBar()
    {
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        JMenuItem preferencesItem = new JMenuItem("Preferences...");
        preferencesItem.addActionListener(e -> BoxerPreferencesDialog.getSharedInstance(this).setVisible(true));
        fileMenu.add(preferencesItem);
        JMenuItem deviceManagerItem = new JMenuItem("Device Manager...");
        deviceManagerItem.addActionListener(e -> DeviceManagerDialog.getSharedInstance(this).open());
        fileMenu.add(deviceManagerItem);
        menuBar.add(fileMenu);
        JMenu dataReviewMenu = new JMenu("Data Review");
        JMenuItem propertiesItem = new JMenuItem("Image Stack Properties...");
        propertiesItem.addActionListener(e -> _showImageStackProperties());
        dataReviewMenu.add(propertiesItem);
        menuBar.add(dataReviewMenu);
        JMenu serviceMenu = new JMenu("Service");
        JMenuItem consoleItem = new JMenuItem("Service Console...");
        consoleItem.addActionListener(e -> ServiceConsoleDialog.getSharedInstance(this).open());
        serviceMenu.add(consoleItem);
        menuBar.add(serviceMenu);
        // The calibration menu is built once with the window, so the confocal check in it happens
        // only at start.
        menuBar.add(_createCalibrationMenu());
        JMenu toolsMenu = new JMenu("Tools");
        JMenuItem performanceItem = new JMenuItem("Performance Manager...");
        performanceItem.addActionListener(e -> PerformanceManagerDialog.getSharedInstance().setVisible(true));
        toolsMenu.add(performanceItem);
        JMenuItem testsItem = new JMenuItem("Tests...");
        testsItem.addActionListener(e -> IncellTestDialog.getSharedInstance(this).setVisible(true));
        toolsMenu.add(testsItem);
        menuBar.add(toolsMenu);
        return menuBar;
    }

    /**
     * The calibrations: flat-field correction, and the aperture calibration of confocal programs.
     */
    private JMenu _createCalibrationMenu()
    {
        JMenu menu = new JMenu("Calibration");
        JMenuItem flatFieldItem = new JMenuItem("Flat-Field Correction...");
        flatFieldItem.addActionListener(e -> FlatFieldCorrectionDialog.getSharedInstance(this).open());
        menu.add(flatFieldItem);
        // Only confocal programs get the aperture item; others have flat-field correction alone.
        if (BaseApplication.getInstance().isConfocal())
        {
            JMenuItem apertureItem = new JMenuItem("Aperture Calibration...");
            apertureItem.addActionListener(e -> _showApertureCalibration());
            menu.add(apertureItem);
        }
        return menu;
    }

    /**
     * Shows the table of aperture calibrations, up to date; its Close button hides it.
     */
    private void _showApertureCalibration()
    {
        // Built once; its Close button only hides the dialog, so the same panel and dialog are
        // reused on later openings.
        if (m_ApertureCalibrationDialog == null)
        {
            SelectApertureCalibrationInternalFramePanel panel = new SelectApertureCalibrationInternalFramePanel(this);
            m_ApertureCalibrationDialog = new JDialog(this, SelectApertureCalibrationInternalFramePanel.FRAME_TITLE);
            m_ApertureCalibrationDialog.add(panel);
            m_ApertureCalibrationDialog.pack();
            m_ApertureCalibrationDialog.setLocationRelativeTo(this);
            panel.getCloseButton().addActionListener(e -> m_ApertureCalibrationDialog.setVisible(false));
            m_ApertureCalibrationPanel = panel;
        }
        // The panel's open() runs before every showing, so a reopened dialog shows current data.
        m_ApertureCalibrationPanel.open();
        m_ApertureCalibrationDialog.setVisible(true);
    }

    /**
     * Shows the properties of the current image stack, or says that none is open.
     */
    private void _showImageStackProperties()
    {
        ImageStack stack = ImageStackConfig.getCurrentImageStack();
        // With no stack open, an information box appears and no properties dialog is created.
        if (stack == null)
        {
            JOptionPane.showMessageDialog(this, "No image stack is open.", "Image Stack Properties", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // A new properties dialog is created on every call and filled from the stack before it is
        // shown.
        ImageStackPropertiesDialog dialog = new ImageStackPropertiesDialog(this);
        dialog.refresh(stack);
        dialog.setVisible(true);
    }

    /**
     * Shows a preview scan's stack in the mini-scan grid, in a window of its own, at the first
     * image taken.
     */
    public void showMiniScan(ImageStack stack)
    {
        if (m_MiniScanDialog == null)
        {
            m_MiniScanRenderer = CompositeRendererFactory.createMiniScanRenderer(this);
            // The preview dialog is not modal, so the main window stays usable while it is open.
            m_MiniScanDialog = new JDialog(this, "Preview", false);
            m_MiniScanDialog.getContentPane().add(m_MiniScanRenderer, BorderLayout.CENTER);
            m_MiniScanDialog.setSize(640, 560);
            m_MiniScanDialog.setLocationRelativeTo(this);
        }
        ImageStack.WFTZCKey first = stack.findFirstImage();
        // Negative z or time indices of the first image are clamped to 0 before the renderer is
        // configured; well and field are passed unchanged.
        m_MiniScanRenderer.configure(stack, first.wellId, first.fieldIndex, Math.max(0, first.zIndex), Math.max(0, first.timeIndex));
        m_MiniScanDialog.setVisible(true);
    }

    /**
     * Shows a message in the status line.
     */
    public void displayStatus(String message)
    {
        // Sets the label directly, on whatever thread the caller is on.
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
     * Reads how long the instrument's lamp has been on and tells the user to replace a lamp that
     * has outlived its lifetime; otherwise the status line gives its hours.
     */
    public void checkBulbAge()
    {
        // Offline, nothing is read and nothing is shown.
        if (!getScanManager().isOnLine())
        {
            return;
        }
        try
        {
            double hours = getScanManager().getICCommands().getBulbAge_hours();
            double lifetime = BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo().getBulbLifetime_hours();
            // The limit is inclusive: 10000 hours against a 10000-hour lifetime already raises the
            // replacement message.
            if (hours >= lifetime)
            {
                displayErrorMessage("Lamp", String.format("The lamp has been on for %.0f hours, longer than its lifetime of %.0f hours."
                    + " Please replace it.", hours, lifetime));
            }
            else
            {
                displayStatus(String.format("Lamp hours: %.0f of %.0f", hours, lifetime));
            }
        }
        catch (IOException e)
        {
            // A read failure is only logged; the user sees no message.
            Debug.warn(this, "Unable to read the lamp hours", e);
        }
    }

    /**
     * Sets the window's cursor; null restores the default.
     */
    public void setCurrentCursor(Cursor cursor)
    {
        setCursor(cursor != null ? cursor : Cursor.getDefaultCursor());
    }

    /**
     * Restores the default cursor after a wait.
     * @param force unused: the cursor is always restored
     */
    public void resetCurrentCursor(boolean force)
    {
        // The argument is ignored, so every call restores the default cursor.
        setCurrentCursor(null);
    }

    @Override
    public void mainFrameRequest(MainFrameEvent event)
    {
        // Unknown ids are ignored. Progress bar changes are queued on the event thread, while
        // cursor, status and error requests run on the caller's thread.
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
            case MainFrameEvent.SET_PROGRESS_BAR_VISIBILITY:
                // Only Boolean.TRUE shows the bar; null or any other value hides it.
                SwingUtilities.invokeLater(() -> m_ProgressBar.setVisible(Boolean.TRUE.equals(event.getValue0())));
                break;
            case MainFrameEvent.SET_PROGRESS_BAR_VALUE:
                // The value must be a Number; it is truncated to an int, and the bar keeps it
                // within 0 to 100.
                SwingUtilities.invokeLater(() -> m_ProgressBar.setValue(((Number) event.getValue0()).intValue()));
                break;
            case MainFrameEvent.ERROR_MESSAGE_REQUEST:
                displayErrorMessage("Error", String.valueOf(event.getValue0()));
                break;
            default:
                break;
        }
    }
}
