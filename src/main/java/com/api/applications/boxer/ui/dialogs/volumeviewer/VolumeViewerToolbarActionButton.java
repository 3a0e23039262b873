package com.api.applications.boxer.ui.dialogs.volumeviewer;

import com.api.applications.boxer.ui.lookandfeel.IUIActionButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;

/**
 * Shared class for all Volume Viewer action buttons. These buttons do not
 * have an on-off state. They are instantaneous.
 */
@SuppressWarnings("serial")
public class VolumeViewerToolbarActionButton extends IUIActionButton implements ActionListener {
	private String m_Property;

	public VolumeViewerToolbarActionButton(ImageIcon imageIcon, String id) {
		super(imageIcon);
		_init(id);
	}

	public VolumeViewerToolbarActionButton(String label, String id) {
		super(label);
		_init(id);
	}

	/**
	 * The old value is null, so the change is never suppressed as "unchanged" and every click
	 * notifies listeners.
	 */
	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		// Action happens immediately...no on/off state
		firePropertyChange(m_Property, null, 0.0);
	}

	public void setProperty(String id) {
		m_Property = id;
	}

	private void _init(String id) {
		// This check runs only when assertions are enabled, and setProperty has no such check.
		assert (id != null);

		m_Property = id;
		addActionListener(this);
	}
}
