package com.api.applications.boxer.ui.dialogs.explorer;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.MainFrameEvent;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.renderers.CompositeViewer;
import com.api.applications.boxer.ui.dialogs.BugFixFileChooser;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.applications.boxer.utils.AVIMovieFileChooserFilter;
import com.api.applications.boxer.utils.SaveAviMovieUtility;
import com.api.framework.util.Debug;
import com.api.image.FiveDImage;
import com.api.tools.AnimationToolModel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Saves the movie of the movie setup dialog as an AVI file: the viewer shown is stepped through
 * all its time points (or z-sections) in the order of the animation's play mode, and each picture
 * becomes a frame, at the frame rate chosen in the movie setup dialog. The viewer goes back to
 * the time point and z-section it showed.
 */
@SuppressWarnings("serial")
public class SaveMovieDialog extends JDialog
{
    private final JTextField m_FileField = new JTextField(28);
    private final JRadioButton m_TimeButton = new JRadioButton("Time points", true);
    private final JRadioButton m_ZButton = new JRadioButton("Z sections");
    private final JLabel m_InfoLabel = new JLabel(" ");
    private final JButton m_SaveButton = new JButton("Save");
    private int m_FrameRate = 1;
    private int m_MaxT = 1;
    private int m_MaxZ = 1;
    private CompositeViewer m_Viewer;
    private ViewerImagePanel m_ViewerPanel;
    private IDataReviewViewerModel m_DrModel;
    private AnimationToolModel m_AnimationToolModel;

    /**
     * @param owner the movie setup dialog
     */
    public SaveMovieDialog(MovieSetupDialog owner)
    {
        super(owner, "Save Movie", true);
        m_FileField.setName("file");
        m_SaveButton.setName("save");
        ButtonGroup axis = new ButtonGroup();
        axis.add(m_TimeButton);
        axis.add(m_ZButton);
        JButton browse = new JButton("Browse...");
        browse.addActionListener(e -> _browse());
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> setVisible(false));
        m_SaveButton.addActionListener(e ->
        {
            if (saveMovie(new File(_path())))
            {
                setVisible(false);
            }
        });
        JPanel filePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        filePanel.add(new JLabel("File:"));
        filePanel.add(m_FileField);
        filePanel.add(browse);
        JPanel axisPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        axisPanel.add(m_TimeButton);
        axisPanel.add(m_ZButton);
        JPanel center = new JPanel(new GridLayout(3, 1));
        center.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        center.add(filePanel);
        center.add(axisPanel);
        center.add(m_InfoLabel);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(m_SaveButton);
        buttons.add(cancel);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        m_TimeButton.addActionListener(e -> _updateInfo());
        m_ZButton.addActionListener(e -> _updateInfo());
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Showing it offers the axis the movie was played over last.
     */
    @Override
    public void setVisible(boolean visible)
    {
        if (visible && (m_AnimationToolModel != null))
        {
            JRadioButton axis = m_AnimationToolModel.isLoopThruT() ? m_TimeButton : m_ZButton;
            if (axis.isEnabled())
            {
                axis.setSelected(true);
                _updateInfo();
            }
        }
        super.setVisible(visible);
    }

    /**
     * @param frameRate the frames per second of the movie
     */
    public void setFrameRate(int frameRate)
    {
        m_FrameRate = Math.max(1, frameRate);
        _updateInfo();
    }

    /**
     * @param viewer  the composite viewer shown, or null
     * @param vip     the image panel of the viewer
     * @param drModel the selection the movie steps through
     */
    public void setViewerPanel(CompositeViewer viewer, ViewerImagePanel vip, IDataReviewViewerModel drModel)
    {
        m_Viewer = viewer;
        m_ViewerPanel = vip;
        m_DrModel = drModel;
    }

    public void setMaxT(int maxT)
    {
        m_MaxT = maxT;
        _updateInfo();
    }

    public void setMaxZ(int maxZ)
    {
        m_MaxZ = maxZ;
        _updateInfo();
    }

    /**
     * @param model the animation whose play mode orders the frames
     */
    public void setAnimationToolModel(AnimationToolModel model)
    {
        m_AnimationToolModel = model;
    }

    /**
     * The frames are taken from the viewer's pictures, not from the image.
     */
    public void setFiveDImage(FiveDImage fiveDImage)
    {
    }

    /**
     * @param enable false while there is no movie to save
     */
    public void setEnableSaveMovie(boolean enable)
    {
        m_SaveButton.setEnabled(enable);
    }

