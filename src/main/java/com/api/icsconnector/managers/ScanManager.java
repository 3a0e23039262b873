package com.api.icsconnector.managers;

import com.api.applications.boxer.IncellConstants;
import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigInfo;
import com.api.applications.boxer.data.GalvoCoords;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.utils.LaserAutoFocusSetupUtil;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.icsconnector.ICSController;
import com.api.icsconnector.communications.ICCommands;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.data.LensIdMap;
import com.api.icsconnector.data.ScanSetupInfo;
import com.api.icsconnector.events.ImageAcquirationEvent;
import com.api.icsconnector.events.ImageAcquirationEventListener;
import com.api.icsconnector.exception.CameraOutsideScanableAreaException;
import com.api.icsconnector.hardware.ICFilter;
import com.api.icsconnector.hardware.ICFilterWheel;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICPolychroicMirror;
import com.api.icsconnector.hardware.ICScanner;

import com.api.image.exception.InvalidFileFormatException;
import com.api.image.formats.ScannerImage;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client's link to the scanner: connects to the instrument named by the settings, refuses an
 * instrument controller older than the running product needs, fills the instrument model, polls
 * its status and sends the stage, lens and load commands.
 */
public class ScanManager
{
    private static final long POLLING_PERIOD_MS = 500;

    private static ScanManager s_Instance = new ScanManager();

    private ICCommands m_ICCommands = null;
    private Map<Integer, LensIdMap> m_LensIdMapList = new HashMap<>();
    private int m_CurrentLensId = -1;
    private Thread m_PollingThread = null;
    private ScanSetupInfo m_ScanSetupInfo = new ScanSetupInfo();
    private boolean m_IsScanInProcess = false;
    private ScannerImage m_ScannerImage = null;
    private List<ImageAcquirationEventListener> m_ImageListeners = new CopyOnWriteArrayList<>();
    private volatile boolean m_IsHighPerformanceThreading = false;
    private HashMap<String, GalvoCoords> m_GalvoCoordMap = new HashMap<>();

    public static ScanManager getSharedInstance()
    {
        return s_Instance;
    }

    /**
     * @return the link to the scanner, for programs that start without connecting to one.
     */
    public static ScanManager getSharedInstance(Object owner)
    {
        return s_Instance;
    }

    public String getScannerHostname()
    {
        return BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo().getScannerHostname();
    }

    /**
     * @return true while connected to the instrument.
     */
    public boolean isOnLine()
    {
        return m_ICCommands != null;
    }

    public ICCommands getICCommands()
    {
        return m_ICCommands;
    }

    /**
     * Connects to the instrument, checks its controller version, reads its configuration and
     * starts polling its status. The status line tells whether the scanner is online.
     * @throws IOException when the instrument cannot be reached or is refused.
     */
    public void reconnectScanner() throws IOException
    {
        disconnectScanner();
        BoxerApplicationConfigInfo settings = BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo();
        try
        {
            ICCommands commands = new ICCommands(settings.getScannerHostname(), settings.getScannerPort());
            int version = Integer.parseInt(commands.command("VERSION").get("version"));
            int minimum = getMinimumIcsVersion();
            if (version < minimum)
            {
                commands.close();
                throw new IOException("The scanner controller version " + version + " is older than the required " + minimum);
            }
            m_ICCommands = commands;
            _readConfiguration(commands.command("CONFIG " + _optics()));
            refresh();
            startICSPollingThread();
            EventNotifier.notifyMainFrameRequest(2, "Scanner online: " + settings.getScannerHostname(), null);
        }
        catch (IOException e)
        {
            m_ICCommands = null;
            EventNotifier.notifyMainFrameRequest(2, "Scanner offline: " + e.getMessage(), null);
            throw e;
        }
    }

    /**
     * @return the optics of the running product's instrument, as CONFIG names them: confocal
     *         instruments name their lasers by colour, or by wavelength on BlueFin.
     */
    private static String _optics()
    {
        return !BaseApplication.getInstance().isConfocal() ? "widefield" : BaseApplication.isBlueFin() ? "confocal-nm" : "confocal";
    }

