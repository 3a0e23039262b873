package com.api.applications.boxer.ui.components;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.iwl.util.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JToolBar;

/**
 * This is the toolbar used by the BoxerAppWindow.
 */
public class BoxerToolBar extends JToolBar
{    
    /**
     * The ...ButtonData class for this window.
     */
    private BoxerToolBarData m_Data = null;
    
    
    /**
     * Creates a new BoxerToolBar object.
     */
    public BoxerToolBar(BoxerAppWindow mainFrame)
    {
        // The buttons come from the shared BoxerToolBarData instance. A Swing component has only
        // one parent, so adding one here takes it out of any other toolbar that already holds it.
        m_Data = BoxerToolBarData.getInstance();
        _buildToolBar();
    }

    
    /**
     * Updates the UI.
     */
    @Override
    public void updateUI()
    {
        // The JToolBar constructor calls updateUI before m_Data is assigned, so m_Data is still
        // null on that first call.
        if (m_Data != null)
        {
            if (m_Data.m_FocusFinderButton != null)
            {
                // The icon is filtered again on every look-and-feel change so that it follows the
                // current theme.
                m_Data.m_FocusFinderButton.setIcon(
                    IUIResources.filterIcon(BoxerToolBarData.s_FocusFinderIcon, "IUISwapFilter"));
            }
        }
        
        super.updateUI();
    }

    
    /**
     * Builds the toolbar.
     */
    private void _buildToolBar()
    {
        // The toolbar stays docked, and buttons draw their rollover look.
        setFloatable(false);
        setRollover(true);
        setBorder(GuiUtil.emptyBorder);
       
        _addAcquisitionButtons();
         
        // The two glues split the spare width equally. This keeps the Eject button midway between
        // the mode buttons on the left and the run buttons on the right.
        add(Box.createHorizontalGlue());

        _addEjectButton();

        add(Box.createHorizontalGlue());

        _addRunButtons();
    }

    
    /**
     * Adds the Run buttons to the toolbar.
     */
    private void _addRunButtons()
    {
        add(m_Data.m_PreviewScanButton);
        _addSpace(5);
        add(m_Data.m_ContinuousAcquisitionButton);
        _addSpace(5);
        add(m_Data.m_RunProtocolButton);
        _addSpace(5);
        add(m_Data.m_StopButton);
    }

    
    /**
     * Adds the Eject button to the toolbar.
     */
    private void _addEjectButton()
    {
        add(m_Data.m_EjectButton);
    }
    
    
    /**
     * Adds the Acquisition buttons to the toolbar.
     */
    private void _addAcquisitionButtons()
    {
        add(m_Data.m_AssayDevelopmentModeButton);
        _addSpace(5);

        add(m_Data.m_AcquisitionModeButton);
        _addSpace(5);

        add(m_Data.m_DataReviewModeButton);
        _addSpace(5);

        add(m_Data.m_AnalysisModeButton);
    }
    
    
    /**
     * Adds the given amount of space, but with a separator added.
     * \param   in_space    The amount of space, in pixels.
     */
    private void _addSpaceWithSeparator(int in_space)
    {
        addSeparator(new Dimension(in_space, 2));
        addSeparator();
        addSeparator(new Dimension(in_space, 2));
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
