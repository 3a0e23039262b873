package com.api.applications.boxer.ui.frames;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.MainFrameEvent;
import com.api.applications.boxer.listeners.MainFrameListener;
import com.api.applications.boxer.ui.frames.panels.FlatFieldCorrectionInternalFramePanel;
import com.api.applications.boxer.ui.frames.panels.IFlatFieldCorrectionUI;
import com.api.framework.util.RunnableWithArgs;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * The Flat Field Correction dialog window. It wraps the internal frame panel in a
 * JDialog and provides support such as dispatching Main Frame Events.
 */
@SuppressWarnings("serial")
public class FlatFieldCorrectionDialog extends JDialog 
	implements IFlatFieldCorrectionUI, MainFrameListener {
	
	private BoxerAppWindow m_MainFrame = null;

	private static FlatFieldCorrectionDialog s_Instance = null;

	private FlatFieldCorrectionInternalFramePanel m_InternalProxy = null;

	/**
	 * Only one dialog exists; the owner passed on the first call is kept, and later arguments are
	 * ignored.
	 */
	public static synchronized FlatFieldCorrectionDialog getSharedInstance(final BoxerAppWindow mainFrame) {
		if (s_Instance == null) {
			s_Instance = new FlatFieldCorrectionDialog(mainFrame);
		}
		return s_Instance;
	}

	private FlatFieldCorrectionDialog(final BoxerAppWindow mainFrame) {
		super(mainFrame);
		setTitle(FlatFieldCorrectionInternalFramePanel.FLAT_FIELD_CORRECTION_FRAME_TITLE);
		setLayout(new BorderLayout());
		
		m_MainFrame = mainFrame;
		m_InternalProxy = new FlatFieldCorrectionInternalFramePanel(mainFrame);
		add(m_InternalProxy, BorderLayout.CENTER);
		
		pack();
		
        // hide the dialog when the panel asks to be closed
		m_InternalProxy.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evnt) {
				String prop = evnt.getPropertyName();
				// Hiding rather than disposing keeps the shared instance usable for the next open.
				if ( prop.equals("FlatFieldCorrectionInternalFramePanel.close")) {
					setVisible(false);
				}
			}
		});
	    // Main-frame requests, such as cursor changes, may arrive off the event dispatch thread,
	    // which is why _setCursor exists.
	    EventNotifier.addPropertyListener("mainframe.request", this); 	// cursor, etc.
	}
	
	/** listen for main frame requests */
	@Override
	public void mainFrameRequest(final MainFrameEvent mfe) {
		switch (mfe.getId()) {
		// Id 1 is a cursor request; a null cursor value means the default cursor. All other ids
		// are ignored.
		case 1: // cursor request
			Cursor cursor = (Cursor) mfe.getValue0();
			if (cursor == null)
				cursor = new Cursor(Cursor.DEFAULT_CURSOR);
			_setCursor(cursor);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void open() {
		// The dialog is shown before its contents are refreshed.
		setVisible(true);
		refresh();
	}
	
	@Override
	public void refresh() {
		m_InternalProxy.refresh();
	}
	
	@Override
	public void setScannerAvailable() {
		m_InternalProxy.setScannerAvailable();
	}
	
	@Override
	public void setScannerBusy(){
		m_InternalProxy.setScannerBusy();
	}

	/**
	 * Convenience method to allow a non-event-dispatch thread to set the cursor.
	 * 
	 * @param c the cursor to set
	 */
	private void _setCursor(final Cursor c) {
		// Make sure we have a runnable because we may not be on the Swing thread.
		Runnable runnable = new RunnableWithArgs(c) {
			@Override
			public void run() {
				FlatFieldCorrectionDialog.this.setCursor((Cursor) getArgs()[0]);
			}
		};
		// Run directly on the event dispatch thread, otherwise queue it there.
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

}
