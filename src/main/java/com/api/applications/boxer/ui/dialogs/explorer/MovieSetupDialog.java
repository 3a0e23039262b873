/*
 * Lets the user animate a multi-dimensional image in place, through either its time points or its
 * Z sections, and passes the same settings on to a save-movie dialog. setViewerPanel binds the
 * shared data-review model, the viewer's image canvas and the images read from that canvas, and
 * the step buttons and status updates depend on that model being set. The radio buttons, range
 * sliders, increment spinners and speed sliders are copied into an AnimationToolModel when Play is
 * pressed. The model then runs on a SwingWorker thread while every control except Stop is
 * disabled. Stepping, stopping, showing or hiding the dialog first stops any running animation,
 * and stopping rereads the section at the model's current Z and T indices so the canvas shows that
 * position.
 */
package com.api.applications.boxer.ui.dialogs.explorer;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.events.RangeSliderEvent;
import com.api.applications.boxer.listeners.RangeSliderEventListener;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.renderers.CompositeViewer;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.applications.boxer.ui.panels.utils.RangeSlider;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.util.SimpleImageIcon;
import com.api.image.FiveDImage;
import com.api.image.ImageEvent;
import com.api.image.ImageListener;
import com.api.iwl.util.GuiUtil;
import com.api.tools.AnimationToolModel;
import com.api.ui.UIUtility;
import com.api.ui.components.ImageCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class implements the modal Movie Setup Dialog.
 * <P>
 * This class is subclassed from {@link javax.swing.JDialog}.
 * <P>
 */
