/*
 * A check box that, unless passive, starts selected and on each user click stores its state as the
 * linked flag of the current protocol's plate-map Z-dimension parameters. When it is checked and
 * the current channel's image mode is 3D or 3D deconvolution, that channel's Z slice count, start
 * index and step are first copied into those shared parameters. Active boxes also follow
 * "protocol.link_3d" events so their selection tracks changes made elsewhere; passive boxes do
 * neither.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.data.protocoldesign.ZDimensionParameters;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.Link3DEvent;
import com.api.applications.boxer.listeners.Link3DListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Checkbox used to link 3D parameters checked box state.
 * 
 */
public class Link3DParametersCheckBox extends JCheckBox implements Link3DListener {
	/**
	 * Tooltip
	 */
	public final static String toolTip = "When selected, all appropriate channels will use the same 3D scan " +
	"parameters.";

	/**
	 * Create a new Link3D button.
	 */
	public Link3DParametersCheckBox() {
		this(false);
	}

	/**
	 * Create a new Link3D button.
	 * 
	 * @param passive true if the check box should neither update the protocol nor listen for events.
	 */
	public Link3DParametersCheckBox(boolean passive) {
		super("Link 3D Parameters");
		this.setToolTipText(toolTip);
		if (!passive) {
			this.setSelected(true);
			this.addActionListener(new ActionListener() {
				/**
				 * {@inheritDoc}
				 */
				@Override
				public void actionPerformed(ActionEvent e) {
					AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
					// Without a current protocol or plate map the click changes only the box
					// itself.
					if (protocol != null && protocol.getPlateMap() != null) {
						ZDimensionParameters params = protocol.getPlateMap().getZdimensionsParameters();
						Wavelength channel = NonProtocolModel.getInstance().getCurrentWavelength();
						
						// Seeding happens only when linking, so the current channel's Z settings
						// become the shared values.
						if (isSelected() &&
								(ImageModeConfig.isMatchingAndValid(channel.getImageModeName(), ImageModeConfig.IMAGE_TYPE_3D) ||
										ImageModeConfig.isMatchingAndValid(channel.getImageModeName(), 
												ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION))) {
							params.setNumber_of_slices(channel.getNumZ_steps());
							params.setStart_index(channel.getZ_start_index());
							params.setStep(channel.getZ_step_um());
						}
						// Unchecking clears only the flag and leaves the last copied Z values in
						// place.
						params.setLinked(isSelected());
					}
				}
			});
			
			// listen to property changes
			EventNotifier.addPropertyListener("protocol.link_3d", this);
		}
	}
	
    /**
     * {@inheritDoc}
     */
	@Override
	public void link3DChanged(Link3DEvent evt) {
		// Swing's setSelected fires no action event, so mirroring the event never writes back to
		// the protocol.
		this.setSelected(evt.getZDimensionParameters().isLinked());
	}
}
