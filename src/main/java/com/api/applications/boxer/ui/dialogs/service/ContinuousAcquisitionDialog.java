/*
 * Runs an endless imaging loop from a single shared dialog. Start launches a daemon thread that,
 * on each pass, builds a channel setup from the scanner's current emission and excitation filter
 * names and camera exposure, then takes a snapshot through ScanManager and posts the running count
 * to the label on the event thread. The field m_Worker is shared between the Swing thread and the
 * worker and serves as the stop signal: Stop clears it, and the loop ends at its next check once
 * the field no longer names the loop's own thread.
 */
package com.api.applications.boxer.ui.dialogs.service;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Service tool that images without end: while running it takes one snapshot after the other with
 * the instrument's current filters and exposure where the camera is (the image viewers show each
 * one), until stopped or an image fails.
 */
@SuppressWarnings("serial")
public class ContinuousAcquisitionDialog extends JDialog
{
    /**
     * Created on the first call to getSharedInstance and never replaced afterwards.
     */
    private static ContinuousAcquisitionDialog s_Instance = null;

    private final JLabel m_CountLabel = new JLabel("Images acquired: 0");
    private final JButton m_StartButton = new JButton("Start");
    private final JButton m_StopButton = new JButton("Stop");
    /**
     * Holds the thread that is allowed to keep looping; null means no run is active. It is
     * volatile so the worker sees the write made by stop() from the event thread.
     */
    private volatile Thread m_Worker = null;

    /**
     * The owner from the first call is kept.
     */
    public static synchronized ContinuousAcquisitionDialog getSharedInstance(BoxerAppWindow mainFrame)
    {
        if (s_Instance == null)
        {
            s_Instance = new ContinuousAcquisitionDialog(mainFrame);
        }
        return s_Instance;
    }

    private ContinuousAcquisitionDialog(BoxerAppWindow mainFrame)
    {
        super(mainFrame, "Continuous Acquisition");
        // Closing the window only hides it, so the same instance is reused; a running loop keeps
        // going until Stop is pressed or a snapshot fails.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        m_CountLabel.setName("count");
        m_CountLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        m_StartButton.addActionListener(e -> _start());
        m_StopButton.addActionListener(e -> stop());
        // Stop stays disabled until a run starts, and Start is disabled while one runs, so this
        // dialog only ever launches one worker at a time.
        m_StopButton.setEnabled(false);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(m_StartButton);
        buttons.add(m_StopButton);
        getContentPane().add(m_CountLabel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    /**
     * Stops after the image being taken.
     */
    public void stop()
    {
        // The loop checks this field before each snapshot, so a snapshot already in progress
        // finishes and no further one is started.
        m_Worker = null;
    }

    private void _start()
    {
        m_StartButton.setEnabled(false);
        m_StopButton.setEnabled(true);
        Thread worker = new Thread(() ->
        {
            int count = 0;
            try
            {
                // Compares thread identity rather than a flag, so only the thread stored by _start
                // keeps running after the field changes.
                while (m_Worker == Thread.currentThread())
                {
                    // Filters and exposure are read again on every pass, so changes made between
                    // images apply to the next snapshot.
                    ICScanner scanner = ICScanner.getSharedInstance();
                    ChannelSetupInfo info = new ChannelSetupInfo(scanner.getCurrentEmissionFilter().getFilterName(),
                        scanner.getCurrentExcitationFilter().getFilterName(), scanner.getCamera().getExposure_sec());
                    // The scanner's binning value is passed as both of the two binning arguments.
                    ScanManager.getSharedInstance().justPsSnapShot(info, scanner.getCamera().getRoiValue(), scanner.getBinning(),
                        scanner.getBinning());
                    // The count is incremented before the text is built, so the first finished
                    // image shows "Images acquired: 1".
                    _show("Images acquired: " + (++count));
                }
            }
            catch (Exception e)
            {
                // Any exception from a snapshot ends the loop, and this text replaces the count,
                // for example "Stopped after 12 images: " followed by the exception message.
                Debug.warn(this, "Continuous acquisition stopped", e);
                _show("Stopped after " + count + " images: " + e.getMessage());
            }
            // Cleared on both exits, whether stopped or failed, before the buttons are reset.
            m_Worker = null;
            SwingUtilities.invokeLater(() ->
            {
                m_StartButton.setEnabled(true);
                m_StopButton.setEnabled(false);
            });
        }, "ContinuousAcquisition");
        // Assigned before start(); otherwise the loop's first identity check could fail and the
        // thread would exit without taking an image.
        m_Worker = worker;
        // As a daemon thread it does not keep the JVM alive when the program exits.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Shows the text in full: the dialog is packed around it.
     */
    private void _show(String text)
    {
        // Label updates and pack() run on the event thread, because callers are on the worker
        // thread; packing lets the dialog grow to fit a longer failure message.
        SwingUtilities.invokeLater(() ->
        {
            m_CountLabel.setText(text);
            pack();
        });
    }
}
