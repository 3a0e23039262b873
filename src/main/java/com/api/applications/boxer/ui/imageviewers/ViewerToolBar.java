/*
 * Base for the viewer tool bars. It holds the main window, the viewer container, the layout
 * component and the image panel provider, which the subclasses' buttons act on. It also serves
 * shared icons through static getters, so that other image tools use the same images. Subclasses
 * build their buttons with _addButtonToToolBar, switch them all at once with _enableControls, and
 * must implement release.
 */
package com.api.applications.boxer.ui.imageviewers;

import com.api.applications.boxer.ui.datareview.renderers.IMultipleRendererContainer;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.ColorImageWavelengthColorMapSetupPanel;
import com.api.framework.util.SimpleImageIcon;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JToolBar;

/**
 * The tool bar of a viewer container: the buttons its subclasses add work on the container's
 * focused renderer and on the focused image panel of the panel provider. It also holds the
 * viewer icons that other image tools share.
 */
@SuppressWarnings("serial")
public abstract class ViewerToolBar extends JToolBar
{
    /**
     * These icons are loaded once, when the class is loaded, and the getters hand the same
     * ImageIcon objects to every caller.
     */
    private static final ImageIcon s_HomeIcon = SimpleImageIcon.loadImageIcon("/images/home20.png");
    private static final ImageIcon s_ZoomInIcon = SimpleImageIcon.loadImageIcon("/images/zoom_in20.png");
    private static final ImageIcon s_ZoomOutIcon = SimpleImageIcon.loadImageIcon("/images/zoom_out20.png");
    private static final ImageIcon s_ZoomToRoiOnIcon = SimpleImageIcon.loadImageIcon("/images/zoom_roi_on20.png");
    private static final ImageIcon s_ZoomToRoiOffIcon = SimpleImageIcon.loadImageIcon("/images/zoom_roi_off20.png");
    private static final ImageIcon s_SaveAsIcon = SimpleImageIcon.loadImageIcon("/images/save_as20.png");

    /** The window that owns the tool bar's pop-up dialogs. */
    protected final Window m_Parent;
    /** The main window. */
    protected final BoxerAppWindow m_MainFrame;
    /** The viewer container the tool bar works on. */
    protected final IMultipleRendererContainer m_Container;
    /** The component the viewers are laid out in. */
    protected final Container m_LayoutContainer;
    /** Answers the focused image panel. */
    protected final IViewerImagePanelProvider m_PanelProvider;
    /** The colour image's channel and colour chooser, once a subclass adds it. */
    protected ColorImageWavelengthColorMapSetupPanel m_ColorImageWavelengthColorMapPanel;

    /**
     * @param mainFrame       the main window, which owns the pop-up dialogs
     * @param container       the viewer container the controls work on
     * @param layoutContainer the component the viewers are laid out in
     * @param panelProvider   answers the focused image panel
     */
    protected ViewerToolBar(BoxerAppWindow mainFrame, IMultipleRendererContainer container, Container layoutContainer,
        IViewerImagePanelProvider panelProvider)
    {
        m_MainFrame = mainFrame;
        // The main window also owns the pop-up dialogs, so both fields refer to the same object.
        m_Parent = mainFrame;
        m_Container = container;
        m_LayoutContainer = layoutContainer;
        m_PanelProvider = panelProvider;
        // A tool bar that is not floatable cannot be dragged out of its container into a window of
        // its own.
        setFloatable(false);
    }

    public static ImageIcon getHomeIcon()
    {
        return s_HomeIcon;
    }

    public static ImageIcon getZoomInIcon()
    {
        return s_ZoomInIcon;
    }

    public static ImageIcon getZoomOutIcon()
    {
        return s_ZoomOutIcon;
    }

    public static ImageIcon getZoomToRoiOnIcon()
    {
        return s_ZoomToRoiOnIcon;
    }

    public static ImageIcon getZoomToRoiOffIcon()
    {
        return s_ZoomToRoiOffIcon;
    }

    public static ImageIcon getSaveAsIcon()
    {
        return s_SaveAsIcon;
    }

    /**
     * @return the tool tip of the save-as-JPEG buttons
     */
    public static String getSaveAsJpgString()
    {
        return "Save the image as JPEG...";
    }

    /**
     * Lets go of what the tool bar holds; subclasses add their own.
     */
    public abstract void release();

    /**
     * Adds an icon button with its tool tip to a tool bar.
     */
    protected void _addButtonToToolBar(JToolBar toolBar, AbstractButton button, ImageIcon icon, String toolTip)
    {
        button.setIcon(icon);
        button.setToolTipText(toolTip);
        // The button is not focusable, so clicking it leaves keyboard focus on whatever component
        // had it.
        button.setFocusable(false);
        toolBar.add(button);
    }

    /**
     * Enables or disables every control of the tool bar.
     */
    protected void _enableControls(boolean enable)
    {
        // Only the tool bar's direct children change. Components nested inside a child container
        // keep their own state, because setEnabled on a container does not pass down to its
        // children.
        for (Component component : getComponents())
        {
            component.setEnabled(enable);
        }
    }
}
