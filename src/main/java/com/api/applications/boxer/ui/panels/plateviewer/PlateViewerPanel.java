/*
 * The panel registers with the scanner, the scan manager and the device property notifier, and
 * each of their events ends in refreshImage, which only repaints the inner PlateImage. All drawing
 * state is fetched fresh from shared singletons at paint time. PlateImage maps stage micrometres
 * to pixels through _scale and _pixel with a 10-pixel margin. It draws the scan bounds, the
 * device's wells with the scanned ones filled, the acquired stack's thumbnails and the camera
 * cross, in that order, so later items cover earlier ones. A mouse press on a well edits the
 * current protocol's acquisition well list and repaints.
 */
package com.api.applications.boxer.ui.panels.plateviewer;

import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.DeviceEvent;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.listeners.DeviceListener;
import com.api.applications.boxer.ui.components.PlateViewerInternalFrameToolBar3;
import com.api.applications.boxer.ui.components.userdefined.AcquisitionThumbnailToggleButton;
import com.api.applications.boxer.ui.components.userdefined.PlatesAndSlidesComboBox;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.utils.PanelDataCacheManager2;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.events.ICScannerEvent;
import com.api.icsconnector.events.ICScannerListener;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.hardware.ICSlide;
import com.api.icsconnector.managers.ScanManager;
import com.api.iwl.interfacedef.IImageViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The plate viewer of the acquisition view: the device's wells on the stage, the thumbnails of the
 * scan's images and where the camera is, with the stage toolbar, the plates-and-slides box and the
 * thumbnail size button.
 */
@SuppressWarnings("serial")
public class PlateViewerPanel extends JPanel implements IImageViewer, ICScannerListener, DeviceListener
{
    /**
     * The drawing surface; it keeps no state of its own, so a repaint is all a refresh needs.
     */
    private JComponent m_PlateImage = new PlateImage();

    public PlateViewerPanel(BoxerAppWindow mainFrame)
    {
        super(new BorderLayout());
        JPanel top = new JPanel(new BorderLayout());
        top.add(new PlateViewerInternalFrameToolBar3(mainFrame, this, this), BorderLayout.CENTER);
        JPanel device = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        device.add(new JLabel("Plate/Slide:"));
        device.add(new PlatesAndSlidesComboBox());
        device.add(new AcquisitionThumbnailToggleButton());
        top.add(device, BorderLayout.EAST);
        add(top, BorderLayout.NORTH);
        add(m_PlateImage, BorderLayout.CENTER);
        // The listeners are added once, here; scanner and scan events are moved onto the Swing
        // event thread with invokeLater before repainting, while device events repaint directly.
        ICScanner.getSharedInstance().addScannerEventListener(this);
        ScanManager.getSharedInstance().addScanListener(e -> SwingUtilities.invokeLater(() -> refreshImage(false)));
        EventNotifier.addPropertyListener(EventNotifier.DEVICE_PROPERTY, this);
    }

    /**
     * Draws the plate again.
     */
    public void refreshImage(boolean force)
    {
        // repaint only queues a paint of PlateImage, and several calls before it runs can result
        // in one paint.
        m_PlateImage.repaint();
    }

    @Override
    public void ScannerStatusChanged(ICScannerEvent event)
    {
        SwingUtilities.invokeLater(() -> refreshImage(false));
    }

    @Override
    public void deviceChanged(DeviceEvent event)
    {
        refreshImage(true);
    }

    /**
     * The stage to scale: the wells as circles, filled where the protocol scans them, and the
     * camera as a cross. Clicking a well adds it to the wells the protocol scans, or takes it out.
     */
    private static class PlateImage extends JComponent
    {
        PlateImage()
        {
            addMouseListener(new MouseAdapter()
            {
                @Override
                public void mousePressed(MouseEvent e)
                {
                    _toggleWell(e.getX(), e.getY());
                }
            });
        }

        /**
         * @return the micrometres of the stage per pixel drawn, or 0 when the stage is unknown
         */
        private double _scale(ICSlide slide)
        {
            // The scan bounds give the stage extent in micrometres; an empty or inverted range
            // yields 0, which every caller treats as nothing to draw or hit.
            double width_um = slide.getScanBoundMaxX_sc() - slide.getScanBoundMinX_sc();
            double height_um = slide.getScanBoundMaxY_sc() - slide.getScanBoundMinY_sc();
            // Ten pixels of margin on each side are taken off, and the smaller ratio is kept so
            // the whole stage fits: a 420 by 320 pixel component over a 100000 by 50000 um stage
            // gives min(400/100000, 300/50000) = 0.004 pixels per micrometre.
            return (width_um <= 0 || height_um <= 0) ? 0 : Math.min((getWidth() - 20) / width_um, (getHeight() - 20) / height_um);
        }

        /**
         * @return the pixel at which a stage position (X or Y) is drawn
         */
        private static int _pixel(double position_um, double boundMin_um, double scale)
        {
            // The 10 is the left or top margin; with a minimum bound of 0 and a scale of 0.004, a
            // position of 25000 um lands on pixel 10 + 100 = 110. The cast truncates toward zero.
            return 10 + (int) ((position_um - boundMin_um) * scale);
        }

