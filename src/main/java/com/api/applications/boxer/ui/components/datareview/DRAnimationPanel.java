/*
 * Builds an animation panel with three rows: axis choice, frame rate, and step and play buttons.
 * Play configures the shared AnimationToolModel from the model's counts and runs it on a daemon
 * thread. The worker re-enables Play on the event thread when the loop ends. Stop and step both
 * end any running loop first. The selected radio button decides, at each call, whether time points
 * or z-sections are counted and moved.
 */
package com.api.applications.boxer.ui.components.datareview;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.tools.AnimationToolModel;

import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Animates a data review viewer in a loop over all its time points or all its z-sections: Play
 * starts the loop at the frame rate chosen, Stop ends it, and the step buttons move one time point
 * or z-section back or forward (wrapping round).
 */
@SuppressWarnings("serial")
public class DRAnimationPanel extends JPanel
{
    /**
     * The viewer model whose stack, counts and indexes the animation and the step buttons read and
     * set.
     */
    private final IDataReviewViewerModel m_Model;
    /**
     * One animation model serves every Play; it is set up again on each Play, and the worker
     * thread and the event thread share it.
     */
    private final AnimationToolModel m_Animation = new AnimationToolModel();
    private final JRadioButton m_TimeButton = new JRadioButton("Time points", true);
    private final JRadioButton m_ZButton = new JRadioButton("Z sections");
    /**
     * Frames per second: starts at 2, from 1 to 60 in steps of 1; Play turns it into the delay
     * between frames.
     */
    private final JSpinner m_FrameRate = new JSpinner(new SpinnerNumberModel(2, 1, 60, 1));
    private final JButton m_PlayButton = new JButton("Play");
    private final JButton m_StopButton = new JButton("Stop");

    /**
     * @param model the selection of the viewer animated
     */
    public DRAnimationPanel(IDataReviewViewerModel model)
    {
        // Three rows, one per sub-panel added below, in the order they are added.
        super(new GridLayout(3, 1));
        m_Model = model;
        setBorder(BorderFactory.createTitledBorder("Animation"));
        ButtonGroup axis = new ButtonGroup();
        axis.add(m_TimeButton);
        axis.add(m_ZButton);
        JPanel axisRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        axisRow.add(m_TimeButton);
        axisRow.add(m_ZButton);
        JPanel rateRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        rateRow.add(new JLabel("Frames/sec:"));
        rateRow.add(m_FrameRate);
        JButton back = new JButton("< 1");
        JButton forward = new JButton("1 >");
        // The names let these buttons be found by name within the component tree.
        back.setName("stepBack");
        forward.setName("stepForward");
        m_PlayButton.setName("play");
        m_StopButton.setName("stop");
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(back);
        buttons.add(m_PlayButton);
        buttons.add(m_StopButton);
        buttons.add(forward);
        add(axisRow);
        add(rateRow);
        add(buttons);
        // Nothing runs yet, so only Play may be pressed.
        m_StopButton.setEnabled(false);
        m_PlayButton.addActionListener(e -> play());
        m_StopButton.addActionListener(e -> stop());
        back.addActionListener(e -> step(-1));
        forward.addActionListener(e -> step(1));
    }

    /**
     * Starts the loop over all time points (or z-sections) of the viewer, unless it has only one.
     */
    public void play()
    {
        // Ending a running loop first keeps two worker threads from driving the same animation
        // model.
        stop();
        int count = _count();
        // With no stack, or fewer than two frames on the chosen axis, there is nothing to loop
        // over and the buttons stay as they are.
        if ((m_Model.getDRImageStack() == null) || (count < 2))
        {
            return;
        }
        m_Animation.setViewerImagePanel(null, m_Model);
        m_Animation.setLoopThruT(m_TimeButton.isSelected());
        m_Animation.setLoopThruZ(!m_TimeButton.isSelected());
        // Both ranges span 0 to count - 1 of the chosen axis; only the axis switched on above is
        // looped.
        m_Animation.setStartT(0);
        m_Animation.setEndT(count - 1);
        m_Animation.setStartZ(0);
        m_Animation.setEndZ(count - 1);
        m_Animation.setPlayMode(AnimationToolModel.PlayMode.PLAY_METHOD_LOOP);
        // Delay in milliseconds, rounded: 2 fps gives 500, 3 fps gives 333, 60 fps gives 17.
        m_Animation.setDelay(Math.round(1000f / ((Integer) m_FrameRate.getValue()).intValue()));
        m_PlayButton.setEnabled(false);
        m_StopButton.setEnabled(true);
        // run blocks until the loop ends, so it runs off the event thread; the buttons are reset
        // back on the event thread through invokeLater.
        Thread worker = new Thread(() ->
        {
            m_Animation.run();
            javax.swing.SwingUtilities.invokeLater(() ->
            {
                m_PlayButton.setEnabled(true);
                m_StopButton.setEnabled(false);
            });
        }, "DRAnimationThread");
        // As a daemon, the animation thread does not keep the program running at exit.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Ends the loop; the viewer keeps the frame it shows.
     */
    public void stop()
    {
        // Stopping is only asked of a running animation, so Stop with nothing playing does
        // nothing.
        if (m_Animation.isRunning())
        {
            m_Animation.synchronizedStop();
        }
    }

    /**
     * @return true while the loop runs
     */
    public boolean isPlaying()
    {
        return m_Animation.isRunning();
    }

    /**
     * Stops the loop and moves the viewer by steps time points (or z-sections), wrapping round.
     */
    public void step(int steps)
    {
        stop();
        int count = _count();
        if ((m_Model.getDRImageStack() == null) || (count < 1))
        {
            return;
        }
        if (m_TimeButton.isSelected())
        {
            // floorMod wraps both ways: index 0, steps -1, count 5 gives 4; index 4, steps 1 gives
            // 0. A negative index is treated as 0 first.
            m_Model.setDRTimeIndex(Math.floorMod(Math.max(0, m_Model.getDRTimeIndex()) + steps, count));
        }
        else
        {
            m_Model.setDRZIndex(Math.floorMod(Math.max(0, m_Model.getDRZIndex()) + steps, count));
        }
    }

    /**
     * Count on the axis the radio buttons select now; play and step both read it.
     */
    private int _count()
    {
        return m_TimeButton.isSelected() ? m_Model.getDRNumberOfTimePoints() : m_Model.getDRNumberOfZSections();
    }
}
