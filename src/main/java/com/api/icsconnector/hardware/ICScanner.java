/*
 * Holds the one shared model of the instrument. ScanManager fills its parts from the CONFIG answer
 * once per connection, then passes each STATUS answer to updateStatus. updateStatus stores every
 * field first and only then fires an ICScannerEvent for each change in camera position, door state
 * or bottle volume. Listeners therefore see a complete model, and they run on the thread that
 * refreshed, usually the polling thread. The setters either send a command through ScanManager
 * when online or only stage a value for the next image.
 */
package com.api.icsconnector.hardware;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.events.ICScannerEvent;
import com.api.icsconnector.events.ICScannerListener;
import com.api.icsconnector.managers.ScanManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client's model of the instrument: camera, stage, filters, lenses, door and liquid handling,
 * as the instrument last reported them, and the hub of the listeners of its changes.
 */
public class ICScanner
{
    /**
     * The instance is created eagerly, so getSharedInstance never returns null and every part
     * exists before any configuration is read.
     */
    private static ICScanner s_Instance = new ICScanner();

    private ICCamera m_Camera = new ICCamera();
    private ICSlide m_Slide = new ICSlide();
    private ICFilterSet m_FilterSet = new ICFilterSet();
    private ICLenList m_ICLenList = new ICLenList();
    private ICLoadStatus m_LoadStatus = new ICLoadStatus();
    private ICPolychroicMirrorList m_ICPolychroicMirrorList = new ICPolychroicMirrorList();
    private ICLiquidHandling m_ICLiquidHandling = new ICLiquidHandling();
    /**
     * The list is copy-on-write so that listeners can be added from any thread while the polling
     * thread iterates over it, without locking.
     */
    private List<ICScannerListener> m_Listeners = new CopyOnWriteArrayList<>();
    private String m_ExFilterName;
    private String m_EmFilterName;

    public static ICScanner getSharedInstance()
    {
        return s_Instance;
    }

    public ICCamera getCamera()
    {
        return m_Camera;
    }

    public ICSlide getSlide()
    {
        return m_Slide;
    }

    public ICFilterSet getFilterSet()
    {
        return m_FilterSet;
    }

    public ICLenList getICLenList()
    {
        return m_ICLenList;
    }

    public ICPolychroicMirrorList getICPolychroicMirrorList()
    {
        return m_ICPolychroicMirrorList;
    }

    public ICLoadStatus getLoadStatus()
    {
        return m_LoadStatus;
    }

    public ICLiquidHandling getICLiquidHandling()
    {
        return m_ICLiquidHandling;
    }

    public void addScannerEventListener(ICScannerListener listener)
    {
        m_Listeners.add(listener);
    }

    /**
     * Tells the listeners of a change of the instrument's state.
     */
    public void fireScannerEvent(Object source, int eventID)
    {
        ICScannerEvent event = new ICScannerEvent(source, eventID);
        // The loop runs over a snapshot, so a listener added meanwhile misses this event. An
        // exception from a listener skips the remaining listeners and reaches updateStatus's
        // caller.
        for (ICScannerListener listener : m_Listeners)
        {
            listener.ScannerStatusChanged(event);
        }
    }