        private void _toggleWell(int x, int y)
        {
            ICSlide slide = ICScanner.getSharedInstance().getSlide();
            AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
            double scale = _scale(slide);
            // Without a protocol, a device or a known stage size, there is nothing a press can
            // hit.
            if (protocol == null || protocol.getDevice() == null || scale <= 0)
            {
                return;
            }
            for (Map.Entry<String, WellInfo> well : protocol.getDevice().getWellMap().entrySet())
            {
                int wellX = _pixel(well.getValue().getCenterPositionX_um(), slide.getScanBoundMinX_sc(), scale);
                int wellY = _pixel(well.getValue().getCenterPositionY_um(), slide.getScanBoundMinY_sc(), scale);
                // A press within 4 pixels of a well centre in both X and Y hits that well, about
                // the size of the drawn circle; the first matching well in map order is the one
                // toggled.
                if (Math.abs(x - wellX) <= 4 && Math.abs(y - wellY) <= 4)
                {
                    List<String> wells = protocol.getPlateMap().getAcquisitionMap().getWells();
                    // remove reports whether the well was listed, so one press takes a scanned
                    // well out or puts an unscanned one in, changing the list the acquisition map
                    // returned.
                    if (!wells.remove(well.getKey()))
                    {
                        wells.add(well.getKey());
                    }
                    repaint();
                    return;
                }
            }
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            ICSlide slide = ICScanner.getSharedInstance().getSlide();
            double scale = _scale(slide);
            if (scale <= 0)
            {
                return;
            }
            Graphics2D g2 = (Graphics2D) g;
            g2.setColor(Color.DARK_GRAY);
            // The outline spans the whole scan bounds at scale, starting at the top-left margin.
            g2.drawRect(10, 10, (int) ((slide.getScanBoundMaxX_sc() - slide.getScanBoundMinX_sc()) * scale),
                (int) ((slide.getScanBoundMaxY_sc() - slide.getScanBoundMinY_sc()) * scale));
            AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
            IDevice device = (protocol != null) ? protocol.getDevice() : null;
            if (device != null)
            {
                g2.setColor(Color.GRAY);
                List<String> scanned = protocol.getPlateMap().getAcquisitionMap().getWells();
                for (Map.Entry<String, WellInfo> well : device.getWellMap().entrySet())
                {
                    int x = _pixel(well.getValue().getCenterPositionX_um(), slide.getScanBoundMinX_sc(), scale);
                    int y = _pixel(well.getValue().getCenterPositionY_um(), slide.getScanBoundMinY_sc(), scale);
                    // Only scanned wells are filled, but every well gets the ring; drawOval covers
                    // one pixel more than its width, so the 6 by 6 ring and the 7 by 7 dot cover
                    // the same 7 pixels.
                    if (scanned.contains(well.getKey()))
                    {
                        g2.fillOval(x - 3, y - 3, 7, 7);
                    }
                    g2.drawOval(x - 3, y - 3, 6, 6);
                }
                _paintThumbnails(g2, device, slide, scale);
            }
            // Drawn last so the camera's red cross stays on top of wells and thumbnails; its arms
            // reach 6 pixels each way from the centre.
            ICCamera camera = ICScanner.getSharedInstance().getCamera();
            int x = _pixel(camera.getCameraPositionX_cc(), slide.getScanBoundMinX_sc(), scale);
            int y = _pixel(camera.getCameraPositionY_cc(), slide.getScanBoundMinY_sc(), scale);
            g2.setColor(Color.RED);
            g2.drawLine(x - 6, y, x + 6, y);
            g2.drawLine(x, y - 6, x, y + 6);
        }

        /**
         * Draws over each well the thumbnail of the last image the scan took there, fitting the
         * well's share of the plate; a black box when thumbnails are off or not written yet.
         */
        private void _paintThumbnails(Graphics2D g2, IDevice device, ICSlide slide, double scale)
        {
            ImageStack stack = ImageStackConfig.getAcquiredImageStack();
            if (stack == null)
            {
                return;
            }
            // Keyed by the converted well label; images are put in stack order, so a later image
            // of a well replaces an earlier one and the last in the stack is kept.
            Map<String, Image> lastImages = new HashMap<>();
            for (Image image : stack.getImagesElement().getImageSet())
            {
                lastImages.put(WellInfo.wellIdToWellLabel(image.getWellLabel()), image);
            }
            List<WellInfo> wells = new ArrayList<>(device.getWellMap().values());
            // The pitch is the X distance between the first two wells in the map's value order, or
            // 9000 um when there are fewer than two wells.
            double pitch_um = (wells.size() > 1) ? Math.abs(wells.get(1).getCenterPositionX_um() - wells.get(0).getCenterPositionX_um()) : 9000;
            // The thumbnail side is 90% of the pitch in pixels, at least 4: a 9000 um pitch at a
            // scale of 0.004 gives (int) 32.4 = 32 pixels.
            int size = Math.max(4, (int) (0.9 * pitch_um * scale));
            for (Map.Entry<String, Image> entry : lastImages.entrySet())
            {
                // Images whose converted label matches no well of the device are not drawn.
                WellInfo well = device.getWellMap().get(entry.getKey());
                if (well == null)
                {
                    continue;
                }
                // Subtracting half the side centres the square on the well.
                int x = _pixel(well.getCenterPositionX_um(), slide.getScanBoundMinX_sc(), scale) - size / 2;
                int y = _pixel(well.getCenterPositionY_um(), slide.getScanBoundMinY_sc(), scale) - size / 2;
                // The thumbnail is found by the image's GUID and read from disk on every paint; a
                // null path or an unreadable file falls through to the black box.
                String path = PanelDataCacheManager2.getSharedInstance().getThumbnailImage(entry.getValue().getGuid(), false);
                BufferedImage thumbnail = null;
                try
                {
                    thumbnail = (path != null) ? ImageIO.read(new File(path)) : null;
                }
                catch (IOException e)
                {
                    // A read error is only logged, so painting carries on with the remaining
                    // wells.
                    Debug.warn(this, "Cannot read the thumbnail " + path, e);
                }
                if (thumbnail != null)
                {
                    g2.drawImage(thumbnail, x, y, size, size, null);
                }
                else
                {
                    g2.setColor(Color.BLACK);
                    g2.fillRect(x, y, size, size);
                }
            }
        }
    }
}
