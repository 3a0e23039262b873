/*
 * Clicks wells on the plate viewer's drawing and checks the protocol's acquisition map. A click
 * adds a well that is not chosen and removes one that is. Well centres are turned into pixel
 * points with fit-to-bounds scaling and a 10-pixel margin.
 */
package com.api.applications.boxer.ui.panels.plateviewer;

import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.api.applications.boxer.AcquisitionTestBase;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.hardware.ICSlide;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;

import org.junit.jupiter.api.Test;

/**
 * The plate viewer chooses the wells a protocol scans.
 */
class PlateViewerPanelTest extends AcquisitionTestBase
{
    @Test
    void clickingAWellPutsItIntoTheScanAndAgainTakesItOut() throws Exception
    {
        PlateViewerPanel viewer = find(m_Window.getContentPane(), PlateViewerPanel.class, null);
        // The plate drawing is the component in the CENTER area of the viewer's BorderLayout.
        JComponent plate = (JComponent) ((BorderLayout) viewer.getLayout()).getLayoutComponent(BorderLayout.CENTER);
        // Read once, before any click, so the final check depends on this same list being updated
        // in place.
        List<String> wells = ProtocolConfig.getCurrentProtocol().getPlateMap().getAcquisitionMap().getWells();
        for (String label : new String[] { "B03", "A01", "B03" })
        {
            WellInfo well = ProtocolConfig.getCurrentProtocol().getDevice().getWellMap().get(label);
            ICSlide slide = ICScanner.getSharedInstance().getSlide();
            // Fits the slide's scan bounds into the component less 10 pixels on each side, using
            // the smaller scale so both axes fit.
            double scale = Math.min((plate.getWidth() - 20) / (slide.getScanBoundMaxX_sc() - slide.getScanBoundMinX_sc()),
                (plate.getHeight() - 20) / (slide.getScanBoundMaxY_sc() - slide.getScanBoundMinY_sc()));
            // Pixel = 10 + (well centre − bound minimum) × scale. The press below is one pixel to
            // the right of this point.
            int x = 10 + (int) ((well.getCenterPositionX_um() - slide.getScanBoundMinX_sc()) * scale);
            int y = 10 + (int) ((well.getCenterPositionY_um() - slide.getScanBoundMinY_sc()) * scale);
            onEdt(() -> plate.dispatchEvent(new MouseEvent(plate, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x + 1, y, 1, false)));
        }
        // B03 goes in and comes out again, leaving only A01.
        assertEquals(List.of("A01"), wells);
    }
}