public class MovieSetupDialog extends JDialog 
                             implements RangeSliderEventListener,
                                        PropertyChangeListener
{
    //
    // Static fields
    //

    // Movie icons
    public static ImageIcon s_SaveMovieIcon = SimpleImageIcon.loadImageIcon("/images/save_movie24.gif");
    public static ImageIcon s_StopMovieIcon = SimpleImageIcon.loadImageIcon("/images/stop_movie24.jpg");
    public static ImageIcon s_StepForwardIcon = SimpleImageIcon.loadImageIcon("/images/step_forward24.jpg");
    public static ImageIcon s_StepBackwardIcon = SimpleImageIcon.loadImageIcon("/images/step_backward24.jpg");
    public static ImageIcon s_PlayMovieIcon = SimpleImageIcon.loadImageIcon("/images/play_movie24.jpg");

    //
    // Private constants
    //

    private final SaveMovieDialog m_SaveMovieDialog;            // Save Movie dialog UI
    /**
     * Width and height passed to GuiUtil.centerWindow; the pack() call at the end of _initUI then
     * resizes the dialog to the preferred size of its contents.
     */
    private final int m_DialogWidth = 400;                      // UI default width
    private final int m_DialogHeight = 500;                     // UI default height

    //
    // UI Components
    //

    // Range UI widgets
    private RangeSlider m_TimePointRangeSlider;
    /**
     * Step size for the time axis, sent to the model through setIncrement when T is the selected
     * axis; the spinner model starts at 1 and runs from 1 to 10.
     */
    private BoxerNumberSpinner m_TimePointIncrementSpinner;
    private RangeSlider m_ZSessionRangeSlider;
    private BoxerNumberSpinner m_ZSessionIncrementSpinner;
    /**
     * Holds the T and Z radio buttons, so only one can be selected; that one decides which axis
     * Play loops and which index the step buttons move.
     */
    private ButtonGroup m_RangeGroup;
    private JRadioButton m_TimePointRadioButton;
    private JRadioButton m_ZSessionRadioButton;

    // Type UI widgets
    private ButtonGroup m_TypeGroup;
    /**
     * Play modes, mapped in _retrieveMoviePlayParametersFromGUI: Swing to ping-pong, F-Loop to
     * loop, Backward and Forward to the one-way modes. F-Loop starts selected.
     */
    private JRadioButton m_SwingRadioButton;
    private JRadioButton m_FLoopRadioButton;
    private JRadioButton m_BNoneRadioButton;
    private JRadioButton m_FNoneRadioButton;

    // Movie control button UI widgets
    private JButton m_SaveMovieButton;
    private JButton m_StopMovieButton;
    private JButton m_StepForwardMovieButton;
    private JButton m_StepBackwardButton;
    private JButton m_PlayMovieButton;
    private JLabel m_FrameRateLabel;
    private JLabel m_RepeatDelayLabel;
    /**
     * The frame rate slider runs 0 to 60 and the repeat delay slider runs 0 to 200 in hundredths
     * of a second, as their label tables show; both push their values to the model on every
     * change.
     */
    private JSlider m_FrameRateSlider;
    private JSlider m_RepeatDelaySlider;

    /** The movie model */
    private AnimationToolModel m_Model = null;

    /** 5-D Image object */
    private FiveDImage m_Quantitative5DImage;
    /**
     * Gates the movie controls in _updateMovieState, is handed to the save dialog and is reread
     * when the animation stops; only the quantitative image above carries the image listener.
     */
    private FiveDImage m_5DImage;

    /** Image listener for the movie model */
    private ImageListener m_ImageListener;

    /** Image canvas */
    private ImageCanvas m_ImageCanvas;

    /** Action canvas listener */
    private ActionListener m_CanvasActionListener;

    /** The Viewer Image Panel */
    private ViewerImagePanel m_ViewerImagePanel;

    /** Data Review Viewer model */
    private IDataReviewViewerModel m_DrModel;

    //
    // Constructors
    //

    /**
     * Constructor.
     *
     * @param parent parent window
     */
    public MovieSetupDialog(Window parent)
    {
        // Modal, so setVisible(true) does not return to the caller until the dialog is hidden
        // again.
        super(parent);
        setModal(true);

        // Create the movie model
        m_Model = new AnimationToolModel();
        // Starts at zero; the frame-rate slider listener and every Play call replace it with
        // milliseconds per frame.
        m_Model.setDelay(0);

        // Construct the save movie dialog
        m_SaveMovieDialog = new SaveMovieDialog(this);

        // Initialize the UI
        _initUI();
    }

    //
    // Private Instance Methods
    //

    /**
     * Initialize the UI
     */
    private void _initUI()
    {
        // Range view subpanel
        m_TimePointRangeSlider = new RangeSlider(1, 10, Color.black, Color.black, 11);
        // Both range sliders share this fixed 90x45 size, set as minimum, maximum and preferred so
        // that layouts which honor these sizes keep it constant.
        Dimension rangeSize = new Dimension(90,45);
        m_TimePointRangeSlider.setMaximumSize(rangeSize);
        m_TimePointRangeSlider.setMinimumSize(rangeSize);
        m_TimePointRangeSlider.setPreferredSize(rangeSize);
        m_TimePointRangeSlider.addRangeSliderEventListener(this);
        // Value 1, minimum 1, maximum 10, step 1; enforceLimits(true) is applied to both increment
        // spinners.
        BoxerSpinnerNumberModel timePointRangeModel = new BoxerSpinnerNumberModel(1,1,10,1);
        m_TimePointIncrementSpinner = new BoxerNumberSpinner(timePointRangeModel);
        m_TimePointIncrementSpinner.enforceLimits(true);
        m_ZSessionRangeSlider = new RangeSlider(1, 10, Color.black, Color.black, 11);
        // The Z controls start disabled. updateImageStatusInfo enables them once the model reports
        // more than one Z section.
        m_ZSessionRangeSlider.setEnabled(false);
        m_ZSessionRangeSlider.setMaximumSize(rangeSize);
        m_ZSessionRangeSlider.setMinimumSize(rangeSize);
        m_ZSessionRangeSlider.setPreferredSize(rangeSize);
        m_ZSessionRangeSlider.addRangeSliderEventListener(this);
        Dimension tpIncrementSize = new Dimension(60, UIUtility.getDefaultWidgetHeight());
        m_TimePointIncrementSpinner.setMaximumSize(tpIncrementSize);
        m_TimePointIncrementSpinner.setMinimumSize(tpIncrementSize);
        m_TimePointIncrementSpinner.setPreferredSize(tpIncrementSize);
        BoxerSpinnerNumberModel zRangeModel = new BoxerSpinnerNumberModel(1,1,10,1);
        m_ZSessionIncrementSpinner = new BoxerNumberSpinner(zRangeModel);
        m_ZSessionIncrementSpinner.setMaximumSize(tpIncrementSize);
        m_ZSessionIncrementSpinner.setMinimumSize(tpIncrementSize);
        m_ZSessionIncrementSpinner.setPreferredSize(tpIncrementSize);
        m_ZSessionIncrementSpinner.setEnabled(false);
        m_ZSessionIncrementSpinner.enforceLimits(true);
        m_RangeGroup = new ButtonGroup();
        m_TimePointRadioButton = new JRadioButton();
        // T is the default axis. Adding both buttons to m_RangeGroup keeps at most one of them
        // selected.
        m_TimePointRadioButton.setSelected(true);
        m_ZSessionRadioButton = new JRadioButton();
        m_RangeGroup.add(m_TimePointRadioButton);
        m_RangeGroup.add(m_ZSessionRadioButton);

        // Type view subpanel
        m_TypeGroup = new ButtonGroup();
        m_SwingRadioButton = new JRadioButton("Swing");
        m_FLoopRadioButton = new JRadioButton("F-Loop");
        m_FLoopRadioButton.setSelected(true);
        m_BNoneRadioButton = new JRadioButton("Backward");
        m_FNoneRadioButton = new JRadioButton("Forward");
        m_TypeGroup.add(m_SwingRadioButton);
        m_TypeGroup.add(m_FLoopRadioButton);
        m_TypeGroup.add(m_BNoneRadioButton);
        m_TypeGroup.add(m_FNoneRadioButton);

        // Load all the movie icons
        s_SaveMovieIcon = SimpleImageIcon.loadImageIcon("/images/save_movie24.gif");
        s_StopMovieIcon = SimpleImageIcon.loadImageIcon("/images/stop_movie24.jpg");
        s_StepForwardIcon = SimpleImageIcon.loadImageIcon("/images/step_forward24.jpg");
        s_StepBackwardIcon = SimpleImageIcon.loadImageIcon("/images/step_backward24.jpg");
        s_PlayMovieIcon = SimpleImageIcon.loadImageIcon("/images/play_movie24.jpg");

        // Button margins
        Insets margins = new Insets(2, 2, 2, 2);

        // Play control subpanel
        m_SaveMovieButton = new JButton("Save");
        m_SaveMovieButton.setIcon(s_SaveMovieIcon);
        // Clears the constructor text so only the icon shows; the tooltip carries the description
        // instead.
        m_SaveMovieButton.setText(null);
        m_SaveMovieButton.setToolTipText("Save Movie...");
        m_SaveMovieButton.setMargin(margins);
        m_SaveMovieButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Opens the save dialog, which already holds the viewer, maxima, model and
                    // image passed to it in setViewerPanel and _updateMovieState.
                    m_SaveMovieDialog.setVisible(true);
                }
            });
        m_StopMovieButton = new JButton("Stop");
        m_StopMovieButton.setIcon(s_StopMovieIcon);
        m_StopMovieButton.setText(null);
        m_StopMovieButton.setToolTipText("Stop Movie...");
        m_StopMovieButton.setMargin(margins);
        m_StopMovieButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Only stops the animator. The button states are restored by the worker's
                    // done() callback once run() returns.
                    _stop();
                }
            });
        m_StepForwardMovieButton = new JButton("Step Forward");
        m_StepForwardMovieButton.setIcon(s_StepForwardIcon);
        m_StepForwardMovieButton.setText(null);
        m_StepForwardMovieButton.setToolTipText("Step Forward...");
        m_StepForwardMovieButton.setMargin(margins);
        m_StepForwardMovieButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Stepping halts any running animation first, so the model and the manual
                    // index change do not both move the view.
                    _animatorStop();

                    // m_DrModel is assigned only in setViewerPanel, so stepping relies on that
                    // call having been made.
                    int zIndex = m_DrModel.getDRZIndex();
                    int tIndex = m_DrModel.getDRTimeIndex();

                    // Both indices advance and wrap, but only the one for the selected axis is
                    // written back. With 4 time points, time index 3 becomes 4, reaches the count
                    // and wraps to 0.
                    zIndex++;
                    tIndex++;

                    if (zIndex >= m_DrModel.getDRNumberOfZSections())
                    {
                        zIndex = 0;
                    }
                    if (tIndex >= m_DrModel.getDRNumberOfTimePoints())
                    {
                        tIndex = 0;
                    }

                    // The model is told only about the chosen axis, and the other axis keeps its
                    // current index.
                    if (m_TimePointRadioButton.isSelected())
                    {
                        m_DrModel.setDRTimeIndex(tIndex);
                    }
                    else
                    {
                        m_DrModel.setDRZIndex(zIndex);
                    }
                }
            });
        m_StepBackwardButton = new JButton("Step Backward");
        m_StepBackwardButton.setIcon(s_StepBackwardIcon);
        m_StepBackwardButton.setText(null);
        m_StepBackwardButton.setToolTipText("Step Backward...");
        m_StepBackwardButton.setMargin(margins);
        m_StepBackwardButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Same stop-then-step order as step forward, moving one index back.
                    _animatorStop();

                    int zIndex = m_DrModel.getDRZIndex();
                    int tIndex = m_DrModel.getDRTimeIndex();

                    zIndex--;
                    tIndex--;

                    // Below zero wraps to the last index. With 6 Z sections, Z index 0 becomes -1
                    // and then 5.
                    if (zIndex < 0)
                    {
                        zIndex = m_DrModel.getDRNumberOfZSections()-1;
                    }
                    if (tIndex < 0)
                    {
                        tIndex = m_DrModel.getDRNumberOfTimePoints()-1;
                    }

                    if (m_TimePointRadioButton.isSelected())
                    {
                        m_DrModel.setDRTimeIndex(tIndex);
                    }
                    else
                    {
                        m_DrModel.setDRZIndex(zIndex);
                    }
                }
            });
        m_PlayMovieButton = new JButton("Play");
        m_PlayMovieButton.setIcon(s_PlayMovieIcon);
        m_PlayMovieButton.setText(null);
        m_PlayMovieButton.setToolTipText("Play Movie...");
        m_PlayMovieButton.setMargin(margins);
        m_PlayMovieButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // _play stops any current run, copies the GUI settings into the model and
                    // starts a new run, in that order.
                    _play();
                }
            });
        m_FrameRateLabel = new JLabel("Frame Rate: 1 frames/sec",JLabel.CENTER);
        m_RepeatDelayLabel = new JLabel("Repeat Delay: 0.0 sec",JLabel.CENTER);
        m_FrameRateSlider = new JSlider(JSlider.HORIZONTAL,0,60,1);
        m_FrameRateSlider.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent evt)
                {
                    // The slider can reach 0, which is treated as 1 frame per second so the
                    // division below never divides by zero.
                    int value = m_FrameRateSlider.getValue();
                    value = (value == 0)? 1 : value;
                    m_FrameRateLabel.setText("Frame Rate: "+value+" frames/sec");
                    // The save dialog is kept in step with the on-screen frame rate.
                    m_SaveMovieDialog.setFrameRate(value);
                    // Milliseconds per frame, rounded: 30 fps gives round(1000/30) = round(33.33)
                    // = 33, and 1 fps gives 1000.
                    int delay = Math.round((float)1000/(float)value);
                    m_Model.setDelay(delay);
                }
            });
        // Labels sit at 1 and at each multiple of 10. The 0 end is left unlabeled because it plays
        // as 1.
        Hashtable<Integer,JLabel> frameRateLabelTable = new Hashtable<Integer,JLabel>();
        frameRateLabelTable.put(1,new JLabel("1"));
        frameRateLabelTable.put(10,new JLabel("10"));
        frameRateLabelTable.put(20,new JLabel("20"));
        frameRateLabelTable.put(30,new JLabel("30"));
        frameRateLabelTable.put(40,new JLabel("40"));
        frameRateLabelTable.put(50,new JLabel("50"));
        frameRateLabelTable.put(60,new JLabel("60"));
        m_FrameRateSlider.setMajorTickSpacing(10);
        m_FrameRateSlider.setMinorTickSpacing(5);
        m_FrameRateSlider.setLabelTable(frameRateLabelTable);
        m_FrameRateSlider.setPaintTicks(true);
        m_FrameRateSlider.setPaintLabels(true);
        m_FrameRateSlider.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        Dimension frameRateSliderSize = new Dimension(280,50);
        m_FrameRateSlider.setMaximumSize(frameRateSliderSize);
        m_FrameRateSlider.setMinimumSize(frameRateSliderSize);
        m_FrameRateSlider.setPreferredSize(frameRateSliderSize);
        m_RepeatDelaySlider = new JSlider(JSlider.HORIZONTAL,0,200,0);
        m_RepeatDelaySlider.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent evt)
                {
                    // Read as a float so that dividing by 100 keeps the fraction. A slider value
                    // of 150 shows "Repeat Delay: 1.5 sec" and sends 1500 to setLoopDelay.
                    float value = m_RepeatDelaySlider.getValue();
                    m_RepeatDelayLabel.setText("Repeat Delay: "+value/100+" sec");
                    int delay = (int)(value*10);
                    m_Model.setLoopDelay(delay);
                }
            });
        m_RepeatDelaySlider.setMajorTickSpacing(50);
        m_RepeatDelaySlider.setMinorTickSpacing(10);
        m_RepeatDelaySlider.setPaintTicks(true);
        m_RepeatDelaySlider.setPaintLabels(true);
        // Snapping to ticks keeps the value on multiples of the minor spacing of 10, which is 0.1
        // s steps in the label.
        m_RepeatDelaySlider.setSnapToTicks(true);
        m_RepeatDelaySlider.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        Hashtable<Integer,JLabel> repeatDelayLabelTable = new Hashtable<Integer,JLabel>();
        repeatDelayLabelTable.put(0,new JLabel("0.0"));
        repeatDelayLabelTable.put(50,new JLabel("0.5"));
        repeatDelayLabelTable.put(100,new JLabel("1.0"));
        repeatDelayLabelTable.put(150,new JLabel("1.5"));
        repeatDelayLabelTable.put(200,new JLabel("2.0"));
        m_RepeatDelaySlider.setLabelTable(repeatDelayLabelTable);

        // Content pane
        Container contentPane = getContentPane();

        // Set the title
        setTitle("Movie Generator");

        // Pop up in the center of the screen
        GuiUtil.centerWindow(this, m_DialogWidth, m_DialogHeight);

        // Panel setups

        JPanel mainPanel = new JPanel();
        // mainPanel fills the content pane: the Range box sits on top and the Play Control box
        // fills the rest.
        contentPane.add(mainPanel, BorderLayout.CENTER);
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setBorder(GuiUtil.emptyBorder5);

        // View subtab panels
        JPanel rangePanel = new JPanel();
        // Two rows in equal cells, with the T box above the Z box.
        rangePanel.setLayout(new GridLayout(2,1));
        rangePanel.setBorder(BorderFactory.createCompoundBorder(
                                 BorderFactory.createTitledBorder("Range"),
                                               BorderFactory.createEmptyBorder(2,2,2,2)));
        JPanel playControlPanel = new JPanel();
        playControlPanel.setBorder(BorderFactory.createCompoundBorder(
                                 BorderFactory.createTitledBorder("Play Control"),
                                               BorderFactory.createEmptyBorder(2,2,2,2)));

        mainPanel.add(rangePanel, BorderLayout.NORTH);
        mainPanel.add(playControlPanel, BorderLayout.CENTER);

        // Time points subpanel
        JPanel tpPanel = new JPanel();
        tpPanel.setLayout(new BorderLayout());
        tpPanel.setBorder(BorderFactory.createCompoundBorder(
                          BorderFactory.createTitledBorder("T"),
                                            BorderFactory.createEmptyBorder(0,2,0,2)));
        JPanel sliderPanelTP = new JPanel();
        sliderPanelTP.setLayout(new BorderLayout());
        // The slider sits inside its own padded panel so that the axis radio button at WEST and
        // the increment row at SOUTH frame it.
        sliderPanelTP.setBorder(new EmptyBorder(0,30,0,20));
        sliderPanelTP.add(m_TimePointRangeSlider, BorderLayout.CENTER);
        tpPanel.add(sliderPanelTP, BorderLayout.CENTER);

        JPanel tpControlPanel = new JPanel();
        tpControlPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        tpControlPanel.add(new JLabel("Increment:",JLabel.RIGHT));
        tpControlPanel.add(m_TimePointIncrementSpinner);

        tpPanel.add(tpControlPanel, BorderLayout.SOUTH);
        // Each axis box puts its selection radio button at the left of its slider.
        tpPanel.add(m_TimePointRadioButton, BorderLayout.WEST);

        // ZTSession subpanel
        JPanel zsPanel = new JPanel();
        zsPanel.setLayout(new BorderLayout());
        zsPanel.setBorder(BorderFactory.createCompoundBorder(
                       BorderFactory.createTitledBorder("Z"),
                                         BorderFactory.createEmptyBorder(0,2,0,2)));
        JPanel sliderPanelZS = new JPanel();
        sliderPanelZS.setLayout(new BorderLayout());
        sliderPanelZS.setBorder(new EmptyBorder(0,30,0,20));
        sliderPanelZS.add(m_ZSessionRangeSlider, BorderLayout.CENTER);
        zsPanel.add(sliderPanelZS, BorderLayout.CENTER);

        JPanel zsControlPanel = new JPanel();
        zsControlPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        zsControlPanel.add(new JLabel("Increment:",JLabel.RIGHT));
        zsControlPanel.add(m_ZSessionIncrementSpinner);

        zsPanel.add(zsControlPanel, BorderLayout.SOUTH);
        zsPanel.add(m_ZSessionRadioButton, BorderLayout.WEST);

        rangePanel.add(tpPanel);
        rangePanel.add(zsPanel);

        GridBagConstraints c;

        // Play control panel

        playControlPanel.setLayout(new GridBagLayout());

        // cy counts GridBag rows. Rows 0 to 3 pair a play-mode radio button in column 0 with a
        // label or slider spanning columns 1 to 4, and row 4 holds the button strip across all
        // five columns.
        int cy = 0;
        c = new GridBagConstraints(0,cy,1,1,0.0,0.0,GridBagConstraints.WEST,
                                   GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0);
        playControlPanel.add(m_SwingRadioButton,c);
        // The bottom inset of -15 on the label rows pulls the slider in the next row up against
        // its caption.
        c = new GridBagConstraints(1,cy,4,1,0.0,0.0,GridBagConstraints.WEST,
                                   GridBagConstraints.BOTH,new Insets(1,1,-15,1),0,0);
        playControlPanel.add(m_FrameRateLabel,c);

        ++cy;
        c = new GridBagConstraints(0,cy,1,1,0.0,0.0,GridBagConstraints.WEST,
                                   GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0);
        playControlPanel.add(m_FLoopRadioButton,c);
        c = new GridBagConstraints(1,cy,4,1,0.0,0.0,GridBagConstraints.WEST,
                                   GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0);
        playControlPanel.add(m_FrameRateSlider,c);

        ++cy;
        c = new GridBagConstraints(0,cy,1,1,0.0,0.0,GridBagConstraints.WEST,
                                   GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0);
        playControlPanel.add(m_BNoneRadioButton,c);
        c = new GridBagConstraints(1,cy,4,1,0.0,0.0,GridBagConstraints.WEST,
                                   GridBagConstraints.BOTH,new Insets(1,1,-15,1),0,0);
        playControlPanel.add(m_RepeatDelayLabel,c);

        ++cy;
        c = new GridBagConstraints(0,cy,1,1,0.0,0.0,GridBagConstraints.WEST,
                                   GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0);
        playControlPanel.add(m_FNoneRadioButton,c);
        c = new GridBagConstraints(1,cy,4,1,0.0,0.0,GridBagConstraints.WEST,
                                   GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0);
        playControlPanel.add(m_RepeatDelaySlider,c);

        // Each button is wrapped in its own JPanel, whose default FlowLayout keeps the button at
        // its preferred size inside the equal-width GridLayout cells.
        JPanel gridPanel = new JPanel();
        gridPanel.setLayout(new GridLayout(1,5));

        JPanel b0 = new JPanel();
        b0.add(m_SaveMovieButton);
        gridPanel.add(b0);

        JPanel b1 = new JPanel();
        b1.add(m_StopMovieButton);
        gridPanel.add(b1);

        JPanel b2 = new JPanel();
        b2.add(m_StepBackwardButton);
        gridPanel.add(b2);

        JPanel b3 = new JPanel();
        b3.add(m_StepForwardMovieButton);
        gridPanel.add(b3);

        JPanel b4 = new JPanel();
        b4.add(m_PlayMovieButton);
        gridPanel.add(b4);

        ++cy;
        c = new GridBagConstraints(0,cy,5,1,0.0,0.0,GridBagConstraints.WEST,
                                   GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0);
        // The control strip spans all five columns under the play-mode rows.
        playControlPanel.add(gridPanel,c);

        // Pack the dialog
        pack();

        // Movie is stopped, disable stop button
        _setMoviePlaying(false);
    }

    /**
     * Set the viewer panel being used.
     * Updates the Animation tool used based on the viewer type passed.
     */
    public void setViewerPanel(CompositeViewer viewer, ViewerImagePanel vip, IDataReviewViewerModel drModel)
    {
        // Save the viewer image panel
        m_ViewerImagePanel = vip;

        // Set the viewer image panel on the model
        m_Model.setViewerImagePanel(m_ViewerImagePanel,drModel);

        // Save the image management model
        if (m_DrModel != null)
        {
            // Detaches from the previous model so it no longer calls propertyChange on this dialog
            // once replaced.
            m_DrModel.removePropertyChangeListener(this);
        }
        m_DrModel = drModel;
        // drModel is used immediately and in every later status update, so it must not be null.
        m_DrModel.addPropertyChangeListener(this);

        // Update the image status info
        updateImageStatusInfo();

        // Set the viewer panel in the save movie dialog
        m_SaveMovieDialog.setViewerPanel(viewer,vip,drModel);

        // Get the new image canvas
        _removeCanvasListener();
        // The canvas listener is moved to the new canvas before _updateFromNewImage, which reads
        // both images from m_ImageCanvas and needs this assignment in place.
        m_ImageCanvas = vip.getImageCanvas();
        _addCanvasListener();

        // Reset the image
        _updateFromNewImage();
    }

    /**
     * Property change has occurred.
     *
     * @param evt PropertyChangeEvent
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
        String name = evt.getPropertyName();
        // Only these two property names refresh the controls; every other property change is
        // ignored.
        if (name.equals("DataReview.image_stack_change") || name.equals("DataReview.iwfctz_change"))
        {
            updateImageStatusInfo();
        }
    }

    /**
     * Add a canvas listener.
     * The listener currently ignores all canvas events.
     */
    private void _addCanvasListener()
    {
        if (m_ImageCanvas != null)
        {
            // The listener is kept in a field so _removeCanvasListener can detach this exact
            // instance. As written, it returns for every event id.
            m_ImageCanvas.addActionListener(m_CanvasActionListener = new ActionListener()
                {
                    public void actionPerformed(ActionEvent evt)
                    {
                        int id = evt.getID();
                        switch (id)
                        {
                            default:
                                return;
                        }
                    }
                });
        }
    }

    /**
     * Set visible state of dialog.
     *
     * @param visible if true make dialog visible otherwise make dialog invisible
     */
    @Override
    public void setVisible(boolean visible)
    {
        // Always stop the animation
        _animatorStop();
        // The stop runs before super.setVisible, so showing or hiding never leaves an animation
        // running. Because the dialog is modal, super.setVisible(true) returns only after the
        // dialog is hidden.
        super.setVisible(visible);
    }

    /**
     * Called whenever the viewer panel's image changes.
     * Update state.
     */
    private void _updateFromNewImage()
    {
        // Detaches from the previous quantitative image before the field is overwritten. Otherwise
        // that image would keep calling _updateMovieState through a listener no field refers to.
        _removeImageListener();

        // m_ImageCanvas must already be set; setViewerPanel assigns it just before calling this
        // method.
        m_Quantitative5DImage = m_ImageCanvas.getQuantitativeDataImage();
        m_5DImage = m_ImageCanvas.get5DImage();

        _addImageListener();

        // Update movie state
        _updateMovieState();
    }

    /**
     * Remove canvas listener.
     */
    private void _removeCanvasListener()
    {
        // The field is cleared after removal so a second call, or a call before any listener was
        // added, does nothing.
        if (m_ImageCanvas != null && m_CanvasActionListener != null)
        {
            m_ImageCanvas.removeActionListener(m_CanvasActionListener);
            m_CanvasActionListener = null;
        }
    }

    /**
     * Add an image listener.
     */
    private void _addImageListener()
    {
        if (m_Quantitative5DImage != null)
        {
            // An image event with id 20 reruns _updateMovieState; events with other ids are
            // ignored.
            m_Quantitative5DImage.addImageListener(m_ImageListener = new ImageListener()
                {
                    public void imageChanged(ImageEvent e)
                    {
                        int id = e.getID();
                        switch (id)
                        {
                            case 20:
                                _updateMovieState();
                                break;
                         }
                     }
                 });
         }
    }

    /**
     * Remove image listener.
     */
    private void _removeImageListener()
    {
        // Same guard-and-clear pattern as the canvas listener, tied to whichever quantitative
        // image is current.
        if (m_Quantitative5DImage != null && m_ImageListener != null)
        {
            m_Quantitative5DImage.removeImageListener(m_ImageListener);
            m_ImageListener = null;
        }
    }

    /**
     * Set the five dimensional image object to use.
     * Currently ignored.
     *
     * @param fiveDImage the new five dimensional image
     */
    public void setFiveDImage(FiveDImage fiveDImage)
    {
    }

    /**
     * Update movie state.
     */
    private void _updateMovieState()
    {
        // Without an image there is nothing to animate, so the else branch disables the controls.
        if (m_5DImage != null)
        {
            // The maxima are counts, Z sections and active time points, which become the 1-based
            // upper ends of the range sliders.
            int maxZ = m_DrModel.getDRNumberOfZSections();
            int maxT = m_DrModel.getDRNumberOfActiveTimePoints();

            // Check for range reset
            boolean tpRangeReset = (maxT != m_TimePointRangeSlider.getMaxValue());
            // A reset is detected only when a maximum differs from what its slider already holds,
            // so repeated calls with the same image leave the user's chosen sub-range alone.
            boolean zsRangeReset = (maxZ != m_ZSessionRangeSlider.getMaxValue());
            if (tpRangeReset)
            {
                m_TimePointRangeSlider.setRange(1,maxT);
            }
            if (zsRangeReset)
            {
                m_ZSessionRangeSlider.setRange(1,maxZ);
            }

            // The axis selection, save dialog setup and enabled state are redone only when a range
            // was reset. Movies need more than one section or time point on at least one axis.
            if (zsRangeReset || tpRangeReset)
            {
                // Make sure we have t or z greater than 1 before doing anything else
                if (maxZ > 1 || maxT > 1)
                {
                    // Setup z/t options
                    if (maxZ > 1)
                    {
                        // The T check runs after the Z check, so T wins when both axes have depth.
                        // maxZ=5 and maxT=3 end with T selected, while maxZ=5 and maxT=1 end with
                        // Z selected and the T button disabled.
                        m_ZSessionRadioButton.setSelected(true);
                    }
                    else
                    {
                        m_ZSessionRadioButton.setEnabled(false);
                    }
                    if (maxT > 1)
                    {
                        m_TimePointRadioButton.setSelected(true);
                    }
                    else
                    {
                        m_TimePointRadioButton.setEnabled(false);
                    }

                    // Set up maximum T for the Save Movie Dialog
                    m_SaveMovieDialog.setMaxT(maxT);
                    // The save dialog gets both maxima together with the shared animation model
                    // and the image, so it works from the same state as this dialog.
                    m_SaveMovieDialog.setMaxZ(maxZ);

                    // Communicate the animationtool model to the movie dialog
                    m_SaveMovieDialog.setAnimationToolModel(m_Model);

                    // Communciate the Five D Image
                    m_SaveMovieDialog.setFiveDImage(m_5DImage);

                    // Play, Save and the step buttons turn on, and Stop stays off until a run
                    // starts.
                    _enableMovie();
                }
                else
                {
                    // Only one z plane and one time point
                    // so disable movies!
                    _disableMovie();
                }
            }

            // Update layers
            m_Model.setViewerImagePanel(m_ViewerImagePanel,m_DrModel);
        }
        else
        {
            // Reached whenever m_5DImage is null, regardless of the model's counts.
            _disableMovie();
        }
    }

    /**
     * Set movie playing state.
     *
     * @param playing if true movie playing
     */
    private void _setMoviePlaying(boolean playing)
    {
        // Buttons
        m_SaveMovieButton.setEnabled(!playing);
        // While playing, Stop is the only enabled button, and every control below is locked so the
        // settings copied into the model cannot change during the run.
        m_StopMovieButton.setEnabled(playing);
        m_StepForwardMovieButton.setEnabled(!playing);
        m_StepBackwardButton.setEnabled(!playing);
        m_PlayMovieButton.setEnabled(!playing);

        // Range view subpanel
        m_TimePointRangeSlider.setEnabled(!playing);
        // Turning playback off enables both axes' controls here, whatever the current image depth.
        m_ZSessionRangeSlider.setEnabled(!playing);
        m_TimePointRadioButton.setEnabled(!playing);
        m_TimePointIncrementSpinner.setEnabled(!playing);
        m_ZSessionIncrementSpinner.setEnabled(!playing);
        m_ZSessionRadioButton.setEnabled(!playing);

        // Control subpanel
        m_FrameRateSlider.setEnabled(!playing);
        m_RepeatDelaySlider.setEnabled(!playing);
        m_SwingRadioButton.setEnabled(!playing);
        m_FLoopRadioButton.setEnabled(!playing);
        m_BNoneRadioButton.setEnabled(!playing);
        m_FNoneRadioButton.setEnabled(!playing);
    }

    /**
     * Disable movie buttons.
     */
    private void _disableMovie()
    {
        // Both ranges collapse to 1..1, so if a later image has more sections or time points, its
        // maxima differ and _updateMovieState treats them as a range reset.
        m_SaveMovieButton.setEnabled(false);
        m_StopMovieButton.setEnabled(false);
        m_StepForwardMovieButton.setEnabled(false);
        m_StepBackwardButton.setEnabled(false);
        m_PlayMovieButton.setEnabled(false);
        m_TimePointRangeSlider.setRange(1,1);
        m_ZSessionRangeSlider.setRange(1,1);
        m_TimePointRangeSlider.setEnabled(false);
        m_ZSessionRangeSlider.setEnabled(false);

        // Make sure the save movie dialog is disposed of
        m_SaveMovieDialog.dispose();
        // The save dialog is disposed and its save action switched off, so it cannot be used while
        // there is nothing to animate.
        m_SaveMovieDialog.setEnableSaveMovie(false);
    }

    /**
     * Enable movie buttons.
     */
    private void _enableMovie()
    {
        m_SaveMovieButton.setEnabled(true);
        // Stop stays disabled until _animatorStart marks the movie as playing.
        m_StopMovieButton.setEnabled(false);
        m_StepForwardMovieButton.setEnabled(true);
        m_StepBackwardButton.setEnabled(true);
        m_PlayMovieButton.setEnabled(true);

        m_SaveMovieDialog.setEnableSaveMovie(true);
    }

    //
    // Event listeners
    //

    /**
     * Range changed.
     *
     * @param evt range changed event
     */
    public void rangeChanged(RangeSliderEvent evt)
    {
    }

    /**
     * Update image status information.
     */
    public void updateImageStatusInfo()
    {
        // Retrieve information required to update this panel
        int iZ = m_DrModel.getDRZIndex() + 1;
        // The indices are converted to the 1-based positions handed to the save dialog: Z index 0
        // is reported as 1.
        int iT = m_DrModel.getDRTimeIndex() + 1;
        // Z depth uses the number of Z sections, while T uses active time points, matching the
        // counts _updateMovieState puts on the sliders.
        boolean hasZ = ((m_DrModel.getDRNumberOfZSections()) > 1);
        boolean hasT = ((m_DrModel.getDRNumberOfActiveTimePoints()) > 1);

         // Update sliders, etc
        if (hasZ)
        {
            m_ZSessionRadioButton.setEnabled(true);
            m_ZSessionRangeSlider.setEnabled(true);
            m_ZSessionIncrementSpinner.setEnabled(true);
        }
        else
        {
            m_ZSessionRadioButton.setEnabled(false);
            m_ZSessionRangeSlider.setEnabled(false);
            m_ZSessionIncrementSpinner.setEnabled(false);
        }

        if (hasT)
        {
            m_TimePointRadioButton.setEnabled(true);
            m_TimePointRangeSlider.setEnabled(true);
            m_TimePointIncrementSpinner.setEnabled(true);
        }
        else
        {
            m_TimePointRadioButton.setEnabled(false);
            m_TimePointRangeSlider.setEnabled(false);
            m_TimePointIncrementSpinner.setEnabled(false);
        }

        // If Z has no depth but is still selected, selection falls back to T, even when T is
        // disabled too.
        if (!hasZ && m_ZSessionRadioButton.isSelected())
        {
            m_TimePointRadioButton.setSelected(true);
        }

        // Update the save movie dialog
        m_SaveMovieDialog.updateImageStatusInfo(iZ,iT,hasZ,hasT);
    }

    /**
     * Retrieve movie play parameters from the GUI.
     */
    private void _retrieveMoviePlayParametersFromGUI()
    {
        // Get Time Points or ZTSessions
        if (m_TimePointRadioButton.isSelected())
        {
            // Only the selected axis is looped, and only its start, end and increment are sent. The
            // other axis keeps whatever bounds the model already had.
            m_Model.setLoopThruZ(false);
            // Only the selected axis is looped, and the other loop flag is cleared so the model
            // walks one axis at a time.
            m_Model.setLoopThruT(true);
            // The slider works in 1-based positions and the model in 0-based indices. A slider
            // range of 2..5 becomes start 1 and end 4.
            int minTime = m_TimePointRangeSlider.getCurrentMinValue() - 1;
            int maxTime = m_TimePointRangeSlider.getCurrentMaxValue() - 1;
            m_Model.setStartT(minTime);
            m_Model.setEndT(maxTime);
            // The spinner value is cast to Integer, so the spinner model must hold Integer values.
            m_Model.setIncrement((Integer)m_TimePointIncrementSpinner.getValue());
        }
        else
        {
            m_Model.setLoopThruZ(true);
            m_Model.setLoopThruT(false);
            int minZ = m_ZSessionRangeSlider.getCurrentMinValue() - 1;
            int maxZ = m_ZSessionRangeSlider.getCurrentMaxValue() - 1;
            m_Model.setStartZ(minZ);
            m_Model.setEndZ(maxZ);
            m_Model.setIncrement((Integer)m_ZSessionIncrementSpinner.getValue());
        }

        // Get play methods
        if (m_SwingRadioButton.isSelected())
        {
            // Exactly one play-mode button is selected through m_TypeGroup, so one of these
            // branches sets the mode.
            m_Model.setPlayMode(AnimationToolModel.PlayMode.PLAY_METHOD_PING_PONG);
        }
        else if (m_FLoopRadioButton.isSelected())
        {
            m_Model.setPlayMode(AnimationToolModel.PlayMode.PLAY_METHOD_LOOP);
        }
        else if (m_BNoneRadioButton.isSelected())
        {
            m_Model.setPlayMode(AnimationToolModel.PlayMode.PLAY_METHOD_BACKWARD);
        }
        else if (m_FNoneRadioButton.isSelected())
        {
            m_Model.setPlayMode(AnimationToolModel.PlayMode.PLAY_METHOD_FORWARD);
        }

        // Get delay
        int frameRate = m_FrameRateSlider.getValue();
        // Same rule as the frame-rate slider listener, recomputed here so Play uses the current
        // slider value even if no change event has fired since the model was created.
        frameRate = (frameRate == 0)? 1 : frameRate;
        int delay = Math.round((float)1000/(float)frameRate);
        m_Model.setDelay(delay);
    }

    /**
     * Play the internally generated movie.
     */
    private void _play()
    {
        // Always stop the animator first
        _animatorStop();

        // Retrieve movie play parameters from GUI
        _retrieveMoviePlayParametersFromGUI();

        // Start the animator
        _animatorStart();
    }

    /**
     * Stop the internally generated movie.
     */
    private void _stop()
    {
        _animatorStop();
    }

    /**
     * Start the internally generated animation.
     */
    private void _animatorStart()
    {
        // Prevents a second worker from calling run() on a model that is already running.
        if (!m_Model.isRunning())
        {
            SwingWorker<Void,Void> worker = new SwingWorker<Void,Void>()
                {
                    protected Void doInBackground() throws Exception
                    {
                        // Names the worker thread so the animation loop can be told apart in
                        // thread dumps.
                        Thread.currentThread().setName("MovieSetupB" + "Thread");
                        // Blocks this worker thread until the model's run loop returns, either at
                        // the end of a one-way play or after synchronizedStop.
                        m_Model.run();
                        return null;
                    }

                    @Override
                    protected void done()
                    {
                        // done() runs on the Swing event thread after run() returns, normally or
                        // with an exception, and re-enables the controls.
                        _setMoviePlaying(false);
                    }
                };

            // Set movie playing state
            _setMoviePlaying(true);

            // Start the thread
            worker.execute();
        }
    }

    /**
     * Stop the internally generated animation.
     */
    private void _animatorStop()
    {
        // Does nothing when no animation is running, so every caller can stop unconditionally.
        if (m_Model.isRunning())
        {
            // Shows a wait cursor while synchronizedStop waits for the run to end.
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            try
            {
                // Stop the running animation
                m_Model.synchronizedStop();

                // Reset the Canvas to show the image at the exact position of the slider
                if (m_5DImage != null)
                {
                    // After the stop, rereads the section at the data-review model's Z and T
                    // indices, so the canvas shows the position the model reports rather than the
                    // last animated frame.
                    m_5DImage.readZTSection(m_DrModel.getDRZIndex(),
                                            m_DrModel.getDRTimeIndex());
                }
            }
            finally
            {
                // Restoring the cursor in finally keeps it from staying busy if the stop or the
                // reread throws.
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

    /**
     * Set up the save movie dialog.
     *
     * @param is image stack
     * @param name name
     * @param id id
     */
    public void setup(ImageStack is, String name, int id)
    {
        // Delegate to the save movie dialog
        m_SaveMovieDialog.setup(is, name, id);
    }
}
