/*
 * Builds one shared service console window: a tool bar across the top, and below it a vertical
 * split with the wavelength panel above the command panel, inside an etched border. The tool bar
 * and both panels receive the main frame and this dialog.
 */
package com.api.applications.boxer.ui.frames;

import com.api.applications.boxer.ui.components.ServiceConsoleInternalFrameToolBar;
import com.api.applications.boxer.ui.frames.panels.IServiceConsoleUI;
import com.api.applications.boxer.ui.lookandfeel.IUISplitPane;
import com.api.applications.boxer.ui.panels.service.ServiceCommandPanel;
import com.api.applications.boxer.ui.panels.service.ServiceWavelengthPanel;
import com.api.framework.util.Debug;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * The service console "dialog" window, hosting the service tool bar, wavelength panel
 * and command panel in a JDialog.
 */
@SuppressWarnings("serial")
public class ServiceConsoleDialog extends JDialog 
	implements IServiceConsoleUI {
	
	private BoxerAppWindow m_MainFrame = null;

	/**
	 * Created on the first getSharedInstance call. Later mainFrame arguments are ignored.
	 */
	private static ServiceConsoleDialog s_Instance = null;

	private ServiceConsoleInternalFrameToolBar m_ServiceConsoleInternalFrameToolBar = null;
	private ServiceWavelengthPanel m_ServiceWavelengthPanel = null;
	private ServiceCommandPanel m_ServiceCommandPanel = null;

	/**
	 * synchronized, so two threads calling at once cannot build two dialogs.
	 */
	public static synchronized ServiceConsoleDialog getSharedInstance(final BoxerAppWindow mainFrame) {
		if (s_Instance == null) {
			s_Instance = new ServiceConsoleDialog(mainFrame);
		}
		return s_Instance;
	}

	private ServiceConsoleDialog(final BoxerAppWindow mainFrame) {
		super(mainFrame);

		setTitle("Service Console");
		setLayout(new BorderLayout());
		m_MainFrame = mainFrame;
		
		// Closing only hides the window, so the shared instance stays usable and open() can show
		// it again.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		
		m_ServiceConsoleInternalFrameToolBar = new ServiceConsoleInternalFrameToolBar(m_MainFrame, this);
		add(m_ServiceConsoleInternalFrameToolBar,BorderLayout.PAGE_START);

		JPanel cp = new JPanel();
		cp.setLayout(new BorderLayout());
		cp.setBorder(GuiUtil.etchedBorder);
		
		add(cp, BorderLayout.CENTER);
		
		m_ServiceWavelengthPanel = new ServiceWavelengthPanel(m_MainFrame,this);
		m_ServiceCommandPanel = new ServiceCommandPanel(m_MainFrame, this);
		JSplitPane splitter = new IUISplitPane(JSplitPane.VERTICAL_SPLIT, m_ServiceWavelengthPanel ,m_ServiceCommandPanel);
		// Gives the wavelength panel an initial height of 220 pixels. The command panel takes the
		// rest.
		splitter.setDividerLocation(220);
		cp.add(splitter, BorderLayout.CENTER);
		
		pack();
		Debug.info(this,
			"Finished creating InternalFrame " + this.getClass().getName());
		
	}
	
	@Override
	public void open() {
		// Only shows the window. Unlike other dialogs here, it triggers no refresh.
		setVisible(true);
	}

}
