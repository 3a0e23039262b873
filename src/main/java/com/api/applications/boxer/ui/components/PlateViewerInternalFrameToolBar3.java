/*
 * Builds a non-floating toolbar for a plate viewer. It holds a directional plate control, Z
 * position and Z step spinners with labels, and a button that stores the camera's current Z in the
 * current protocol's software autofocus. It listens on EventNotifier for protocol lock, current
 * protocol, UI mode and objective lens changes. Outside callers also drive the controls through
 * the scanner busy and available methods. Three inputs decide enabling: the role saved by
 * setRolePermissions, the m_ScannerBusy flag, and the main window's access state, which
 * _setLockState applies to the save button. Each handler sets enabled states directly, so the most
 * recent call wins.
 */
package com.api.applications.boxer.ui.components;

import com.api.applications.boxer.data.AccessState;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.CurrentProtocolEvent;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.LockStateModifiedEvent;
import com.api.applications.boxer.events.ObjectiveEvent;
import com.api.applications.boxer.events.UIModeEvent;
import com.api.applications.boxer.listeners.CurrentProtocolListener;
import com.api.applications.boxer.listeners.LockStateModifiedListener;
import com.api.applications.boxer.listeners.ObjectiveListener;
import com.api.applications.boxer.listeners.UIModeListener;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.ui.components.userdefined.ActionButton;
import com.api.applications.boxer.ui.components.userdefined.PlateDirectionalControl;
import com.api.applications.boxer.ui.components.userdefined.PlatesAndSlidesComboBox;
import com.api.applications.boxer.ui.components.userdefined.ZSpinner;
import com.api.applications.boxer.ui.components.userdefined.ZStepSpinner;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIActionButton;
import com.api.applications.boxer.ui.panels.plateviewer.PlateViewerPanel;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.iwl.interfacedef.IImageViewer;
import com.api.iwl.util.GuiUtil;
import com.api.ui.UIUtility;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JToolBar;

/**
 * Task bar specifically built for use with the PlateViewerInternalFrame
 */