    /**
     * Takes the state of a status answer, and tells the listeners what changed.
     */
    public void updateStatus(Map<String, String> status)
    {
        // The keys x, y, z, exposure, wash and reagent must be present and numeric, or the parse
        // throws. A failure after some fields are stored leaves those fields already updated.
        double x = Double.parseDouble(status.get("x"));
        double y = Double.parseDouble(status.get("y"));
        double z = Double.parseDouble(status.get("z"));
        // The move flag must be taken here, because setCameraPosition_sc compares against the
        // values stored before it.
        boolean moved = m_Camera.setCameraPosition_sc(x, y, z);
        m_Camera.setExposure_sec(Double.parseDouble(status.get("exposure")));
        // The roi key is read only when binning is present, as two comma-separated integers. For
        // example, "512,256" passes 512 and 256 to CameraRoiSettings.
        if (status.containsKey("binning"))
        {
            String[] roi = status.get("roi").split(",");
            m_Camera.setBinningAndRoi(Integer.parseInt(status.get("binning")),
                new CameraRoiSettings(Integer.parseInt(roi[0]), Integer.parseInt(roi[1])));
        }
        m_ExFilterName = status.get("ex");
        m_EmFilterName = status.get("em");
        // Any door value other than exactly "open", including a missing one, counts as closed.
        boolean doorOpen = "open".equals(status.get("door"));
        boolean doorChanged = doorOpen != m_LoadStatus.isDoorOpen();
        m_LoadStatus.setIsDoorOpen(doorOpen);
        int wash = Integer.parseInt(status.get("wash"));
        int reagent = Integer.parseInt(status.get("reagent"));
        boolean washChanged = wash != m_ICLiquidHandling.getWashBottleCurrentVol_ul();
        boolean reagentChanged = reagent != m_ICLiquidHandling.getReagentBottleCurrentVol_ul();
        m_ICLiquidHandling.setWashBottleCurrentVol_ul(wash);
        m_ICLiquidHandling.setReagentBottleCurrentVol_ul(reagent);
        // Events fire only after every field is stored, so a listener that reads any part of the
        // model sees this status in full.
        if (moved)
        {
            fireScannerEvent(m_Camera, ICScannerEvent.EID_CAMERA_POSITION);
        }
        if (doorChanged)
        {
            fireScannerEvent(m_LoadStatus, ICScannerEvent.EID_LOAD_STATUS);
        }
        // The listeners take the bottle (ICLiquidHandling.LIQUID_HANDLING_SOURCE_*) as the source.
        if (washChanged)
        {
            // When the wash and reagent volumes both change in one status, listeners get two
            // separate events with the same id.
            fireScannerEvent(Integer.valueOf(ICLiquidHandling.LIQUID_HANDLING_SOURCE_WASH_BOTTLE), ICScannerEvent.EID_BOTTLE_VOLUME);
        }
        if (reagentChanged)
        {
            fireScannerEvent(Integer.valueOf(ICLiquidHandling.LIQUID_HANDLING_SOURCE_REAGENT_BOTTLE), ICScannerEvent.EID_BOTTLE_VOLUME);
        }
    }

    /**
     * @return true when a plate or slide is loaded and the camera is within its scannable area: the
     *         stage's scan bounds and, there, the current protocol's device.
     */
    public boolean isCameraInScannableArea()
    {
        // These getters return the stored values without a lens shift, so the comparison below
        // uses the reported X and Y.
        double x = m_Camera.getCameraPositionX_cc();
        double y = m_Camera.getCameraPositionY_cc();
        // The chain stops at the first false test, so when offline or with the door open neither
        // the bounds nor the device are examined. The bounds are inclusive, and the float bounds
        // are widened to double.
        return ScanManager.getSharedInstance().isOnLine() && !m_LoadStatus.isDoorOpen() && x >= m_Slide.getScanBoundMinX_sc()
            && x <= m_Slide.getScanBoundMaxX_sc() && y >= m_Slide.getScanBoundMinY_sc() && y <= m_Slide.getScanBoundMaxY_sc()
            && _isOverDevice(x, y);
    }

    /**
     * @return true when the position is over the current device: within half a well pitch of its
     *         outer wells' (or slides') centres. A device of one well covers the stage.
     */
    private boolean _isOverDevice(double x, double y)
    {
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        // With no protocol, no device, or fewer than two wells there is no pitch to measure, so
        // any position within the stage bounds passes.
        if (protocol == null || protocol.getDevice() == null || protocol.getDevice().getWellMap().size() < 2)
        {
            return true;
        }
        // The pitch is the straight-line distance between the first two wells in the map's value
        // order, so it depends on that order. For wells 9000 apart the margin is 4500 around the
        // outer centres.
        List<WellInfo> wells = new ArrayList<>(protocol.getDevice().getWellMap().values());
        double halfPitch = Math.hypot(wells.get(1).getCenterPositionX_um() - wells.get(0).getCenterPositionX_um(),
            wells.get(1).getCenterPositionY_um() - wells.get(0).getCenterPositionY_um()) / 2;
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (WellInfo well : wells)
        {
            minX = Math.min(minX, well.getCenterPositionX_um());
            maxX = Math.max(maxX, well.getCenterPositionX_um());
            minY = Math.min(minY, well.getCenterPositionY_um());
            maxY = Math.max(maxY, well.getCenterPositionY_um());
        }
        // Example: centres from 14380 to 113380 in X with a half pitch of 4500 accept X from 9880
        // to 117880.
        return x >= minX - halfPitch && x <= maxX + halfPitch && y >= minY - halfPitch && y <= maxY + halfPitch;
    }