    /**
     * @return the oldest instrument controller version the running product works with.
     */
    public static int getMinimumIcsVersion()
    {
        switch (BaseApplication.getInstance().getApplicationFolderName())
        {
            case "incell_analyzer_2200":
                return IncellConstants.MIN_ICS_VERSION_MARK2;
            case "incell_analyzer_2500":
                return IncellConstants.MIN_ICS_VERSION_MAHI;
            case "incell_analyzer_6000":
                return IncellConstants.MIN_ICS_VERSION_BLINK;
            case "incell_analyzer_6500":
                return IncellConstants.MIN_ICS_VERSION_BLUEFIN;
            case "cytell_utility":
                return IncellConstants.MIN_ICS_VERSION_LYNX;
            case "cytell_analyzer":
                return IncellConstants.MIN_ICS_VERSION_BEARCUB;
            default:
                return IncellConstants.MIN_ICS_VERSION_BOXER;
        }
    }

    public void disconnectScanner()
    {
        stopICSPollingThread();
        if (m_ICCommands != null)
        {
            try
            {
                m_ICCommands.close();
            }
            catch (IOException e)
            {
                Debug.warn(this, "Error closing the scanner connection", e);
            }
            m_ICCommands = null;
        }
    }

    /**
     * Polls the instrument's status until stopped or the connection is lost.
     */
    public synchronized void startICSPollingThread()
    {
        if (m_PollingThread != null)
        {
            return;
        }
        m_PollingThread = new Thread(() ->
        {
            while (!Thread.currentThread().isInterrupted() && isOnLine())
            {
                try
                {
                    Thread.sleep(POLLING_PERIOD_MS);
                    if (!m_IsHighPerformanceThreading)
                    {
                        refresh();
                    }
                }
                catch (InterruptedException e)
                {
                    return;
                }
                catch (IOException e)
                {
                    recoverFromException(e);
                    return;
                }
            }
        }, "ICSPollingThread");
        m_PollingThread.setDaemon(true);
        m_PollingThread.start();
    }

    /**
     * While on, the status polling pauses so that a quick series of images (the focus finder's)
     * has the instrument to itself; each image refreshes the status anyway.
     */
    public void setHighPerformanceThreading(boolean highPerformance)
    {
        m_IsHighPerformanceThreading = highPerformance;
    }

    public synchronized void stopICSPollingThread()
    {
        if (m_PollingThread != null)
        {
            m_PollingThread.interrupt();
            m_PollingThread = null;
        }
    }

    /**
     * Reads the instrument's status into the instrument model.
     */
    public void refresh() throws IOException
    {
        Map<String, String> status = _commands().command("STATUS");
        m_CurrentLensId = Integer.parseInt(status.get("lens"));
        ICScanner.getSharedInstance().updateStatus(status);
    }

    /**
     * After a failed command: refreshes the model, or reports the scanner offline when the
     * connection is lost.
     */
    public void recoverFromException(Exception exception)
    {
        try
        {
            refresh();
        }
        catch (IOException e)
        {
            Debug.warn(this, "Lost the scanner connection", e);
            m_ICCommands = null;
            EventNotifier.notifyMainFrameRequest(2, "Scanner offline: " + e.getMessage(), null);
        }
    }

    /**
     * @return the lens in the light path, or null.
     */
    public ICLen getCurrentLens()
    {
        return ICScanner.getSharedInstance().getICLenList().getLensById(m_CurrentLensId);
    }

    /**
     * @return the scanner's lens settings by lens id.
     */
    public Map<Integer, LensIdMap> getLensIdMapList()
    {
        return m_LensIdMapList;
    }

    /**
     * Moves the lens into the light path.
     * @param wait when true the model is refreshed before returning.
     */
    public void setLens(int lensId, boolean wait)
    {
        try
        {
            _commands().command("LENS " + lensId);
            if (wait)
            {
                refresh();
            }
        }
        catch (IOException e)
        {
            Debug.warn(this, "Unable to set the lens " + lensId, e);
        }
    }

    /**
     * Opens the door with the plate out.
     */
    public void eject() throws IOException
    {
        _commands().command("EJECT");
        refresh();
    }