public class PlateViewerInternalFrameToolBar3 extends JToolBar
        implements CurrentProtocolListener, LockStateModifiedListener, UIModeListener, ObjectiveListener
{
    /**
     * Reference to the main window - for creating dialogs.
     */
    private final BoxerAppWindow m_MainFrame;
    
    /**
     * The owner passed to the constructor, cast; it must be a PlateViewerPanel or construction
     * throws a ClassCastException.
     */
    private final PlateViewerPanel m_PlateViewerPanel;
    
    private ActionButton m_SaveProtocolButton;
    
    private ZSpinner m_ZSpinner;
    private ZStepSpinner m_ZStepSpinner;
    private JLabel m_ZLabel, m_ZStepLabel;
    
    /**
     * Touched only behind null checks in this class, so while it is null every method skips it.
     */
    private PlatesAndSlidesComboBox m_PlatesAndSlides = null;
    
    private PlateDirectionalControl m_PlateDirectionalControl;
    
    private final ImageIcon m_SaveProtocolIcon;
    
    /**
     * Role from setRolePermissions; "Analyst" keeps the save button disabled in
     * setScannerAvailable and uiModeChange, and the plate selector too in setScannerAvailable.
     */
    private String m_Role = "Default";
    
    /**
     * Set by setScannerBusy and cleared by setScannerAvailable; uiModeChange reads it so a mode
     * change cannot re-enable the Z controls while the scanner is busy.
     */
    private boolean m_ScannerBusy = false;

    
    /**
     * Creates a new PlateViewerInternalFrameToolBar object.
     */
    public PlateViewerInternalFrameToolBar3(BoxerAppWindow mainFrame, Container parentContainer,
        IImageViewer owner)
    {
        m_MainFrame = mainFrame;
        m_PlateViewerPanel = (PlateViewerPanel)owner;
        
        m_SaveProtocolIcon = SimpleImageIcon.loadImageIcon("/images/save_to_protocol20.png");

        // The controls are built before the listeners are registered, because uiModeChange and
        // _setLockState use the spinners, labels and save button without null checks.
        _buildToolBar();

        EventNotifier.addPropertyListener("protocol.lock", this);
        EventNotifier.addPropertyListener("protocol.protocol", this);
        EventNotifier.addPropertyListener("ui.mode", this);
        EventNotifier.addPropertyListener("protocol.objectiveLensInfo", this);
    }


    /**
     * Builds the toolbar.
     */
    private void _buildToolBar()
    {
        setFloatable(false);
        setRollover(true);
        setBorder(GuiUtil.emptyBorder);    // <- THIS IS KEY

        m_PlateDirectionalControl = new PlateDirectionalControl();
        add(m_PlateDirectionalControl);
        
        add(Box.createHorizontalStrut(
            15));

        m_ZLabel = new JLabel("Z:");
        m_ZLabel.setToolTipText("Current Z position in um");
        add(m_ZLabel);
        
        m_ZSpinner = new ZSpinner();
        add(m_ZSpinner);
        
        add(Box.createHorizontalStrut(5));

        m_ZStepLabel = new JLabel("Z Step:");
        m_ZStepLabel.setToolTipText("The distance to move in um when the Z position is adjusted. "
            + "Resets to the depth-of-field whenever the objective lens is changed.");
        add(m_ZStepLabel);
        
        m_ZStepSpinner = new ZStepSpinner();
        add(m_ZStepSpinner);
        
        setMargin(new Insets(0, 2, 4, 2));
        // Cuts each spinner's preferred height by 2 pixels and writes the changed Dimension back
        // with setPreferredSize, so later layout uses the smaller height.
        Dimension preferredSize = m_ZSpinner.getPreferredSize();
        preferredSize.height -= 2;
        m_ZSpinner.setPreferredSize(preferredSize);
        preferredSize = m_ZStepSpinner.getPreferredSize();
        preferredSize.height -= 2;
        m_ZStepSpinner.setPreferredSize(preferredSize);
        
        add(Box.createHorizontalStrut(2));

        // push button to save the current focus value to the desired protocol location
        m_SaveProtocolButton = new IUIActionButton(m_SaveProtocolIcon);
        m_SaveProtocolButton.setToolTipText("<HTML>Save the current Z position to the protocol "
            + "<I>Z<sub>0</sub></I>.</HTML>");
        m_SaveProtocolButton.addActionListener(
                            new ActionListener() {
                                /**
                                 * Handles the button click event.
                                 */
                                public void actionPerformed(ActionEvent event) {
                                    // The Z position is read at click time in the same _cc unit
                                    // that setInitFocus_cc takes, and is stored unchanged.
                                    final double zPosition_cc =
                                        ICScanner.getSharedInstance().getCamera().getCameraPositionZ_cc();
                                    
                                    final AcquisitionProtocol protocol =
                                        ProtocolConfig.getCurrentProtocol();
                                    // With no current protocol the click does nothing.
                                    if (protocol != null) {
                                        protocol.getSoftwareAutofocus().setInitFocus_cc(zPosition_cc);
                                    }
                                }
                            });
        add(m_SaveProtocolButton);
        
        addSpacer(50);
    }

    
    /**
     * Sets the user permissions given to model.
     * \param   in_data            The user permissions array.
     */
    public void setRolePermissions(String in_data, String in_role)
    {
        // The role is stored first so later scanner and UI-mode changes apply the same rule. Only
        // "Analyst" disables anything here, and nothing is re-enabled. A change to another role
        // takes effect at the next setScannerAvailable call or lock update.
        m_Role = in_role;
        
        if(!in_role.equals("Administrator"))
        {
            if(in_role.equals("Analyst"))
            {
                if(m_PlatesAndSlides != null)
                {
                    m_PlatesAndSlides.setEnabled(false);
                }
                if(m_SaveProtocolButton != null)
                {
                    m_SaveProtocolButton.setEnabled(false);
                }
            }
            else if(in_role.equals("Developer")
                || in_role.equals("Service"))
            {
                
            }
        }
    }
    
    
    /**
     * Updates the Plate ComboBox.
     */
    public void updatePlateComboBox()
    {
        if(m_PlatesAndSlides != null)
        {
            m_PlatesAndSlides.updatePlateComboBox();
        }
    }

    /**
     * Disables the controls while the scanner is busy.
     */
    public void setScannerBusy()
    {
        // The flag is set before the controls are disabled. The plate control is locked through
        // lockUI rather than setEnabled, and setScannerAvailable undoes that with unlockUI.
        m_ScannerBusy = true;
        if(m_PlatesAndSlides != null)
        {
            m_PlatesAndSlides.setEnabled(false);
        }
        if(m_SaveProtocolButton != null)
        {
            m_SaveProtocolButton.setEnabled(false);
        }
        if(m_ZStepSpinner != null)
        {
            m_ZStepSpinner.setEnabled(false);
        }
        if(m_ZSpinner != null)
        {
            m_ZSpinner.setEnabled(false);
        }
        if(m_ZLabel != null)
        {
            m_ZLabel.setEnabled(false);
        }
        if(m_ZStepLabel != null)
        {
            m_ZStepLabel.setEnabled(false);
        }
        if(m_PlateDirectionalControl != null)
        {
            m_PlateDirectionalControl.lockUI();
        }
    }

    /**
     * Re-enables the controls once the scanner is available, unless robotics control is active.
     */
    public void setScannerAvailable()
    {
        // While robotics control is active the method returns before clearing m_ScannerBusy. The
        // controls disabled by setScannerBusy stay disabled, and later UI-mode changes keep the Z
        // controls off too.
        if (RoboticsServerSocketManager.isActive()) {
            return;
        }
        m_ScannerBusy = false;
        
        // Role is checked before protocol type. An Analyst always gets the plate selector and save
        // button disabled; for other roles, a protocol type of 1 disables them and any other type
        // enables them.
        if(m_Role.equals("Analyst"))
        {
            if(m_PlatesAndSlides != null)
            {
                m_PlatesAndSlides.setEnabled(false);
            }
            if(m_SaveProtocolButton != null)
            {
                m_SaveProtocolButton.setEnabled(false);
            }
        }
        else if(m_MainFrame.getCurrentProtocolType() == 1)
        {
            if(m_PlatesAndSlides != null)
            {
                m_PlatesAndSlides.setEnabled(false);
            }
            if(m_SaveProtocolButton != null)
            {
                m_SaveProtocolButton.setEnabled(false);
            }
        }
        else
        {
            if(m_PlatesAndSlides != null)
            {
                m_PlatesAndSlides.setEnabled(true);
            }
            if(m_SaveProtocolButton != null)
            {
                m_SaveProtocolButton.setEnabled(true);
            }
        }
        
        // The Z controls and the plate control are re-enabled for every role.
        if(m_ZStepSpinner != null)
        {
            m_ZStepSpinner.setEnabled(true);
        }
        if(m_ZSpinner != null)
        {
            m_ZSpinner.setEnabled(true);
        }
        if(m_ZLabel != null)
        {
            m_ZLabel.setEnabled(true);
        }
        if(m_ZStepLabel != null)
        {
            m_ZStepLabel.setEnabled(true);
        }
        if(m_PlateDirectionalControl != null)
        {
            m_PlateDirectionalControl.unlockUI();
        }
        
        // This runs last, so the save button ends up disabled whenever the access state is
        // restricted, whatever the branches above set.
        if (!m_MainFrame.getAccessState().isUnrestricted()) {
            _setLockState();
        }
    }
    
    
    /**
     * Shows or hides the toolbar's controls.
     */
    public void setVisible(boolean in_value)
    {
        if(m_PlatesAndSlides != null)
        {
            m_PlatesAndSlides.setVisible(in_value);
        }
        if(m_SaveProtocolButton != null)
        {
            m_SaveProtocolButton.setVisible(in_value);
        }

        if(m_ZStepSpinner != null)
        {
            m_ZStepSpinner.setVisible(in_value);
        }
        if(m_ZSpinner != null)
        {
            m_ZSpinner.setVisible(in_value);
        }
        if(m_ZLabel != null)
        {
            m_ZLabel.setVisible(in_value);
        }
        if(m_ZStepLabel != null)
        {
            m_ZStepLabel.setVisible(in_value);
        }

        if(m_PlateDirectionalControl != null)
        {
            m_PlateDirectionalControl.setVisible(in_value);
        }
    }
    
    
    /**
     * Adds a spacer, essentially an area with no component, to the toolbar.
     * \param   in_minimumWidthInPixels The desired width of the space.
     */
    public void addSpacer(int in_minimumWidthInPixels)
    {
        // A label holding only spaces reserves horizontal room without drawing anything.
        JLabel spacerPanel = new JLabel("              ");
        
        Dimension prefSize = new Dimension(in_minimumWidthInPixels, UIUtility.getDefaultWidgetHeight());
        add(spacerPanel);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void objectiveChange(ObjectiveEvent event)
    {
        // Nothing changes while the spinner is missing, or when the event's lens id is not found
        // in the scanner's lens list.
        if(m_ZStepSpinner != null)
        {
            final int id = event.getObjectiveLensInfo().getId();
            final ICLen lens = ICScanner.getSharedInstance().
                                    getICLenList().getLensById(id);
            if (lens != null) {
                final double workingDistance_um = lens.getWorkingDistance_um();
                // The largest allowed step is half the lens working distance, e.g. 2000 um gives a
                // maximum of 1000 um.
                m_ZStepSpinner.setMaximum(
                    workingDistance_um / 2.0);
    
                // default Z step is the depth of field, rounded down to a multiple of 0.5 um
                final double depthOfField_um = lens.getDepthOfField_um(0, 0);
                // Example: a depth of field of 3.7 um doubles to 7.4, truncates to 7 and halves to
                // 3.5 um. The step is replaced on every objective change, overwriting whatever the
                // user had set.
                final double defaultZStep = 0.5
                    * (int)(2.0 * depthOfField_um);
                m_ZStepSpinner.setValue(defaultZStep);
            }
        }
    }


    @Override
    public void protocolChange(CurrentProtocolEvent event)
    {
        // Every switch of current protocol re-applies the access state to the save button.
        _setLockState();
    }

    
    @Override
    public void lockStateModified(LockStateModifiedEvent event)
    {
        // Lock changes on other protocols are ignored, because the save button writes only to the
        // current protocol.
        if (event.isFromCurrentProtocol()) {
            _setLockState();
        }
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void uiModeChange(UIModeEvent event)
    {
        boolean value = true;
        // Point-list setup disables these controls. The Z controls also stay disabled while the
        // scanner is busy, and the save button also follows role and lock state.
        if (event.getUIMode() == UIMode.POINTLIST_SETUP_ON) {
            value = false;
        }
        // Example: in any mode other than point-list setup while the scanner is busy, zValue is
        // false. The Z controls and the save button are disabled, while the plate control is
        // enabled.
        final boolean zValue = value && !m_ScannerBusy;
        
        m_ZSpinner.setEnabled(zValue);
        m_ZStepSpinner.setEnabled(zValue);
        m_ZLabel.setEnabled(zValue);
        m_ZStepLabel.setEnabled(zValue);
        // The plate control follows the mode only, not the busy flag, and uses setEnabled rather
        // than the lockUI used by setScannerBusy.
        m_PlateDirectionalControl.setEnabled(value);
        // For non-Analysts with enabled Z controls, the save button's final state comes from the
        // access state.
        if (zValue && !m_Role.equals("Analyst")) {
            _setLockState();
        } else {
            m_SaveProtocolButton.setEnabled(false);
        }
    }


    /**
     * Enables or disables certain UI elements based on the current lock state.
     */
    private void _setLockState()
    {
        // The save button is enabled exactly when the main window's access state is unrestricted.
        // Role and busy state are not checked here, so each caller decides when to apply it.
        final AccessState accessState = m_MainFrame.getAccessState();
        
        m_SaveProtocolButton.setEnabled(accessState.isUnrestricted());
    }
}