    /**
     * Offers the axes that have more than one frame.
     */
    public void updateImageStatusInfo(int z, int t, boolean hasZ, boolean hasT)
    {
        m_ZButton.setEnabled(hasZ);
        m_TimeButton.setEnabled(hasT);
        if (!hasT && hasZ)
        {
            m_ZButton.setSelected(true);
        }
        else if (hasT && !hasZ)
        {
            m_TimeButton.setSelected(true);
        }
        _updateInfo();
    }

    /**
     * Names the movie after the stack, the well and the field, in the saved images folder.
     *
     * @param imageStack the stack
     * @param wellId     the well
     * @param fieldIndex the field, from 0
     */
    public void setup(ImageStack imageStack, String wellId, int fieldIndex)
    {
        String stackName = (imageStack != null && imageStack.getFile() != null) ? imageStack.getFile().getName().replaceFirst("\\.[^.]*$", "") : "movie";
        String folder = PreferenceConfigInfo.getSharedInstance().getUserSavedImagesDir();
        File file = new File((folder != null) ? folder : System.getProperty("user.home"), stackName + "_" + wellId + "_f" + (fieldIndex + 1) + AVIMovieFileChooserFilter.AVI_SUFFIX);
        m_FileField.setText(file.getPath());
    }

    /**
     * Writes the movie: one frame per time point (or z-section) in the play mode's order.
     *
     * @param file the .avi file
     * @return true when it was written
     */
    public boolean saveMovie(File file)
    {
        if ((m_AnimationToolModel == null) || (m_DrModel == null) || (m_ViewerPanel == null))
        {
            return false;
        }
        boolean overT = m_TimeButton.isSelected();
        int count = overT ? m_MaxT : m_MaxZ;
        int t = m_DrModel.getDRTimeIndex();
        int z = m_DrModel.getDRZIndex();
        m_AnimationToolModel.setLoopThruT(overT);
        m_AnimationToolModel.setLoopThruZ(!overT);
        m_AnimationToolModel.setStartT(0);
        m_AnimationToolModel.setEndT(count - 1);
        m_AnimationToolModel.setStartZ(0);
        m_AnimationToolModel.setEndZ(count - 1);
        m_AnimationToolModel.setIncrement(1);
        ViewerImagePanel panel = (m_Viewer != null) ? m_Viewer.getFocusedImagePanel() : m_ViewerPanel;
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        SaveAviMovieUtility movie = null;
        try
        {
            int[] sequence = m_AnimationToolModel.getPlaySequence();
            for (int index : sequence)
            {
                m_AnimationToolModel.showFrame(index);
                BufferedImage picture = panel.getImageCanvas().getPixelRenderer().getBufferedImageFrame().getBufferedImage();
                if (picture == null)
                {
                    throw new IOException("The viewer shows no picture");
                }
                if (movie == null)
                {
                    movie = new SaveAviMovieUtility(file, picture.getWidth(), picture.getHeight(), m_FrameRate, sequence.length);
                }
                movie.addImage(picture);
            }
            if (movie != null)
            {
                movie.finishAVI();
            }
            EventNotifier.notifyMainFrameRequest(MainFrameEvent.EX_STATUS_MESSAGE_REQUEST, "Movie saved", file.getPath());
            return true;
        }
        catch (IOException e)
        {
            Debug.warn("The movie was not saved", e);
            EventNotifier.notifyMainFrameRequest(MainFrameEvent.EX_STATUS_MESSAGE_REQUEST, "Movie not saved", e.getMessage());
            return false;
        }
        finally
        {
            m_DrModel.setDRTimeIndex(t);
            m_DrModel.setDRZIndex(z);
            setCursor(Cursor.getDefaultCursor());
        }
    }

    private String _path()
    {
        String path = m_FileField.getText().trim();
        return path.toLowerCase().endsWith(AVIMovieFileChooserFilter.AVI_SUFFIX) ? path : path + AVIMovieFileChooserFilter.AVI_SUFFIX;
    }

    private void _browse()
    {
        BugFixFileChooser chooser = new BugFixFileChooser("Save Movie");
        chooser.setFileFilter(new AVIMovieFileChooserFilter());
        chooser.setSelectedFile(new File(_path()));
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            m_FileField.setText(chooser.getSelectedFile().getPath());
        }
    }

    private void _updateInfo()
    {
        int count = m_TimeButton.isSelected() ? m_MaxT : m_MaxZ;
        m_InfoLabel.setText(count + (m_TimeButton.isSelected() ? " time points" : " z sections") + " at " + m_FrameRate + " frames/sec");
    }
}
