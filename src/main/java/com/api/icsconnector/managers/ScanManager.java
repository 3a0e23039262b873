package com.api.icsconnector.managers;

import com.api.applications.boxer.IncellConstants;
import com.api.applications.boxer.adapters.iatia.exception.IatiaImagingException;
import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigInfo;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.data.protocoldesign.ObjectiveLensInfo;
import com.api.applications.boxer.data.protocoldesign.OffsetPoint;
import com.api.applications.boxer.data.protocoldesign.PhaseContrastDIC;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.MainFrameEvent;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.applications.boxer.utils.LaserAutoFocusSetupUtil;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.icsconnector.ICSController;
import com.api.icsconnector.communications.ICCommands;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.data.LensIdMap;
import com.api.icsconnector.data.PanelScanResponseMetaInfo;
import com.api.icsconnector.data.ScanSetupInfo;
import com.api.icsconnector.data.WellInfo;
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

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client's link to the scanner: connects to the instrument named by the settings, refuses an
 * instrument controller older than the running product needs, fills the instrument model, polls
 * its status and sends the stage, lens and load commands; and runs the scans of a protocol.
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
    private volatile boolean m_IsScanInProcess = false;
    private ScannerImage m_ScannerImage = null;
    private List<ImageAcquirationEventListener> m_ImageListeners = new CopyOnWriteArrayList<>();
    private List<ActionListener> m_ScanListeners = new CopyOnWriteArrayList<>();
    private volatile boolean m_StopRequested = false;
    private Thread m_ScanThread = null;
    private File m_ScanStackFile = null;
    private boolean m_PreviewScan = false;
    private volatile boolean m_IsHighPerformanceThreading = false;
    private int m_ScanImageCount = 0;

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
            int minimum = _getMinimumIcsVersion();
            if (version < minimum)
            {
                commands.close();
                throw new IOException("The scanner controller version " + version + " is older than the required " + minimum);
            }
            m_ICCommands = commands;
            _readConfiguration(commands.command("CONFIG " + _optics()));
            _refresh();
            startICSPollingThread();
            EventNotifier.notifyMainFrameRequest(MainFrameEvent.STATUS_MESSAGE_REQUEST, "Scanner online: " + settings.getScannerHostname(), null);
        }
        catch (IOException e)
        {
            m_ICCommands = null;
            EventNotifier.notifyMainFrameRequest(MainFrameEvent.STATUS_MESSAGE_REQUEST, "Scanner offline: " + e.getMessage(), null);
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
    private static int _getMinimumIcsVersion()
    {
        switch (BaseApplication.getInstance().getClass().getSimpleName())
        {
            case "Mark2":
                return IncellConstants.MIN_ICS_VERSION_MARK2;
            case "Mahi":
                return IncellConstants.MIN_ICS_VERSION_MAHI;
            case "Blink":
                return IncellConstants.MIN_ICS_VERSION_BLINK;
            case "BlueFin":
                return IncellConstants.MIN_ICS_VERSION_BLUEFIN;
            case "Lynx":
                return IncellConstants.MIN_ICS_VERSION_LYNX;
            case "BearCub":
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
            EventNotifier.notifyMainFrameRequest(MainFrameEvent.STATUS_MESSAGE_REQUEST, "Scanner offline", null);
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
                        _refresh();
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
     * Reads the instrument's status into the instrument model, or reports the scanner offline when
     * the connection is lost.
     */
    public void refresh()
    {
        try
        {
            _refresh();
        }
        catch (IOException e)
        {
            Debug.warn(this, "Lost the scanner connection", e);
            m_ICCommands = null;
            EventNotifier.notifyMainFrameRequest(MainFrameEvent.STATUS_MESSAGE_REQUEST, "Scanner offline: " + e.getMessage(), null);
        }
    }

    private void _refresh() throws IOException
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
        refresh();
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
                _refresh();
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
        _refresh();
    }

    /**
     * Takes the plate in and moves the stage to the position, in micrometres.
     */
    public void load(double x_um, double y_um, double retractZ_um) throws IOException
    {
        _commands().command("LOAD " + x_um + " " + y_um + " " + retractZ_um);
        _refresh();
    }

    /**
     * Reads the door and load status; offline, the model keeps what it had.
     */
    public void loadStatus()
    {
        try
        {
            _refresh();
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
            _refresh();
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
        _refresh();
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
        _refresh();
    }

    /**
     * @return true while a scan runs; snapshots wait for it.
     */
    public boolean isScanInProcess()
    {
        return m_IsScanInProcess;
    }

    /**
     * Sets whether a scan runs and tells the scan listeners ("scan_started" or "scan_ended").
     */
    public void setScanInProcess(boolean scanInProcess)
    {
        m_IsScanInProcess = scanInProcess;
        m_ScanImageCount = 0;
        for (ActionListener listener : m_ScanListeners)
        {
            listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, scanInProcess ? "scan_started" : "scan_ended"));
        }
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
        _snapShot(info, roi, binningX);
    }

    /**
     * Takes an image as justPsSnapShot does.
     * @return the instrument's answer: the image's meta lines and pixels.
     */
    private ICCommands.ScanResponse _snapShot(ChannelSetupInfo info, CameraRoiSettings roi, int binningX) throws IOException, CameraOutsideScanableAreaException
    {
        _requireScannableArea();
        _commands().setFilters(info.getExFilterName(), info.getEmFilterName());
        return _takeImage("SNAP " + info.getExposure_sec() + " " + binningX + " " + roi.getRows() + " " + roi.getColumns());
    }

    /**
     * Sends the image command, keeps the image and tells the image listeners.
     * @return the instrument's answer: the image's meta lines and pixels.
     */
    private ICCommands.ScanResponse _takeImage(String command) throws IOException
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
        _refresh();
        // While a scan runs, the acquisition display is shown every refresh-rate-th image only.
        if (isScanInProcess() && ++m_ScanImageCount % PerformanceManager.getSharedInstance().getRefreshRate() != 0)
        {
            return response;
        }
        for (ImageAcquirationEventListener listener : m_ImageListeners)
        {
            listener.imageAcquirationStatusChanged(new ImageAcquirationEvent(this, ImageAcquirationEvent.EID_SNAP_SHOT_FINISHED, 1));
        }
        return response;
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
     * units; a lens without a collar range is sent nothing.
     * @param wait when true the model is refreshed before returning.
     * @return true when the instrument took the setting.
     */
    public boolean setCorrectionCollarPosition(int lensId, float value, boolean wait)
    {
        ICLen lens = ICScanner.getSharedInstance().getICLenList().getLensById(lensId);
        if (lens == null || !lens.isSACCollarRangeDefined())
        {
            return false;
        }
        try
        {
            _commands().command("COLLAR " + lensId + " " + value);
            lens.setCurrentSACValue(value);
            if (wait)
            {
                _refresh();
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
     * Names the folder a run writes its image stack into, in the base folder: the protocol name,
     * then the annotation when there is one, then by the folder style "DATETIME" the date and time
     * ("yyyy.MM.dd.HH.mm", numbered as by "UNIQUE" when an earlier run of that minute has the
     * folder), "UNIQUE" the first number that gives a new folder, "SCRATCH" nothing (the same
     * folder every run, its earlier data overwritten).
     */
    public static File getStackFolder(File baseFolder, String protocolName, String annotation, String folderStyle)
    {
        String name = protocolName + (annotation.isEmpty() ? "" : "_" + annotation);
        if ("DATETIME".equals(folderStyle))
        {
            name += "_" + new SimpleDateFormat("yyyy.MM.dd.HH.mm").format(new Date());
            if (!new File(baseFolder, name).exists())
            {
                return new File(baseFolder, name);
            }
        }
        if ("SCRATCH".equals(folderStyle))
        {
            return new File(baseFolder, name);
        }
        int number = 1;
        while (new File(baseFolder, name + "_" + number).exists())
        {
            number++;
        }
        return new File(baseFolder, name + "_" + number);
    }

    /**
     * Names an image's TIFF file by the naming convention of the preferences, e.g. "A - 01(fld 01
     * wv DAPI - DAPI).tif", "A_01_fld_01_wv_DAPI_DAPI.tif" or "A - 1(fld 1 wv DAPI - DAPI).tif";
     * the Z section and time point are added when the channel or protocol has several. The plate ID,
     * when given, goes first.
     *
     * @param field from 0; the name counts from 1, as do z and time
     */
    private static String _getImageFileName(String plateID, String well, int field, Wavelength channel, int z, int time, int timePoints)
    {
        PreferenceConfigInfo.FileNamingConvention convention = BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo().getUserFileNamingConvention();
        String number = (convention == PreferenceConfigInfo.FileNamingConvention.COMPACT) ? "%d" : "%02d";
        String row = well.replaceFirst("[0-9]+$", "");
        int column = Integer.parseInt(well.substring(row.length()));
        String zPart = (channel.getNumZ_steps(false) > 1) ? String.format(" z " + number, z + 1) : "";
        String tPart = (timePoints > 1) ? String.format(" t " + number, time + 1) : "";
        String name = String.format("%s - " + number + "(fld " + number + " wv %s - %s%s%s)", row, column, field + 1, channel.getExFilterName(),
            channel.getEmFilterName(), zPart, tPart);
        if (convention == PreferenceConfigInfo.FileNamingConvention.ALPHANUM)
        {
            name = name.replaceAll("[^A-Za-z0-9]+", "_").replaceAll("_$", "");
        }
        return ((plateID == null || plateID.isEmpty()) ? "" : plateID + "_") + name + ".tif";
    }

    /**
     * Starts scanning the protocol in a thread of its own: for each time point, selected well,
     * field (minus the excluded ones), channel and Z section it moves the stage, focuses as the
     * protocol says and takes the image, which ScanResponseManager writes into a new image stack.
     * A preview takes one field per well into the user temp folder. stopScan ends it after the
     * current image.
     *
     * @param stackFolder the folder of the image stack; made when missing, emptied of an earlier
     *                    stack for a scratch folder
     * @param plateID     put before each TIFF file name; null or empty for none
     * @return the image-stack file the scan writes
     * @throws IOException when the scanner is offline or the folder cannot be written; nothing is
     *                     written then
     * @throws CameraOutsideScanableAreaException when the camera is not within the scannable
     *                     area; the user is told so and nothing is written
     */
    public File startScan(final AcquisitionProtocol protocol, File stackFolder, final String plateID, final boolean preview)
        throws IOException, CameraOutsideScanableAreaException
    {
        _commands();
        _requireScannableArea();
        if (isScanInProcess())
        {
            throw new IOException("A scan is running");
        }
        if (protocol.getDevice() == null || protocol.getPlateMap().getAcquisitionMap().getWells().isEmpty() || protocol.getWavelengths().isEmpty())
        {
            throw new IOException("The protocol selects no wells or channels to scan");
        }
        stackFolder.mkdirs();
        final File stackFile = new File(stackFolder, (preview ? "Preview" : protocol.getNameP()) + ".xdce");
        File[] earlier = stackFolder.listFiles((folder, name) -> name.endsWith(".tif") || name.endsWith(".xdce"));
        for (File file : (earlier != null) ? earlier : new File[0])
        {
            file.delete();
        }
        final Date started = new Date();
        ImageStackConfig.createFile(stackFile, protocol, started);
        m_ScanStackFile = stackFile;
        m_PreviewScan = preview;
        m_StopRequested = false;
        setScanInProcess(true);
        m_ScanThread = new Thread(() -> _scan(protocol, stackFile, plateID, preview, started), "ScanThread");
        m_ScanThread.start();
        return stackFile;
    }

    /**
     * Starts taking snapshots of the channel, one after the other, until stopScan.
     */
    public void startContinuous(final ChannelSetupInfo info, final int binning) throws IOException, CameraOutsideScanableAreaException
    {
        _commands();
        _requireScannableArea();
        m_StopRequested = false;
        m_ScanStackFile = null;
        setScanInProcess(true);
        m_ScanThread = new Thread(() ->
        {
            int images = 0;
            String end = null;
            try
            {
                while (!m_StopRequested)
                {
                    _snapShot(info, ICScanner.getSharedInstance().getCamera().getRoiValue(), binning);
                    EventNotifier.notifyMainFrameRequest(MainFrameEvent.STATUS_MESSAGE_REQUEST, "Continuous acquisition: image " + (++images), null);
                }
            }
            catch (IOException | CameraOutsideScanableAreaException e)
            {
                Debug.warn(this, "Continuous acquisition ended", e);
                end = "Continuous acquisition ended: " + e.getMessage();
            }
            finally
            {
                setScanInProcess(false);
                EventNotifier.notifyMainFrameRequest(MainFrameEvent.STATUS_MESSAGE_REQUEST, (end != null) ? end : "Continuous acquisition stopped after " + images + " images", null);
            }
        }, "ContinuousThread");
        m_ScanThread.start();
    }

    /**
     * Ends the scan after the image being taken; the images taken so far are kept.
     */
    public void stopScan()
    {
        m_StopRequested = true;
    }

    /**
     * Waits until the scan has ended and its images are written.
     */
    public void waitForScanEnd() throws InterruptedException
    {
        Thread thread = m_ScanThread;
        if (thread != null)
        {
            thread.join();
        }
    }

    /**
     * @return the image-stack file of the last scan, or null
     */
    public File getScanStackFile()
    {
        return m_ScanStackFile;
    }

    /**
     * @return true when the last scan started with startScan is a preview
     */
    public boolean isPreviewScan()
    {
        return m_PreviewScan;
    }

    /**
     * Listens for the start and the end of each scan (the commands "scan_started" and
     * "scan_ended", the source this manager), on the thread that starts or ends it.
     */
    public void addScanListener(ActionListener listener)
    {
        m_ScanListeners.add(listener);
    }

    private void _scan(AcquisitionProtocol protocol, File stackFile, String plateID, boolean preview, Date started)
    {
        String result = "Scan finished";
        long startTime = System.currentTimeMillis();
        try
        {
            ObjectiveLensInfo objective = protocol.getObjectiveLensInfo();
            if (objective != null && objective.getId() != m_CurrentLensId)
            {
                // A lens the scanner refuses ends the scan instead of scanning with another lens.
                _commands().command("LENS " + objective.getId());
                _refresh();
            }
            ImageStackConfig.setAcquiredImageStack(ImageStackConfig.readFile(stackFile));
            List<OffsetPoint> points = new ArrayList<>(protocol.getPlateMap().getAcquisitionMode().getFieldOffsets().getOffset_point());
            if (points.isEmpty())
            {
                points.add(new OffsetPoint(0, 0));
            }
            int timePoints = preview ? 1 : protocol.getPlateMap().getTimeSchedule().findNumberOfTimePoints();
            int total = 0;
            for (Wavelength channel : protocol.getWavelengths())
            {
                total += channel.getNumZ_steps(false);
            }
            total *= timePoints * protocol.getPlateMap().getAcquisitionMap().getWells().size() * (preview ? 1 : points.size());
            int taken = 0;
            EventNotifier.notifyMainFrameRequest(MainFrameEvent.SET_PROGRESS_BAR_VISIBILITY, Boolean.TRUE, null);
            scan:
            for (int time = 0; time < timePoints; time++)
            {
                for (String well : protocol.getPlateMap().getAcquisitionMap().getWells())
                {
                    String label = WellInfo.wellIdToWellLabel(well);
                    WellInfo center = protocol.getDevice().getWellMap().get(label);
                    if (center == null)
                    {
                        throw new IOException("The device has no well " + well);
                    }
                    List<Integer> fields = protocol.getPlateMap().getAcquisitionMap().getIncludedFields(WellInfo.wellLabelToRow(label), WellInfo.wellLabelToColumn(label),
                        points.size());
                    for (int field : preview ? fields.subList(0, Math.min(1, fields.size())) : fields)
                    {
                        OffsetPoint point = points.get(field);
                        if (!ICSController.getSharedInstance().moveToXY(center.getCenterPositionX_um() + point.getX(), center.getCenterPositionY_um() + point.getY()))
                        {
                            throw new IOException("The stage did not move to well " + label + " field " + (field + 1));
                        }
                        double focus = _focus(protocol);
                        for (int c = 0; c < protocol.getWavelengths().size(); c++)
                        {
                            Wavelength channel = protocol.getWavelengths().get(c);
                            boolean phase = "Phase Contrast".equals(channel.getImageModeName()) || "DIC".equals(channel.getImageModeName());
                            int zSections = phase ? 1 : channel.getNumZ_steps(false);
                            ICLen lens = getCurrentLens();
                            double step = channel.getZ_step_um();
                            for (int z = 0; z < zSections; z++)
                            {
                                if (m_StopRequested)
                                {
                                    result = "Scan stopped";
                                    break scan;
                                }
                                double zPosition = focus + channel.getFocusOffset_um() + (z - (phase ? 0 : channel.getZ_start_index())) * step;
                                if (!ICSController.getSharedInstance().moveToZ(ICCommands.clipZCoord_cc(zPosition, ICScanner.getSharedInstance().getSlide(), lens)))
                                {
                                    throw new IOException("The stage did not move to Z " + zPosition);
                                }
                                if (phase)
                                {
                                    _takePhaseImage(protocol, stackFile, plateID, label, field, c, time, timePoints, zPosition, step);
                                }
                                else
                                {
                                    _takeScanImage(protocol, stackFile, plateID, label, field, c, z, time, timePoints);
                                }
                                taken++;
                                EventNotifier.notifyMainFrameRequest(MainFrameEvent.SET_PROGRESS_BAR_VALUE, 100 * taken / total, null);
                                EventNotifier.notifyMainFrameRequest(MainFrameEvent.STATUS_MESSAGE_REQUEST, String.format("Scanning %s: well %s, field %d, %s, image %d of %d", protocol.getNameP(), label,
                                    field + 1, channel.getName(), taken, total), null);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Debug.warn(this, "The scan failed", e);
            result = "Scan failed: " + e.getMessage();
            EventNotifier.notifyMainFrameRequest(MainFrameEvent.EX_STATUS_MESSAGE_REQUEST, "Scan Failed", e.getMessage());
        }
        finally
        {
            try
            {
                while (ScanResponseManager.getInstance().getPendingSaveCount() > 0)
                {
                    Thread.sleep(10);
                }
                ImageStackConfig.finishFile(stackFile, started, new Date());
                ImageStackConfig.setAcquiredImageStack(ImageStackConfig.readFile(stackFile));
            }
            catch (Exception e)
            {
                Debug.warn(this, "Cannot finish the image stack " + stackFile, e);
            }
            Debug.info(this, "Scan Time ########### dt=" + (System.currentTimeMillis() - startTime));
            EventNotifier.notifyMainFrameRequest(MainFrameEvent.SET_PROGRESS_BAR_VISIBILITY, Boolean.FALSE, null);
            EventNotifier.notifyMainFrameRequest(MainFrameEvent.STATUS_MESSAGE_REQUEST, result + ": " + stackFile, null);
            setScanInProcess(false);
        }
    }

    /**
     * Focuses as the protocol says: with the laser autofocus, the software autofocus on the first
     * channel from the initial Z, or at the initial Z.
     * @return the focus Z in client coordinates
     */
    private double _focus(AcquisitionProtocol protocol) throws IOException, CameraOutsideScanableAreaException
    {
        if (protocol.getLaserAutoFocus().isEnabled())
        {
            performLaserAutoFocus(protocol, true);
        }
        else
        {
            if (!ICSController.getSharedInstance().moveToZ(protocol.getSoftwareAutofocus().getInitFocus_cc()))
            {
                throw new IOException("The stage did not move to the initial focus");
            }
            if (protocol.getSoftwareAutofocus().isEnabled())
            {
                Wavelength channel = protocol.getWavelengths().get(0);
                ICLen lens = getCurrentLens();
                justPsImageAF(_channelSetup(channel, 0), 20 * ((lens != null) ? lens.getDepthOfField_um() : 1.0), channel.getExposure_sec(), 1, 1);
            }
        }
        return ICScanner.getSharedInstance().getCamera().getCameraPositionZ_cc();
    }

    private void _takeScanImage(AcquisitionProtocol protocol, File stackFile, String plateID, String well, int field, int c, int z, int time, int timePoints)
        throws IOException, CameraOutsideScanableAreaException
    {
        ICCommands.ScanResponse response = _snapShot(_channelSetup(protocol.getWavelengths().get(c), c), protocol.getCamera().getRoiValue(),
            protocol.getCamera().getBinningValue());
        _keepImage(protocol, stackFile, plateID, well, field, c, z, time, timePoints, response, m_ScannerImage, response.getPixels());
    }

    /**
     * Takes the channel's images below, at and above the focus and computes its phase-contrast or
     * DIC image from them with PhaseContrastDIC.
     */
    private void _takePhaseImage(AcquisitionProtocol protocol, File stackFile, String plateID, String well, int field, int c, int time, int timePoints,
        double focus, double step) throws IOException, CameraOutsideScanableAreaException, IatiaImagingException, InvalidFileFormatException
    {
        Wavelength channel = protocol.getWavelengths().get(c);
        int binning = protocol.getCamera().getBinningValue();
        ICLen lens = getCurrentLens();
        ICCommands.ScanResponse[] responses = new ICCommands.ScanResponse[3];
        for (int i = 0; i < 3; i++)
        {
            ICSController.getSharedInstance().moveToZ(ICCommands.clipZCoord_cc(focus + (i - 1) * step, ICScanner.getSharedInstance().getSlide(), lens));
            responses[i] = _snapShot(_channelSetup(channel, c), protocol.getCamera().getRoiValue(), binning);
        }
        ScannerImage inFocus = new ScannerImage(responses[1].getMeta(), responses[1].getPixels());
        PhaseContrastDIC processor = new PhaseContrastDIC(protocol);
        processor.setImageGeometry(inFocus.getImageWidth(), inFocus.getImageHeight(), 16, _pixelSize(protocol), (lens != null) ? lens.getMagnification() : 1, step);
        processor.createImageProcessor();
        processor.setWavelength(channel.getExFilterWavelength_nm());
        processor.setNegativeZImage(responses[0].getPixels());
        processor.setInFocusImage(responses[1].getPixels());
        processor.setPositiveZImage(responses[2].getPixels());
        byte[] result = new byte[responses[1].getPixels().length];
        if ("DIC".equals(channel.getImageModeName()))
        {
            processor.getScaledDICResult(result, 16);
        }
        else
        {
            processor.getScaledPhaseResult(result, 16);
        }
        _keepImage(protocol, stackFile, plateID, well, field, c, 0, time, timePoints, responses[1], new ScannerImage(responses[1].getMeta(), result), result);
    }

    /**
     * @return the size of an image pixel on the sample, in micrometres
     */
    private float _pixelSize(AcquisitionProtocol protocol)
    {
        ICLen lens = getCurrentLens();
        return ICScanner.getSharedInstance().getCamera().getCCDPixelSizeX_um() * protocol.getCamera().getBinningValue() / ((lens != null) ? lens.getMagnification() : 1);
    }

    /**
     * Hands an image of the scan, with its parsed metadata, to ScanResponseManager to be written.
     */
    private void _keepImage(AcquisitionProtocol protocol, File stackFile, String plateID, String well, int field, int c, int z, int time, int timePoints,
        ICCommands.ScanResponse response, ScannerImage image, byte[] pixels)
    {
        Wavelength channel = protocol.getWavelengths().get(c);
        PanelScanResponseMetaInfo meta = new PanelScanResponseMetaInfo(response.getMeta(), getCurrentLens());
        meta.setChannelIndex(c);
        image.setWellID(well);
        image.setFieldIndex(field);
        image.setStagePositionZ_cc(meta.getAcquisitionZPosition_cc());
        ScanResponseManager.getInstance().handle(new ScanResponseManager.ScanImageJob(stackFile,
            _getImageFileName(plateID, well, field, channel, z, time, timePoints), well, field, c, z, time, image, pixels, meta, _pixelSize(protocol)));
    }

    private static ChannelSetupInfo _channelSetup(Wavelength channel, int index)
    {
        ChannelSetupInfo info = new ChannelSetupInfo(channel.getEmFilterName(), channel.getExFilterName(), channel.getExposure_sec());
        info.setChannelIndex(index);
        info.setFramesToAvg(channel.getFramesToAvg());
        info.setDOF_Factor(channel.getDOF_Factor());
        return info;
    }

    /**
     * Reads the instrument's aperture (galvo) calibrations again.
     */
    public void refreshGalvoCoordMap() throws IOException
    {
        _commands().galvoGetAgsCoords();
    }

    private void _requireScannableArea() throws CameraOutsideScanableAreaException
    {
        if (!ICScanner.getSharedInstance().isCameraInScannableArea())
        {
            EventNotifier.notifyMainFrameRequest(MainFrameEvent.EX_STATUS_MESSAGE_REQUEST, "Cannot take an image", "The plate is not within the scannable area");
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
