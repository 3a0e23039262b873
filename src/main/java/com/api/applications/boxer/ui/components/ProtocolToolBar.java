/*
 * Lays out a non-floating toolbar from the buttons held by BoxerToolBarData. The order is file
 * buttons, a 50-pixel gap, focus and microscope buttons, another gap, hardware buttons, and run
 * buttons pushed to the right edge by glue. The optional buttons depend on application and scanner
 * capabilities checked once, while the toolbar is built. Later capability changes therefore
 * neither add nor remove buttons.
 */
package com.api.applications.boxer.ui.components;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.applications.BaseApplication;
import com.api.icsconnector.hardware.ICScanner;
import com.api.iwl.util.GuiUtil;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.JToolBar;

public class ProtocolToolBar extends JToolBar
{
    /**
     * The ...ButtonData class for this window.
     */
    private BoxerToolBarData m_Data = null;
    
    
    /**
     * Creates a new ProtocolToolBar object.
     */
    public ProtocolToolBar(BoxerAppWindow mainFrame)
    {
        // The data must be fetched before _buildToolBar, which reads its button fields.
        m_Data = BoxerToolBarData.getInstance();
        _buildToolBar();
    }

    
    /**
     * Builds the toolbar.
     */
    private void _buildToolBar()
    {
        setFloatable(false);
        setRollover(true);
        setBorder(GuiUtil.emptyBorder);

        _addSpace(4);
        add(m_Data.m_NewButton);
        add(m_Data.m_OpenButton);
        add(m_Data.m_SaveButton);

        _addSpace(50);
        add(m_Data.m_FocusFinderButton);
        // Each optional button from here on is decided by a capability check made only at build
        // time.
        if(BaseApplication.getInstance().hasLaserAF())
        {
            add(m_Data.m_LaserAutoFocusButton);
        }
        add(m_Data.m_SoftFocusButton);
        add(m_Data.m_MicroscopeModeButton);

        _addSpace(50);
        if(BaseApplication.isBoxer())
        {
            add(m_Data.m_LampButton);
        }
        if(ICScanner.getSharedInstance().getICLiquidHandling().hasLiquidHandling())
        {
            add(m_Data.m_LiquidHandlingButton);
        }
        // One button serves both gas flow control and the plate heater, so either capability adds
        // it, and only once.
        if(BaseApplication.getInstance().mayHaveGasFlowControl()
            || BaseApplication.getInstance().hasPlateHeater())
        {
            add(m_Data.m_EnvironmentalControlButton);
        }
        
        // The glue takes all free width, so the run buttons end at the right edge however many
        // optional buttons were added.
        add(Box.createHorizontalGlue());

        _addRunButtons();
    }

    
    /**
     * Adds the Run buttons to the toolbar.
     */
    private void _addRunButtons()
    {
        // 5-pixel struts separate the four run buttons.
        add(m_Data.m_PreviewScanButton);
        _addSpace(5);
        add(m_Data.m_ContinuousAcquisitionButton);
        _addSpace(5);
        add(m_Data.m_RunProtocolButton);
        _addSpace(5);
        add(m_Data.m_StopButton);
    }

    
    /**
     * Adds the given amount of space.
     * \param   in_space    The amount of space, in pixels.
     */
    private void _addSpace(int in_space)
    {
        Component space = Box.createHorizontalStrut(in_space);
        add(space);
    }
}