    /**
     * Moves the named excitation and emission filters into the light path; offline, nothing moves.
     */
    public void setFilters(String exFilterName, String emFilterName)
    {
        // Offline, the stored filter names are left as they are. They change only when a later
        // status reports different names.
        if (!ScanManager.getSharedInstance().isOnLine())
        {
            return;
        }
        try
        {
            // A failure is logged and not rethrown. The model's filter names still follow the last
            // status answer.
            ScanManager.getSharedInstance().getICCommands().setFilters(exFilterName, emFilterName);
        }
        catch (Exception e)
        {
            Debug.warn(this, "Unable to set the filters " + exFilterName + "/" + emFilterName, e);
        }
    }

    /**
     * @return the names of the excitation filters, by position on their wheel.
     */
    public List<String> getExFilterNameList()
    {
        return m_FilterSet.getExFilterWheel().getFilterNameList();
    }

    /**
     * @return the names of the emission filters, by position on their wheel.
     */
    public List<String> getEmFilterNameList()
    {
        return m_FilterSet.getEmFilterWheel().getFilterNameList();
    }

    /**
     * Puts the exposure, in seconds, on the instrument's camera; offline only the camera keeps it.
     */
    public void setExposureTime_sec(double exposure_sec)
    {
        // The camera keeps the value whether online or not. The next status answer then overwrites
        // it with what the instrument reports.
        m_Camera.setExposure_sec(exposure_sec);
        if (ScanManager.getSharedInstance().isOnLine())
        {
            try
            {
                // The double is sent in Java's default text form: 0.1 gives "EXPOSURE 0.1", and
                // 0.0001 gives "EXPOSURE 1.0E-4".
                ScanManager.getSharedInstance().getICCommands().command("EXPOSURE " + exposure_sec);
            }
            catch (Exception e)
            {
                Debug.warn(this, "Unable to set the exposure " + exposure_sec, e);
            }
        }
    }

    /**
     * @return the excitation filter in the light path, or null when unknown.
     */
    public ICFilter getCurrentExcitationFilter()
    {
        // The stored name is null until the first status answer, so this returns null until then.
        return m_FilterSet.getExFilterWheel().getFilterByName(m_ExFilterName);
    }

    /**
     * @return the emission filter in the light path, or null when unknown.
     */
    public ICFilter getCurrentEmissionFilter()
    {
        return m_FilterSet.getEmFilterWheel().getFilterByName(m_EmFilterName);
    }

    public int getBinning()
    {
        return m_Camera.getBinning();
    }

    /**
     * Stages the laser power of the excitation filter for the next image.
     */
    public void setLaserPower(String exFilterName, double power_frac)
    {
        // An unknown filter name is ignored: nothing is staged and no error is raised.
        ICFilter filter = m_FilterSet.getExFilterWheel().getFilterByName(exFilterName);
        if (filter != null)
        {
            filter.setLaserPower(power_frac);
        }
    }

    /**
     * Stages the number of open shutter rows for the next image.
     */
    public void setShutterRows(int rows)
    {
        m_Camera.setShutterRows(rows);
    }

    /**
     * Stages the edge confocal mode for the next image.
     */
    public void setEdgeConfocalMode(boolean edgeConfocalMode)
    {
        m_Camera.setEdgeConfocalMode(edgeConfocalMode);
    }
}
