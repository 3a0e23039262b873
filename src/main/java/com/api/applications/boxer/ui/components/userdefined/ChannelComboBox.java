/*
 * Shows every wavelength of the current protocol in a combo box, enabling only those whose image
 * mode matches 3D deconvolution, 3D or max intensity, and pushes the selected one into
 * NonProtocolModel as the current wavelength. Protocol, channel-list and channel-modified events
 * rebuild the whole list through _buildComboBox, while current-channel events only move the
 * selection. The m_IsListening flag is shared by all these paths. It is cleared during a rebuild
 * so the removals and re-selection there don't echo back as model changes, and a property event
 * clears it while an objective change is working. Outside layout, getSize reports at least the
 * preferred width.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.ChannelModifiedEvent;
import com.api.applications.boxer.events.ChannelsEvent;
import com.api.applications.boxer.events.CurrentChannelEvent;
import com.api.applications.boxer.events.CurrentProtocolEvent;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.listeners.ChannelModifiedListener;
import com.api.applications.boxer.listeners.ChannelsListener;
import com.api.applications.boxer.listeners.CurrentChannelListener;
import com.api.applications.boxer.listeners.CurrentProtocolListener;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.icsconnector.events.ICScannerEvent;
import com.api.icsconnector.events.ICScannerListener;
import com.api.ui.UIUtility;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box listing the channels of the current protocol
 */

