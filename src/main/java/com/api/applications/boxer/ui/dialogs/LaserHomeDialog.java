/*
 * Singleton dialog that explains laser homing and runs it on request. The Home button asks for
 * confirmation and then calls homeExLaser(-1) through the main window's scan manager inside the
 * listener. During the call the scanner is marked busy and a wait cursor is shown. On success the
 * explanation is replaced with a completion message, which refresh later swaps back. Close
 * disposes the window.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Cursors;
import com.api.framework.util.Debug;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class LaserHomeDialog extends JDialog
{
	private final int m_DialogWidth = 650;
	private final int m_DialogHeight = 170;
	private BoxerAppWindow m_MainFrame = null;
	/**
	 * Shared dialog created lazily by getSharedInstance. Because the constructor is public, other
	 * code can still build separate instances.
	 */
	private static LaserHomeDialog s_Instance = null;
	private JEditorPane m_InfoArea = null;
	private JButton m_CloseButton = null;
	private JButton m_HomeButton = null;
	/**
	 * HTML shown when the dialog is built and again on each refresh.
	 */
	private String explanation_text = "<HTML>Move the laser beams to their last known home positions."
			+ "<BR><BR>Recover possible intensity loss due to shipment, temperature changes, or opto-mechanical drift."
			+ "<BR><BR>The present location of each beam is measured and then used to determine the necessary adjustment.";

	/**
	 * Synchronized so concurrent first calls create a single dialog. mainFrame is used only on the
	 * creating call.
	 */
	public static synchronized LaserHomeDialog getSharedInstance(BoxerAppWindow mainFrame) {
		if (s_Instance == null) {
			s_Instance = new LaserHomeDialog(mainFrame);
		}

		return s_Instance;
	}

	public LaserHomeDialog(BoxerAppWindow mainFrame) {
		super(mainFrame);
		m_MainFrame = mainFrame;
		setTitle("Laser Homing");
		GuiUtil.centerWindow(this, m_DialogWidth, m_DialogHeight);
		setResizable(false);
		Container container = getContentPane();

		JPanel jp = new JPanel();
		jp.setBorder(GuiUtil.etchedBorder);
		jp.setLayout(new BorderLayout());
		container.add(jp, BorderLayout.CENTER);
		
		m_InfoArea = new JEditorPane("text/html", "");
		m_InfoArea.setEditable(false);
		// Matching the panel background makes the read-only HTML pane read like a label.
		m_InfoArea.setBackground(jp.getBackground());
		m_InfoArea.setText(explanation_text);
		jp.add(m_InfoArea, BorderLayout.CENTER);
		
		
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BorderLayout());
		controlPanel.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.NORTH);

		m_HomeButton = new JButton("Home");
		m_HomeButton.setToolTipText("Start the homing procedure.");
		m_HomeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				String infoMessage = "<HTML>Start the laser homing procedure?"
						+ "<BR><BR>Note that the laser intensities will probably change. In some cases the intensities will increase."
						+ "<BR><BR>Only use this procedure when laser intensity changes will not affect experiments in progress.";
				// The dialog offers OK and Cancel. OK returns OK_OPTION, which has the same value
				// as YES_OPTION, so OK starts homing and Cancel or closing the dialog does
				// nothing.
				if (JOptionPane.showConfirmDialog(null, infoMessage, "Home All Lasers?", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.YES_OPTION) {
					try {
						// Wait cursor and scanner-busy state are set before the blocking homing
						// call. They are reset whether homing returns normally or fails.
						BoxerAppWindow.getSharedInstance().setCurrentCursor(Cursors.WAIT_CURSOR);
						BoxerAppWindow.getSharedInstance().setScannerBusy();
						// Runs inside the Swing listener, so the interface does not respond until
						// homing returns or throws.
						m_MainFrame.getScanManager().getICCommands().homeExLaser(-1);
						BoxerAppWindow.getSharedInstance().setScannerAvailable();
						BoxerAppWindow.getSharedInstance().setCurrentCursor(Cursors.DEFAULT_CURSOR);
						// This message stays until refresh restores the explanation text.
						m_InfoArea.setText("<HTML>Laser homing complete.");
					}
					catch (Exception e) {
						Debug.warn(this, "Unable to home the EX lasers.", e);
						BoxerAppWindow.getSharedInstance().setScannerAvailable();
						BoxerAppWindow.getSharedInstance().setCurrentCursor(Cursors.DEFAULT_CURSOR);
						JOptionPane.showMessageDialog(LaserHomeDialog.this, "Unable to home the EX lasers.", "Laser Homing", JOptionPane.ERROR_MESSAGE);
					}


				}
			}
		});		
		m_CloseButton = new JButton("Close");
		m_CloseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Disposes the window only. s_Instance still refers to it, so getSharedInstance
				// returns the same dialog afterward.
				dispose();
			}
		});

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(m_HomeButton);
		buttonPanel.add(m_CloseButton);
		controlPanel.add(buttonPanel, BorderLayout.CENTER);
		jp.add(controlPanel, BorderLayout.SOUTH);

	}
	
	/**
	 * Restores the explanation text, for example after a completed homing.
	 */
	public void refresh(){
		if (m_InfoArea != null)
		{
			m_InfoArea.setText(explanation_text);
		}
	}
}