    /**
     * Takes the plate in and moves the stage to the position, in micrometres.
     */
    public void load(double x_um, double y_um, double retractZ_um) throws IOException
    {
        _commands().command("LOAD " + x_um + " " + y_um + " " + retractZ_um);
        refresh();
    }

    /**
     * Reads the door and load status; offline, the model keeps what it had.
     */
    public void loadStatus()
    {
        try
        {
            refresh();
        }
        catch (IOException e)
        {
            Debug.info(this, "Load status unknown: " + e.getMessage());
        }
    }

    /**
     * Finds the plate bottom with the laser and moves Z there.
     * @param wait when true the model is refreshed before returning.
     */
    public void performLaserAutoFocus(AcquisitionProtocol protocol, boolean wait) throws IOException
    {
        _commands().command("LAF");
        if (wait)
        {
            refresh();
        }
    }

    /**
     * Finds the plate bottom with the laser, imaging the channel, and moves Z there.
     */
    public void psLaserAutoFocus(ChannelSetupInfo info, int binningX, int binningY, double exposure_sec, double bottomThickness_um)
        throws IOException, CameraOutsideScanableAreaException
    {
        _requireScannableArea();
        LaserAutoFocusSetupUtil setup = LaserAutoFocusSetupUtil.getSharedInstance();
        if (setup.getStartZ_cc() == setup.getEndZ_cc())
        {
            setup.setDefaultParameters(null);
        }
        ICLen lens = getCurrentLens();
        double zShift = (lens != null) ? lens.getZShift() : 0;
        _commands().command("LAF " + (setup.getStartZ_cc() + zShift) + " " + (setup.getEndZ_cc() + zShift) + " " + setup.getZOffset_um()
            + " " + setup.getExpectedPeakNum() + " " + setup.getExpectedNumPeaks() + " " + setup.getPower_frac());
        refresh();
    }

    /**
     * Finds the channel's sharpest image within the range around the current Z and moves Z there.
     */
    public void justPsImageAF(ChannelSetupInfo info, double range_um, double exposure_sec, int binningX, int binningY)
        throws IOException, CameraOutsideScanableAreaException
    {
        _requireScannableArea();
        _commands().setFilters(info.getExFilterName(), info.getEmFilterName());
        _commands().command("IMAGEAF " + range_um + " " + exposure_sec);
        refresh();
    }

    /**
     * @return true while a scan runs; snapshots wait for it.
     */
    public boolean isScanInProcess()
    {
        return m_IsScanInProcess;
    }

    public void setScanInProcess(boolean scanInProcess)
    {
        m_IsScanInProcess = scanInProcess;
    }

    /**
     * @return the image of the last snapshot, or null.
     */
    public ScannerImage getScannerImage()
    {
        return m_ScannerImage;
    }

    public void addImageAcquirationEventListener(ImageAcquirationEventListener listener)
    {
        m_ImageListeners.add(listener);
    }

    public void removeImageAcquirationEventListener(ImageAcquirationEventListener listener)
    {
        m_ImageListeners.remove(listener);
    }

    /**
     * Takes an image of the channel with its filters and exposure, where the camera is, and tells
     * the image listeners.
     * @throws CameraOutsideScanableAreaException when the camera is not under a loaded plate; the
     *         user is told so.
     */
    public void justPsSnapShot(ChannelSetupInfo info, CameraRoiSettings roi, int binningX, int binningY)
        throws IOException, CameraOutsideScanableAreaException
    {
        _requireScannableArea();
        _commands().setFilters(info.getExFilterName(), info.getEmFilterName());
        _takeImage("SNAP " + info.getExposure_sec() + " " + binningX + " " + roi.getRows() + " " + roi.getColumns());
    }