public class ChannelComboBox extends JComboBox<ChannelComboBoxItemWrapper> implements PropertyChangeListener,
        ICScannerListener, CurrentProtocolListener, ChannelsListener, ChannelModifiedListener,
        CurrentChannelListener, ItemListener {
    /**
     * When false, selection changes are not forwarded to NonProtocolModel and the protocol and
     * channel events are ignored; both _buildComboBox and the "ChangeObjectiveAction.working"
     * property switch it off.
     */
    private boolean m_IsListening = true;
    /**
     * True only while doLayout runs; getSize reads it to decide whether to widen the reported
     * size.
     */
    private boolean layingOut;

    public ChannelComboBox(IProtocolEditorWizardUI provider) {
        // _buildComboBox casts the model to DefaultComboBoxModel, which holds only because it is
        // created here.
        super(new DefaultComboBoxModel());
        // Nothing is selected yet, so the build falls back to the first supported wavelength; the
        // item listener is not yet attached, so that selection is not pushed to NonProtocolModel.
        _buildComboBox();
        this.setToolTipText(" "); // required for tooltip to appear
        this.addItemListener(this);

        // Registers as a general property listener, which cleanup undoes, and separately for four
        // named properties.
        EventNotifier.getInstance().addPropertyChangeListener(this);
        EventNotifier.addPropertyListener("protocol.protocol", this);
        EventNotifier.addPropertyListener("protocol.channels", this);
        EventNotifier.addPropertyListener("channelmodel.channel", this);
        EventNotifier.addPropertyListener("protocol.channels.channel_modified", this);
    }

    /**
     * Get the current state of this component. The currently selected wavelength in the combo box.
     *
     * @return currently selected wavelength
     */
    public Wavelength getSelectedWavelength() {
        // Null when the model is empty or nothing is selected, for example while a rebuild has
        // just cleared the list.
        Object selItem = this.getSelectedItem();

        if (selItem == null) {
            return null;
        }

        // Items added by this class are always wrappers; the check runs only when assertions are
        // enabled.
        assert (selItem instanceof ChannelComboBoxItemWrapper);
        return ((ChannelComboBoxItemWrapper) selItem).getWavelength();
    }

    @Override
    public void itemStateChanged(ItemEvent e) {

        // Reads the current selection rather than e.getItem(), so both the deselect and the select
        // event of one change push the same wavelength; changes made during a rebuild are dropped
        // because m_IsListening is false then.
        Wavelength selectedWavelength = getSelectedWavelength();
        if (m_IsListening && selectedWavelength != null) {
            NonProtocolModel.getInstance().setCurrentWavelength(selectedWavelength);
        }
    }

    /**
     * provide text describing channel for tooltip
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        // The non-empty tooltip set in the constructor keeps the component registered for
        // tooltips, so this override is consulted; it returns an empty string when nothing is
        // selected.
        if (this.getModel() == null || this.getModel().getSelectedItem() == null) {
            return "";
        } else {
            return this.getModel().getSelectedItem().toString();
        }
    }

    public void cleanup() {
        EventNotifier.getInstance().removePropertyChangeListener(this);
    }

    private void _buildComboBox() {
        // Read before removeAllElements clears the selection, so the previous choice can be
        // restored after the rebuild.
        Wavelength currentWavelength = getSelectedWavelength();

        this.setMaximumSize(new Dimension(1000, UIUtility.getDefaultWidgetHeight()));

        DefaultComboBoxModel model = (DefaultComboBoxModel) this.getModel();

        // Build the combo box with data from the current protocol
        m_IsListening = false;
        // Listening was switched off on the line above so these removals and the re-selection
        // below don't update the current wavelength.
        model.removeAllElements();
        // With no current protocol the list stays empty and nothing is selected.
        if (ProtocolConfig.getCurrentProtocol() != null) {
            List<Wavelength> wavelengths = ProtocolConfig.getCurrentProtocol().getWavelengths();
            Wavelength firstSupportedWavelength = null;

            for (Wavelength currentWL : wavelengths) {
                // Unsupported wavelengths are still listed, only disabled, so the entries keep the
                // protocol's order.
                boolean valid = ImageModeConfig.isMatchingAndValid(currentWL.getImageModeName(),
                        ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION)
                        || ImageModeConfig.isMatchingAndValid(currentWL.getImageModeName(),
                        ImageModeConfig.IMAGE_TYPE_3D)
                        || ImageModeConfig.isMatchingAndValid(currentWL.getImageModeName(),
                        ImageModeConfig.IMAGE_TYPE_MAX_INTENSITY);

                ChannelComboBoxItemWrapper item = new ChannelComboBoxItemWrapper(currentWL);
                item.setEnabled(valid);

                model.addElement(item);
                // Keeps the first enabled entry as the fallback selection.
                if (valid && firstSupportedWavelength == null) {
                    firstSupportedWavelength = currentWL;
                }
            }

            // safe ends true only if a wavelength was selected before the rebuild and its image
            // mode is still one of the three supported types.
            boolean safe = true;
            if (currentWavelength == null) {
                safe = false;
            } else {
                boolean valid = ImageModeConfig.isMatchingAndValid(currentWavelength.getImageModeName(),
                        ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION.intValue())
                        || ImageModeConfig.isMatchingAndValid(currentWavelength.getImageModeName(),
                        ImageModeConfig.IMAGE_TYPE_3D.intValue())
                        || ImageModeConfig.isMatchingAndValid(currentWavelength.getImageModeName(),
                        ImageModeConfig.IMAGE_TYPE_MAX_INTENSITY.intValue());

                if (!valid) {
                    safe = false;
                }
            }

            // getIndexOf compares with equals, so a fresh wrapper is found only if the wrapper's
            // equals matches it to a listed item. If no wavelength is supported, neither branch
            // runs and the selection stays on the first item DefaultComboBoxModel.addElement
            // selected, even though it is disabled.
            if (currentWavelength != null && safe
                    && model.getIndexOf(new ChannelComboBoxItemWrapper(currentWavelength)) >= 0) {
                setSelectedItem(new ChannelComboBoxItemWrapper(currentWavelength));
            } else if (firstSupportedWavelength != null) {
                setSelectedItem(new ChannelComboBoxItemWrapper(firstSupportedWavelength));
            }
        }
        // Re-enabled only after the selection is settled, so the rebuild never reaches
        // NonProtocolModel.
        m_IsListening = true;
    }

    /**
     * handles CurrentProtocolEvent
     *
     */
    @Override
    public void protocolChange(CurrentProtocolEvent evt) {
        // Events from other protocols are ignored; a current-protocol change that arrives while
        // listening is off is dropped and not replayed later.
        if (m_IsListening && evt.isFromCurrentProtocol()) {
            // the protocol was modified, we have to rebuild the channel
            // combobox (rebuilding a combobox is the same as adding/removing values #)
            _buildComboBox();
        }
    }

    /**
     * handles ChannelsEvent
     *
     */
    @Override
    public void channelsChange(ChannelsEvent evt) {
        if (m_IsListening && evt.isFromCurrentProtocol()) {
            _buildComboBox();
        }
    }

    /**
     * handles ChannelModifiedEvent
     *
     */
    @Override
    public void channelModified(ChannelModifiedEvent evt) {
        if (m_IsListening && evt.isFromCurrentProtocol()) {
            // an existing channel has been modified
            _buildComboBox();
        }
    }

    /**
     * a new channel has been selected, if it's supported, we have to change the selection of the combobox handles
     * CurrentChannelEvent
     *
     */
    @Override
    public void currentChannelChange(CurrentChannelEvent evt) {
        // Unlike a rebuild, this leaves m_IsListening on, so the item event from setSelectedItem
        // also pushes the wavelength to NonProtocolModel. A null or unsupported channel leaves the
        // selection unchanged.
        Wavelength newChannel = evt.getChannel();

        if (newChannel != null
                && (ImageModeConfig.isMatchingAndValid(newChannel.getImageModeName(),
                ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION.intValue())
                || ImageModeConfig.isMatchingAndValid(newChannel.getImageModeName(),
                ImageModeConfig.IMAGE_TYPE_3D.intValue())
                || ImageModeConfig.isMatchingAndValid(newChannel.getImageModeName(),
                ImageModeConfig.IMAGE_TYPE_MAX_INTENSITY.intValue()))) {
            // set the current item of the combobox
            setSelectedItem(new ChannelComboBoxItemWrapper(newChannel));
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("ChangeObjectiveAction.working")) {
            // A true value stops listening and false resumes it; the unboxing expects a non-null
            // Boolean as the new value.
            m_IsListening = !(Boolean) evt.getNewValue();
        } else if (evt.getPropertyName().equals("ChangeDeviceAction.vetoed")) {
            // The vetoed event carries the Wavelength as its new value.
            Wavelength selChannel = (Wavelength) evt.getNewValue();

            _setWavelengthComboBoxSelection(selChannel);
        }
    }

    private void _setWavelengthComboBoxSelection(Wavelength selChannel) {
    }

    @Override
    public void ScannerStatusChanged(ICScannerEvent scannerEvent) {
    }


    /**
     * Marks that a layout is in progress, so getSize reports the laid-out width meanwhile
     */
    @Override
    public void doLayout() {
        // The finally block resets the flag even if layout throws, so getSize does not stay in
        // layout mode.
        try {
            layingOut = true;
            super.doLayout();
        } finally {
            layingOut = false;
        }
    }


    /**
     * Outside of layout, reports at least the preferred width
     */
    @Override
    public Dimension getSize() {
        // Example: with a current width of 80 and a preferred width of 140, callers outside layout
        // get 140, while the layout manager sees 80.
        Dimension dim = super.getSize();
        if (!layingOut) {
            dim.width = Math.max(dim.width, getPreferredSize().width);
        }
        return dim;
    }

}
