/*
 * Opens image-stack files for review. actionPerformed asks the user for a .xdce file and hands it
 * to the static exec, which other code, such as the toolbar after a run, calls directly with a
 * file. exec loads the file into ImageStackConfig, reads the current stack back from there, and
 * points the data-review model of the static renderer at that stack's first image. Because the
 * renderer is static, every instance and every exec call share it, and each new construction
 * replaces it.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.ui.datareview.renderers.IDataReviewRenderer;
import com.api.applications.boxer.ui.dialogs.BugFixFileChooser;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.file.filters.XDCEFileFilter;
import com.api.framework.util.Debug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Opens an image-stack file (.xdce) chosen by the user, makes it the current stack and shows its
 * first image in the data-review renderer.
 */
public class OpenImageStackFileAction implements ActionListener
{
    /** The renderer opened stacks are shown in: the one of the last action made. */
    private static IDataReviewRenderer s_Renderer;

    /**
     * Used only as the owner of the file chooser; exec shows its error box on the shared main
     * window instead.
     */
    private final BoxerAppWindow m_MainFrame;

    /**
     * @param frame    the main window, owner of the file chooser
     * @param renderer the data-review renderer that shows opened stacks
     */
    public OpenImageStackFileAction(BoxerAppWindow frame, IDataReviewRenderer renderer)
    {
        m_MainFrame = frame;
        s_Renderer = renderer;
    }

    /**
     * Lets the user choose a .xdce file, starting in the current stack's folder or else the image
     * stack folder of the preferences, and opens it.
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        JFileChooser chooser = new BugFixFileChooser("Open Image Stack");
        chooser.setFileFilter(new XDCEFileFilter());
        ImageStack current = ImageStackConfig.getCurrentImageStack();
        // The current stack's parent folder wins. With no current stack the preference folder is
        // used, and if that too is null the chooser keeps its own default folder.
        String folder = (current != null) ? current.getFile().getAbsoluteFile().getParent()
            : PreferenceConfigInfo.getSharedInstance().getUserImageStackDestinationDir();
        if (folder != null)
        {
            chooser.setCurrentDirectory(new File(folder));
        }
        // Cancelling does nothing. An approved file is opened with errors shown, since the user is
        // waiting on it.
        if (chooser.showOpenDialog(m_MainFrame) == JFileChooser.APPROVE_OPTION)
        {
            exec(chooser.getSelectedFile(), true);
        }
    }

    /**
     * Opens an image-stack file: it becomes the current stack (ImageStackConfig.loadFile), and the
     * data-review renderer, when there is one, shows the stack's first image.
     *
     * @param file       the .xdce file
     * @param showErrors true to tell the user in a message box when the file cannot be opened;
     *                   it is logged either way
     * @return true when the stack was opened
     */
    public static boolean exec(File file, boolean showErrors)
    {
        try
        {
            ImageStackConfig.loadFile(file);
        }
        catch (Exception e)
        {
            Debug.warn("OpenImageStackFileAction.exec() - cannot open " + file, e);
            if (showErrors)
            {
                JOptionPane.showMessageDialog(BoxerAppWindow.getSharedInstance(), "The image stack " + file + " cannot be opened:\n" + e.getMessage(),
                    "Open Image Stack", JOptionPane.ERROR_MESSAGE);
            }
            // On failure the renderer is left as it was.
            return false;
        }
        // The stack is read back from ImageStackConfig rather than returned by loadFile, so this
        // relies on loadFile having made the file the current stack.
        ImageStack stack = ImageStackConfig.getCurrentImageStack();
        if (s_Renderer != null)
        {
            ImageStack.WFTZCKey first = stack.findFirstImage();
            // A null well id in the first-image key means no image was found. In that case the
            // stack is set alone, without any indices.
            if (first.wellId != null)
            {
                // the channel too is the first image's, not the one shown of the previous stack; it
                // is set once the stack is, so the channel choosers list this stack's channels
                s_Renderer.getDataReviewModel().setDRIWFZTIndices(stack, first.wellId, first.fieldIndex, first.zIndex, first.timeIndex);
                s_Renderer.getDataReviewModel().setDRChannelIndex(first.channelIndex, stack.getProtocol().getChannelLabel(first.channelIndex));
            }
            else
            {
                s_Renderer.getDataReviewModel().setDRImageStack(stack);
            }
        }
        return true;
    }
}
