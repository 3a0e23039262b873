/*
 * Singleton holding acquisition settings that live outside a saved protocol: z position and step,
 * current wavelength, UI mode, mini-scan and burst-test flags, memory-limited mode and per-channel
 * edge confocal row overrides. Most setters store a value and, when it changes, broadcast it
 * through EventNotifier. The model listens to the scanner for camera position updates and to
 * protocol, channel, objective and channel-modified events. Those handlers reselect the current
 * wavelength on the Swing event thread or reset edge-row overrides to -1, which means the computed
 * default is used. Z moves go through _moveZ, which takes a snapshot at the new height using the
 * current channel's setup.
 */
package com.api.applications.boxer.data;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.ChannelModifiedEvent;
import com.api.applications.boxer.events.ChannelsEvent;
import com.api.applications.boxer.events.CurrentProtocolEvent;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ObjectiveEvent;
import com.api.applications.boxer.listeners.ChannelModifiedListener;
import com.api.applications.boxer.listeners.ChannelsListener;
import com.api.applications.boxer.listeners.CurrentProtocolListener;
import com.api.applications.boxer.listeners.ObjectiveListener;
import com.api.applications.boxer.listeners.UIModeListener;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.icsconnector.ICSController;
import com.api.icsconnector.communications.ICCommands;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.events.ICScannerEvent;
import com.api.icsconnector.events.ICScannerListener;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.hardware.ICSlide;
import com.api.icsconnector.managers.ScanManager;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Holds the settings that are not part of a saved protocol: z position, z step, current channel,
 * UI mode and the per-channel edge confocal widths.
 */
