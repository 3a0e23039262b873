/*
 * Starts Boxer or BearCub against a ScannerStandIn given by its port. It checks whether
 * ScanManager comes online, what the status label says, and what the lens list and the toolbar
 * show. A second start on the port of a closed ScannerStandIn shows the offline case. A
 * ScannerStandIn built with 26289 instead of 26500 shows that Boxer refuses it while BearCub
 * accepts it. stop shuts the program after every test.
 */
package com.api.icsconnector.managers;

import static com.api.applications.boxer.TestStarts.find;
import static com.api.applications.boxer.TestStarts.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.applications.boxer.BearCub;
import com.api.applications.boxer.Boxer;
import com.api.applications.boxer.TestStarts;
import com.api.applications.boxer.ui.components.BoxerToolBarData;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.nio.file.Path;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.scanner.ScannerStandIn;

/**
 * The program connects at start to the scanner the settings name, and refuses an old one.
 */
class ScanManagerTest
{
    @TempDir
    Path m_Dir;

    @AfterEach
    void stop() throws Exception
    {
        TestStarts.stop();
    }

    private String _status(BoxerAppWindow window)
    {
        return find(window.getContentPane(), JLabel.class, "status").getText();
    }

    @Test
    void startsOnlineWithTheStandInAndOfflineWithoutIt() throws Exception
    {
        // The port is read back from the ScannerStandIn and passed in the scannerport argument.
        ScannerStandIn standIn = new ScannerStandIn(0, 26500);
        BoxerAppWindow window = start(Boxer::new, m_Dir, "scannerport=" + standIn.getPort());
        assertTrue(ScanManager.getSharedInstance().isOnLine());
        assertEquals("Scanner online: localhost", _status(window));
        // The lens list, seven entries, is filled from the connected scanner.
        assertEquals(7, com.api.icsconnector.hardware.ICScanner.getSharedInstance().getICLenList().getLensList().size());
        // A button with a parent has been placed on the toolbar; with BearCub below it has none.
        assertNotNull(BoxerToolBarData.getInstance().m_LiquidHandlingButton.getParent(), "the instrument and the program have it");
        assertFalse(ScanManager.getSharedInstance().isEdgeConfocalLicensed());
        // The ScannerStandIn closes before the restart, so the second start finds nothing on that
        // port and stays offline.
        standIn.close();
        TestStarts.stop();

        window = start(Boxer::new, m_Dir, "scannerport=" + standIn.getPort());
        assertFalse(ScanManager.getSharedInstance().isOnLine());
        assertEquals("Scanner offline", _status(window));
    }

    @Test
    void aControllerOlderThanTheProductNeedsIsRefused() throws Exception
    {
        ScannerStandIn old = new ScannerStandIn(0, 26289);
        start(Boxer::new, m_Dir, "scannerport=" + old.getPort());
        assertFalse(ScanManager.getSharedInstance().isOnLine());
        TestStarts.stop();

        // BearCub and Lynx need only 25482.
        start(BearCub::new, m_Dir, "scannerport=" + old.getPort());
        assertTrue(ScanManager.getSharedInstance().isOnLine());
        // Coming online is not enough for the button: under BearCub it has no parent.
        assertNull(BoxerToolBarData.getInstance().m_LiquidHandlingButton.getParent(), "the program may not have it");
        old.close();
    }
}