    private void _takeImage(String command) throws IOException
    {
        ICCommands.ScanResponse response;
        try
        {
            ScanResponseManager.getInstance().requestSent();
        }
        catch (InterruptedException e)
        {
            throw new IOException("Interrupted while waiting for the scanner", e);
        }
        try
        {
            response = _commands().image(command);
        }
        finally
        {
            ScanResponseManager.getInstance().responseReceived();
        }
        try
        {
            m_ScannerImage = new ScannerImage(response.getMeta(), response.getPixels());
        }
        catch (InvalidFileFormatException e)
        {
            throw new IOException("The scanner sent an unreadable image", e);
        }
        refresh();
        for (ImageAcquirationEventListener listener : m_ImageListeners)
        {
            listener.imageAcquirationStatusChanged(new ImageAcquirationEvent(this, ImageAcquirationEvent.EID_SNAP_SHOT_FINISHED, 1));
        }
    }

    /**
     * Takes a dark image (shutter closed) with the channel's filters and exposure, where the
     * camera is, and tells the image listeners.
     * @throws CameraOutsideScanableAreaException when the camera is not under a loaded plate; the
     *         user is told so.
     */
    public void justCamDark(ChannelSetupInfo info) throws IOException, CameraOutsideScanableAreaException
    {
        _requireScannableArea();
        _commands().setFilters(info.getExFilterName(), info.getEmFilterName());
        _takeImage("DARK " + info.getExposure_sec() + " " + ICScanner.getSharedInstance().getBinning());
    }

    /**
     * Moves the camera to the position, then takes an image of the channel there.
     */
    public void justRetakePsSnapShot(ChannelSetupInfo info, int binningX, int binningY, Double x_cc, Double y_cc, Double z_cc,
        Double latchZ, Double roughZ, Double fineZ) throws IOException, CameraOutsideScanableAreaException
    {
        ICSController controller = ICSController.getSharedInstance();
        if ((x_cc != null && y_cc != null && !controller.moveToXY(x_cc, y_cc)) || (z_cc != null && !controller.moveToZ(z_cc)))
        {
            throw new IOException("The scanner did not move to the snapshot position");
        }
        justPsSnapShot(info, ICScanner.getSharedInstance().getCamera().getRoiValue(), binningX, binningY);
    }

    /**
     * Moves the polychroic mirror into the light path.
     */
    public void setPolychroic(ICPolychroicMirror mirror) throws IOException
    {
        _commands().command("POLYCHROIC " + mirror.getName());
    }

    /**
     * Turns the lens's spherical aberration correction collar to the setting, in the lens's collar
     * units.
     * @param wait when true the model is refreshed before returning.
     * @return true when the instrument took the setting.
     */
    public boolean setCorrectionCollarPosition(int lensId, float value, boolean wait)
    {
        try
        {
            _commands().command("COLLAR " + lensId + " " + value);
            ICLen lens = ICScanner.getSharedInstance().getICLenList().getLensById(lensId);
            if (lens != null)
            {
                lens.setCurrentSACValue(value);
            }
            if (wait)
            {
                refresh();
            }
            return true;
        }
        catch (IOException e)
        {
            Debug.warn(this, "Unable to set the correction collar of lens " + lensId, e);
            return false;
        }
    }

    /**
     * @return the setup of the next scan, which the main window fills from the current protocol.
     */
    public ScanSetupInfo getScanSetupInfo()
    {
        return m_ScanSetupInfo;
    }

