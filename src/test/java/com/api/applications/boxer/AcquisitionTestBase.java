package com.api.applications.boxer;

import com.api.applications.boxer.ui.components.BoxerToolBarData;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.nio.file.Path;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stubs.scanner.ScannerStandIn;

/**
 * Starts the scanner stand-in and Boxer connected to it, in the acquisition view.
 */
public abstract class AcquisitionTestBase
{
    @TempDir
    protected Path m_Dir;

    protected ScannerStandIn m_StandIn;
    protected BoxerAppWindow m_Window;

    @BeforeEach
    void startWithTheStandIn() throws Exception
    {
        m_StandIn = new ScannerStandIn(0, 26500);
        m_Window = TestStarts.start(Boxer::new, m_Dir, "scannerport=" + m_StandIn.getPort());
        TestStarts.onEdt(() -> BoxerToolBarData.getInstance().m_AcquisitionModeButton.doClick());
    }

    /**
     * Loads the plate with the toolbar's Load, which ends with the laser autofocus at the focus.
     */
    protected void loadPlate() throws Exception
    {
        AbstractButton eject = BoxerToolBarData.getInstance().m_EjectButton;
        TestStarts.onEdt(eject::doClick);
        TestStarts.waitFor(() -> "closed".equals(m_StandIn.getState().get("door")) && eject.isEnabled());
    }

    /**
     * @return the stand-in's Z position.
     */
    protected double standInZ()
    {
        return Double.parseDouble(m_StandIn.getState().get("z"));
    }

    @AfterEach
    void stop() throws Exception
    {
        TestStarts.stop();
        m_StandIn.close();
    }
}
