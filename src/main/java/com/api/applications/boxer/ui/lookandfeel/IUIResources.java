package com.api.applications.boxer.ui.lookandfeel;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.ui.dialogs.ColorSchemeEntry;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The user interface's shared resources.
 */
public interface IUIResources
{
    /**
     * Applies the color scheme of the preferences, or the program's own when none is set, and
     * redraws the owner.
     */
    static void chooseLookAndFeel(BoxerAppWindow owner)
    {
        ColorSchemeEntry scheme = PreferenceConfigInfo.getSharedInstance().getColorScheme();
        String className = (scheme != null) ? scheme.getClassName() : INCellLookAndFeel.class.getName();
        try
        {
            UIManager.setLookAndFeel(className);
            if (owner != null)
            {
                SwingUtilities.updateComponentTreeUI(owner);
            }
        }
        catch (Exception e)
        {
            Debug.warn("Cannot set the look and feel " + className, e);
        }
    }
}