    /**
     * @return true when the instrument is licensed for edge confocal imaging.
     */
    public boolean isEdgeConfocalLicensed()
    {
        try
        {
            return Boolean.parseBoolean(_commands().command("LICENSE edgeconfocal").get("licensed"));
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Reads the instrument's aperture (galvo) calibrations again, which the scans use.
     */
    public void refreshGalvoCoordMap() throws IOException
    {
        m_GalvoCoordMap = _commands().galvoGetAgsCoords();
    }

    /**
     * @return the aperture calibrations as last read, by GalvoKey string.
     */
    public HashMap<String, GalvoCoords> getGalvoCoordMap()
    {
        return m_GalvoCoordMap;
    }

    private void _requireScannableArea() throws CameraOutsideScanableAreaException
    {
        if (!ICScanner.getSharedInstance().isCameraInScannableArea())
        {
            EventNotifier.notifyMainFrameRequest(3, "Cannot take an image", "The plate is not within the scannable area");
            throw new CameraOutsideScanableAreaException("The camera is outside the scannable area");
        }
    }

    private ICCommands _commands() throws IOException
    {
        ICCommands commands = m_ICCommands;
        if (commands == null)
        {
            throw new IOException("The scanner is offline");
        }
        return commands;
    }

    private void _readConfiguration(Map<String, String> config)
    {
        ICScanner scanner = ICScanner.getSharedInstance();
        _readFilters(scanner.getFilterSet().getExFilterWheel(), config.get("ex"));
        _readFilters(scanner.getFilterSet().getEmFilterWheel(), config.get("em"));
        scanner.getICLenList().getLensList().clear();
        m_LensIdMapList.clear();
        for (String id : config.get("lenses").split(","))
        {
            ICLen lens = new ICLen();
            lens.setId(Integer.parseInt(id));
            DeltaVisionObjectiveLensConfigInfo info = BoxerConfigEngine.getSharedInstance().getDeltaVisionObjectiveLensConfigEngine().getDeltaVisionObjectiveLensConfigInfoById(lens.getId(), true);
            if (info != null)
            {
                lens.setName(info.getDescription());
                lens.setMagnification(info.getMagnification());
                lens.setNA(info.getNumericalAperture());
                lens.setWorkingDistance_um(1000.0 * info.getWorkingDistance_mm());
                lens.setImmersionType(info.getImmersionType());
            }
            _readCollar(lens, config.get("sac"));
            scanner.getICLenList().getLensList().add(lens);
            LensIdMap map = new LensIdMap();
            map.setLensId(lens.getId());
            m_LensIdMapList.put(lens.getId(), map);
        }
        // The objective boxes offer only the lenses the instrument has.
        BoxerConfigEngine.getSharedInstance().getDeltaVisionObjectiveLensConfigEngine().filterLens(scanner.getICLenList());
        scanner.getCamera().setSensor(Integer.parseInt(config.get("rows")), Integer.parseInt(config.get("cols")),
            Float.parseFloat(config.get("pixel")), Integer.parseInt(config.get("maxvalue")));
        scanner.getICLiquidHandling().setHasImmersionAccess(Boolean.parseBoolean(config.get("immersion")));
        scanner.getSlide().setScanBounds_sc(Double.parseDouble(config.get("xmin")), Double.parseDouble(config.get("xmax")),
            Double.parseDouble(config.get("ymin")), Double.parseDouble(config.get("ymax")), Double.parseDouble(config.get("zmin")),
            Double.parseDouble(config.get("zmax")));
        scanner.getCamera().setMaxBinning(Integer.parseInt(config.getOrDefault("maxbinning", "1")));
        scanner.getICPolychroicMirrorList().setMirrors(config.get("polychroics").split(","));
        scanner.getICLiquidHandling().setHasLiquidHandling(
            Boolean.parseBoolean(config.get("liquid")) && BaseApplication.getInstance().mayHaveLiquidHandling());
    }

    /**
     * Reads the lens's correction collar range, from entries "id:min:max:unitMultiplier"; a lens
     * without an entry has no collar.
     */
    private void _readCollar(ICLen lens, String collars)
    {
        for (String entry : (collars != null) ? collars.split(",") : new String[0])
        {
            String[] parts = entry.split(":");
            if (parts.length == 4 && Integer.parseInt(parts[0]) == lens.getId())
            {
                lens.setSACCollarRangeMin(Float.parseFloat(parts[1]));
                lens.setSACCollarRangeMax(Float.parseFloat(parts[2]));
                lens.setSACCollarUnitMultiplier(Integer.parseInt(parts[3]));
                lens.setSACCollarRangeHasBeenDefined(true);
            }
        }
    }

    private void _readFilters(ICFilterWheel wheel, String filters)
    {
        wheel.clear();
        for (String entry : filters.split(","))
        {
            String[] parts = entry.split(":");
            ICFilter filter = new ICFilter();
            filter.setFilterName(parts[0]);
            filter.setWaveLength_nm(Float.parseFloat(parts[1]));
            wheel.addFilter(filter);
        }
    }
}