public class NonProtocolModel extends Component implements ICScannerListener, ChannelsListener,
                                                           ChannelModifiedListener,
                                                           ObjectiveListener, CurrentProtocolListener
{
    public static double ZPOSITION_DEFAULT  = 2525;
    public static double ZSTEP_DEFAULT      = 1.0;
    public static double ZSTEP_MIN_DEFAULT  = 0.1;
    public static double ZSTEP_MAX_DEFAULT  = 100.0;

    /**
     * isMiniScanInProgress is true only for TRUE, and isMiniScanInProgressWithSave only for
     * WITHSAVE, so a caller must check both to detect any mini scan.
     */
    public enum MiniScanInProgress
    {
        TRUE, WITHSAVE, FALSE
    };

    private static NonProtocolModel s_Instance = null;

    private double              m_ZStep                 = ZSTEP_DEFAULT;
    private double              m_ZPosition_cc          = ZPOSITION_DEFAULT;
    private ICScanner           m_ScannerModel;
    private ICCamera            m_Camera;
    private MiniScanInProgress	m_MiniScanInProgress    = MiniScanInProgress.FALSE;
    private Wavelength          m_CurrentWavelength     = null;
    private UIModeListener.UIMode m_UIMode              = UIModeListener.UIMode.NORMAL;
    private String              m_CurrentProtocolPageName = null;
    private boolean             m_IsStartupSnapshot     = false;
    private boolean             m_IsMemoryLimitedMode   = false;
    private boolean				m_BurstTestInProgress	= false;

    /* edge widths in rows for each channel. indexed by the arraylist index of the channel from protocol */
    private int[]               m_EdgeConfocalRows      = new int[20];

    /**
     * Twenty slots, each -1 (use the computed default) or a user-chosen row count. Channel indexes
     * at or above 20 throw ArrayIndexOutOfBoundsException in every method that indexes this array.
     */
    private int m_CallCounter = 0;

    /**
     * When true, channelModified leaves edge widths untouched even after aperture changes.
     */
    public boolean s_DontResetEdgeWidth   = false;

    /**
     * Created lazily on first call; the constructor reads the shared scanner's camera, so the
     * scanner must be available by then.
     */
    public static NonProtocolModel getInstance()
    {
        if (s_Instance == null)
        {
            s_Instance = new NonProtocolModel();
        }
        return s_Instance;
    }


    private NonProtocolModel()
    {
        m_ScannerModel = ICScanner.getSharedInstance();
        m_Camera = m_ScannerModel.getCamera();
        // Starts from the camera's actual z rather than ZPOSITION_DEFAULT.
        m_ZPosition_cc = m_Camera.getCameraPositionZ_cc();
        m_ScannerModel.addScannerEventListener(this);

        Arrays.fill(m_EdgeConfocalRows, -1);
        
        // Register for those events
        EventNotifier.addPropertyListener("protocol.protocol", this);
        EventNotifier.addPropertyListener("protocol.channels", this);
        EventNotifier.addPropertyListener("protocol.objectiveLensInfo", this);
        EventNotifier.addPropertyListener("protocol.channels.channel_modified", this);
    }

    public boolean isStartupSnapshot() { return m_IsStartupSnapshot; }

    /**
     * Passes false so that a position reported by the camera is only recorded and broadcast, not
     * sent back to the hardware as a new move.
     */
    public void ScannerStatusChanged(ICScannerEvent event)
    {
        if (event != null && event.getEventID() == ICScannerEvent.EID_CAMERA_POSITION)
        {
            setZPosition_cc(m_Camera.getCameraPositionZ_cc(), false);
        }
    }

    public double getZStep() { return m_ZStep; }

    public double getZPosition_cc() { return m_ZPosition_cc; }

    public void setZStep(double zStep)
    {
        if (zStep == m_ZStep) return;
        m_ZStep = zStep;
        // Setting the same value again sends no notification.
        EventNotifier.notifyZStepChanged(new Double(m_ZStep));
    }

    public boolean setZPosition_cc(double zPos_cc)
    {
        return setZPosition_cc(zPos_cc, true);
    }

    /**
     * Changes under 1e-5 count as no change and return true without moving or notifying. When
     * moving, the target is first clipped to the slide and current lens limits, and the clipped
     * value is what gets stored. If the move fails or anything throws before the assignment, the
     * stored position is kept and false is returned.
     */
    public boolean setZPosition_cc(double zPos_cc, boolean moveToPosition)
    {
        if (Math.abs(m_ZPosition_cc - zPos_cc) < 0.00001) return true;

        try
        {
            if (moveToPosition)
            {
                ICSlide slide = m_ScannerModel.getSlide();
                zPos_cc = ICCommands.clipZCoord_cc(zPos_cc, slide,
                    ScanManager.getSharedInstance().getCurrentLens());
                if (!_moveZ(zPos_cc, slide))
                {
                    return false;
                }
            }
            m_ZPosition_cc = zPos_cc;
            EventNotifier.notifyZChanged(zPos_cc);
        }
        catch (Exception e)
        {
            Debug.warn(this, "Unable to set z position: ", e);
            return false;
        }

        return true;
    }

    public boolean isBurstTestInProgress()
    {
		return m_BurstTestInProgress;
	}
    
    public void setBurstTestInProgress(boolean burstTestInProgress) {
		m_BurstTestInProgress = burstTestInProgress;
	}

    public boolean isMiniScanInProgress()
    {
    	return m_MiniScanInProgress == MiniScanInProgress.TRUE;
    }
    
    public boolean isMiniScanInProgressWithSave()
    {
    	return m_MiniScanInProgress == MiniScanInProgress.WITHSAVE;
    }
    public void setMiniScanInProgress(MiniScanInProgress miniScanInProgress)
    {
        m_MiniScanInProgress = miniScanInProgress;
    }

    public UIModeListener.UIMode getUIMode()
    {
        return m_UIMode;
    }

    public void setUIMode(UIModeListener.UIMode mode)
    {
        if (mode != m_UIMode)
        {
            m_UIMode = mode;
            EventNotifier.notifyUIModeChanged(m_UIMode);
        }
    }

    public String getCurrentProtocolPageName()
    {
        return m_CurrentProtocolPageName;
    }

    /**
     * Notifies on every call, even when the name is unchanged.
     */
    public void setCurrentProtocolPageName(String newPageName)
    {
        m_CurrentProtocolPageName = newPageName;
        EventNotifier.notifyMainFrameRequest(16,
            newPageName, null);
    }

    public Wavelength getCurrentWavelength() { return m_CurrentWavelength; }

    /**
     * Compared by reference. Setting null stores it without changing filters or notifying;
     * otherwise the scanner's excitation and emission filters are switched before listeners hear
     * of the change.
     */
    public void setCurrentWavelength(Wavelength newChannel)
    {
        if (m_CurrentWavelength == newChannel) return;

        m_CurrentWavelength = newChannel;
        if (m_CurrentWavelength != null)
        {
            ICScanner.getSharedInstance().setFilters(
                    m_CurrentWavelength.getExFilterName(), m_CurrentWavelength.getEmFilterName());

            EventNotifier.notifyCurrentChannelChanged(m_CurrentWavelength);
        }
    }

    public boolean isMemoryLimitedMode() { return m_IsMemoryLimitedMode; }

    public void setMemoryLimitedMode(boolean isMemoryLimitedMode)
    {
        if (m_IsMemoryLimitedMode == isMemoryLimitedMode) return;

        m_IsMemoryLimitedMode = isMemoryLimitedMode;

        // The second and third arguments carry the inverse and the new value of the flag.
        EventNotifier.notifyMainFrameRequest(17,
            !isMemoryLimitedMode, isMemoryLimitedMode);
    }

    // Operations --------------------------------------------------------------------------

    private boolean _moveZ(double zPosition, ICSlide slide)
    {
        if (!BoxerAppWindow.isReady()) return false;

        BoxerAppWindow boxerWindow = BoxerAppWindow.getSharedInstance();

        // if the camera is in the scannable area
        if (!m_ScannerModel.isCameraInScannableArea())
        {
            boxerWindow.displayErrorMessage("Cannot move z position",
                "The plate is not within the scannable area");
            return false;
        }

        ICScanner scanner = ICScanner.getSharedInstance();
        ICSController cc = ICSController.getSharedInstance();
        AcquisitionProtocol currProtocol = ProtocolConfig.getCurrentProtocol();
        boolean goodFlag = false;
        
        if (BoxerAppWindow.isReady()  && 
            BoxerAppWindow.getProtocolEditorWizardUI() != null)
        {
            if (currProtocol != null)
            {
                //use the current channel's setup info and make a deep copy of it 
                ChannelSetupInfo info = 
                    (BoxerAppWindow.getProtocolEditorWizardUI().getChannelSetupInfo(currProtocol.getWavelengthIndex(getCurrentWavelength())) ).clone();
                // A zero offset makes the snapshot land exactly at zPosition instead of being
                // shifted by the channel's offset.
                info.setZOffset(0.0); 
                
                if (BaseApplication.getInstance().isConfocal())
                {
                    // Confocal hardware is set to the channel's laser power, aperture rows and
                    // edge mode before the snapshot, so the image matches that channel's settings.
                    ICScanner.getSharedInstance().setLaserPower(info.getExFilterName(), info.getLaserPower_frac());
                    ICScanner.getSharedInstance().setShutterRows(info.getApertureRows());
                    ICScanner.getSharedInstance().setEdgeConfocalMode(info.getEdgeConfocalMode());
                }
                
                int index = 1;
                
                CameraRoiSettings roi = currProtocol.getCamera().getRoiValue();
                goodFlag = cc.moveToZTakeSnapshot(zPosition, slide, info, roi, currProtocol.getCamera().getBinningValue());
                
                if (goodFlag)
                {
                    BoxerAppWindow.getProtocolEditorWizardUI().
                           getAutofocusCardPanel().refreshFirstChannelZPositionInfo();
                }
            }
        }
            
        return goodFlag;
    }

    /**
     * Ignores events from protocols other than the current one. The current wavelength is kept if
     * the new channel list still contains it; otherwise the first channel is selected, or null for
     * an empty list.
     */
    public void channelsChange(ChannelsEvent e)
    {
        if (!e.isFromCurrentProtocol()) return;

        // Make sure it runs in the display queue.
        SwingUtilities.invokeLater(new RunnableWithArgs(e)
        {
            public void run()
            {
                ChannelsEvent e = (ChannelsEvent)getArgs()[0];
                // After the protocol change, NonProtocol's current channel is
                // not valid in this protocol. Let's get the first channel of the
                // new protocol.

                if (e.getChannels().size() > 0)
                {
                    int i = e.getProtocol().getWavelengthIndex(getCurrentWavelength());
                    if (i < 0)
                    {
                        setCurrentWavelength(e.getChannels().get(0));
                    }
                }
                else
                {
                    setCurrentWavelength(null);
                }
            }
        });
    }

    /**
     * The edge rows are reset at the end for every protocol event, including ones not from the
     * current protocol. The wavelength is reselected only when no protocol-chain validation is
     * running.
     */
    public void protocolChange(CurrentProtocolEvent e)
    {
        if (e.isFromCurrentProtocol())
        {
            // This flag tells other objects that the app just started and this is
            // a snapshot
            m_IsStartupSnapshot = !BoxerAppWindow.isReady() &&
                                   !ICScanner.getSharedInstance().isCameraInScannableArea();

            if (!BoxerAppWindow.isReady() || !BoxerAppWindow.getSharedInstance().isValidatingProtocolChain())
            {
                // Make sure it runs in the display queue.
                SwingUtilities.invokeLater(new RunnableWithArgs(e)
                {
                    public void run()
                    {
                        CurrentProtocolEvent e = (CurrentProtocolEvent)getArgs()[0];

                        // After the protocol change, NonProtocol's current channel is
                        // not valid in this protocol. Let's get the first channel of the
                        // new protocol.
                        if (e.getProtocol().getWavelengths().size() > 0)
                        {
                            setCurrentWavelength(e.getProtocol().getWavelengths().get(0));
                        }
                        else
                        {
                            setCurrentWavelength(null);
                        }
                        m_IsStartupSnapshot = false;
                    }
                });
            }
            
        }
        
        Arrays.fill(m_EdgeConfocalRows, -1);
    }


    /**
     * Resets all overrides together, and shows the notice only when at least one slot held a
     * custom value, so an unchanged table produces no message.
     */
    public void objectiveChange(ObjectiveEvent e)
    {
        if (!e.isFromCurrentProtocol() || m_CurrentWavelength == null) return;

        boolean rowsSet = false;
        for (int i = 0; i < m_EdgeConfocalRows.length; i++)
        {

            if (m_EdgeConfocalRows[i] != -1)
            {
                rowsSet = true;
                break;
            }
        }

        if (rowsSet)
        {
            Arrays.fill(m_EdgeConfocalRows, -1);
            
            EventNotifier.notifyMainFrameRequest(3, "Using Default Edge Width(s)",
               "The edge widths have been reset to the default due to a change in the objective setting.");

        }
    }

    /**
     * Reacts only to aperture changes on the current protocol. A custom width for that channel is
     * dropped because the default formula depends on the aperture.
     */
    public void channelModified(ChannelModifiedEvent e)
    {
    	if (s_DontResetEdgeWidth) return;
        if (!e.isFromCurrentProtocol() ||
            e.getReason() != ChannelModifiedEvent.Reason.APERTURE_SETTING)
        {
            return;
        }

        Wavelength ch = e.getChannel();
        if (ch == null)
            return;

        int idx = ch.getIndex();
        if (idx < 0)
            return;

        // idx must be below 20 or this read throws.
        boolean rowSet = m_EdgeConfocalRows[idx] != -1;

        if (rowSet)
        {
            m_EdgeConfocalRows[idx] = -1;
            EventNotifier.notifyMainFrameRequest(3, "Using Default Edge Width",
               "The channel's edge width has been reset to the default due to a change in the aperture setting.");
        }
    }

    /**
     * Sets the edge confocal number of rows for the specified channel. The value can be negative and if so,
     * then the default is used.
     */
    public void setEdgeConfocalRows(int chan, int rows)
    {
        m_EdgeConfocalRows[chan] = rows;
    }

    /**
     * Get the edge confocal number of rows for the specified channel. If the current setting is negative
     * then the ideal value is computed and returned.
     *
     * @param chan - channel index. If < 0, 0 is returned
     * @return the number of rows for the given channel.
     */
    public int getEdgeConfocalRows(int chan)
    {
        if (chan < 0)
            return 0;

        List<Wavelength> channels;
        Wavelength p = null;

        // protocol channels
        if (ProtocolConfig.getCurrentProtocol() != null)
        {
            channels = ProtocolConfig.getCurrentProtocol().getWavelengths();
            if (chan < channels.size())
            {
                p = channels.get(chan);
            }
        }
        
        int lensId = ScanManager.getSharedInstance().getCurrentLens().getId();
        return getAdjustedEdgeConfocalRows(m_EdgeConfocalRows[chan], p, lensId);
    }

    /**
     * Returns the live array, not a copy, so writes by callers change the model directly.
     */
    public int[] getEdgeConfocalRows()
    {
        return m_EdgeConfocalRows;
    }

    /**
     * Returns the provided (user-defined) edge confocal rows. If a negative value is provided,
     * then it'll return the default edge-confocal value.
     * @param rows  user-defined number of edge confocal rows, can be -1 to use default value
     * @param w     wavelength object
     * @param lensId lens ID
     * @return adjusted number of edge confocal rows
     */
    public static int getAdjustedEdgeConfocalRows(int rows, Wavelength w, int lensId)
    {
        int aperture = 5;
        double wvUm = 0.5;

        assert w != null;
        if (w != null)
        {
            aperture = w.getAperture_rows();
            wvUm = (double)w.getExFilterWavelength_nm()/1000.0;
        }
        
        double a = ScanManager.getSharedInstance().getLensIdMapList().get(lensId).getEdgeCoeff1();
            
        ICLen l = ScanManager.getSharedInstance().getCurrentLens();
        double pixelDistanceUm = ICScanner.getSharedInstance().getCamera()
            .getCCDPixelSizeY_um()/l.getMagnification();
        double slitOpeningUm = 200.0/l.getMagnification();

        double NA = l.getNA();
                
        double theta = 2.0 * slitOpeningUm * NA;
        
        if (theta > 5)
        {
        	theta = 5;
        }
                
        // Without the clamp, theta/(2·slit) equals the NA, so this reduces to 0.61·λ/NA in
        // micrometres, before the division by the pixel size converts it to rows.
        double ap = 0.61 * wvUm/(theta/(2.0 * slitOpeningUm));
        ap = ap / pixelDistanceUm;
        
        if( rows < 0)
        {
            rows = (int)Math.round(a*ap + 0.5*aperture);
        }
        else
        {
            // never fewer rows than half the aperture
            if (rows < Math.ceil(0.5 * aperture) )
            {
                rows = (int)Math.ceil(aperture * 0.5);
            }
        }
        return rows;

    }

    /**
     * Opens a -1 slot at index and shifts the later entries up, dropping slot 19. For example,
     * index 1 turns [a,b,c,…] into [a,-1,b,c,…]. index must be between 0 and 19.
     */
    public void adjustEdgeWidth_addChannel(int index)
    {
        for (int i = 19; i > index; i--)
        {
            m_EdgeConfocalRows[i] = m_EdgeConfocalRows[i - 1];
        }
        m_EdgeConfocalRows[index] = -1;
    }

    /**
     * Closes the gap at index by shifting later entries down and refilling slot 19 with -1; this
     * is the inverse of adjustEdgeWidth_addChannel for indexes between 0 and 18.
     */
    public void adjustEdgeWidth_removeChannel(int index)
    {
        for (int i = index; i < 19; i++)
        {
            m_EdgeConfocalRows[i] = m_EdgeConfocalRows[i + 1];
        }
        m_EdgeConfocalRows[19] = -1;
    }
}
