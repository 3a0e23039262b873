/*
 * Edits the current protocol's channels and lists the instrument's polychroic mirrors. The JList
 * mirrors protocol.getWavelengths(). Choosing a row first writes the editor back into the channel
 * it showed (_retrieveChannel), then loads the new one (_showChannel), which also makes it
 * NonProtocolModel's current wavelength and may push its filters to the scanner. EventNotifier
 * callbacks keep the card in step with other controls, and m_IsListening mutes them, together with
 * the list's own selection events, while the card changes the list or writes a channel itself. The
 * channel editor is built once, in updateGuiInfoFromProtocol, after the wizard exists and the
 * scanner reports both filter lists; until then an offline label takes its place and every editor
 * call is skipped on null.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.data.protocoldesign.ZDimensionParameters;
import com.api.applications.boxer.events.ChannelModifiedEvent;
import com.api.applications.boxer.events.ChannelsEvent;
import com.api.applications.boxer.events.CurrentChannelEvent;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ObjectiveEvent;
import com.api.applications.boxer.listeners.ChannelModifiedListener;
import com.api.applications.boxer.listeners.ChannelsListener;
import com.api.applications.boxer.listeners.CurrentChannelListener;
import com.api.applications.boxer.listeners.ObjectiveListener;
import com.api.applications.boxer.ui.actions.AddChannelAction;
import com.api.applications.boxer.ui.actions.ConfigureChannelAction;
import com.api.applications.boxer.ui.components.userdefined.Link3DParametersCheckBox;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.applications.boxer.ui.panels.ChannelEditPanel;
import com.api.icsconnector.data.UserDefinedWavelength;
import com.api.icsconnector.hardware.ICPolychroicMirrorList;
import com.api.icsconnector.hardware.ICScanner;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * The microscopy card: the polychroic mirror the protocol images through, and the protocol's
 * channels: a list to add (from the wavelength manager's wavelengths), configure and remove them,
 * and the channel editor of the chosen one, whose edits go back into the protocol.
 */
@SuppressWarnings("serial")
public class MicroscopyCardPanel extends ProtocolEditorWizardCard implements ChannelsListener, ChannelModifiedListener, ObjectiveListener,
    CurrentChannelListener
{
    /**
     * Items are mirror names in instrument order, so a combo index is the mirror's position.
     */
    private JComboBox<String> m_PolychroicComboBox = new JComboBox<>();
    private DefaultListModel<Wavelength> m_ChannelListModel = new DefaultListModel<>();
    private JList<Wavelength> m_ChannelList = new JList<>(m_ChannelListModel);
    private JButton m_AddButton = new JButton("Add");
    private JButton m_ConfigureButton = new JButton("Configure");
    private JButton m_RemoveButton = new JButton("Remove");
    private Link3DParametersCheckBox m_Link3DCheckBox = new Link3DParametersCheckBox();
    private JPanel m_ChannelPanel = new JPanel(new BorderLayout());
    private JLabel m_OfflineLabel = new JLabel("The channel editor lists the scanner's filters: it shows once the scanner is online.");
    /**
     * Made once the wizard exists, since on confocal products it asks the wizard for the lens, and
     * the scanner has told its filters.
     */
    private ChannelEditPanel m_ChannelEditPanel = null;
    /**
     * The channel the editor shows, or null.
     */
    private Wavelength m_Channel = null;
    /**
     * False while the card changes the list or the protocol itself.
     */
    private boolean m_IsListening = true;

    public MicroscopyCardPanel(BoxerAppWindow mainFrame, IProtocolEditorWizardUI parentInternalFrame, String title)
    {
        super(mainFrame, parentInternalFrame, title);
        m_Description = "Choose the polychroic mirror of the light path, and add, configure and edit the channels.";
        updateTitleAndDescription();
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        row.add(new JLabel("Polychroic:"));
        row.add(m_PolychroicComboBox);
        JPanel content = new JPanel(new BorderLayout());
        content.add(row, BorderLayout.NORTH);
        JPanel channels = new JPanel(new BorderLayout());
        channels.setBorder(BorderFactory.createTitledBorder("Channels"));
        m_ChannelList.setName("channels");
        m_ChannelList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The model holds the Wavelength objects themselves; the renderer only turns each one into
        // its label followed by its wavelength pair.
        m_ChannelList.setCellRenderer(new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus)
            {
                Wavelength channel = (Wavelength) value;
                return super.getListCellRendererComponent(list, channel.getLabel(true) + " (" + channel.wavelengthPairAsStrings1(false) + ")", index,
                    selected, focus);
            }
        });
        m_ChannelList.addListSelectionListener(event ->
        {
            // Skips mid-drag adjustments and the selections _listChannels makes while muted. The
            // old channel is saved before the new one replaces m_Channel.
            if (m_IsListening && !event.getValueIsAdjusting())
            {
                _retrieveChannel();
                _showChannel(m_ChannelList.getSelectedValue());
            }
        });
        channels.add(new JScrollPane(m_ChannelList), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        m_AddButton.setToolTipText("Add a channel of a wavelength of the wavelength manager.");
        // Add and Configure share one popup; the flag decides which action each item runs.
        m_AddButton.addActionListener(event -> _showWavelengthMenu(m_AddButton, true));
        m_ConfigureButton.setToolTipText("Set the chosen channel to a wavelength of the wavelength manager.");
        m_ConfigureButton.addActionListener(event -> _showWavelengthMenu(m_ConfigureButton, false));
        m_RemoveButton.setToolTipText("Remove the chosen channel.");
        m_RemoveButton.addActionListener(event -> _removeChannel());
        buttons.add(m_AddButton);
        buttons.add(m_ConfigureButton);
        buttons.add(m_RemoveButton);
        channels.add(buttons, BorderLayout.SOUTH);
        m_ChannelPanel.add(channels, BorderLayout.WEST);
        m_ChannelPanel.add(m_Link3DCheckBox, BorderLayout.SOUTH);
        m_ChannelPanel.add(m_OfflineLabel, BorderLayout.CENTER);
        content.add(m_ChannelPanel, BorderLayout.CENTER);
        add(content, BorderLayout.CENTER);
        // One subscription per listener interface above. Every callback checks m_IsListening
        // first.
        EventNotifier.addPropertyListener(EventNotifier.CHANNELS_PROPERTY, this);
        EventNotifier.addPropertyListener(EventNotifier.CHANNEL_MODIFIED_PROPERTY, this);
        EventNotifier.addPropertyListener(EventNotifier.OBJECTIVE_LENS_PROPERTY, this);
        EventNotifier.addPropertyListener(EventNotifier.CURRENT_CHANNEL_PROPERTY, this);
        // Fills the mirrors and channels right away. The editor is made here only if the wizard
        // and the scanner's filters are already there; otherwise a later call makes it.
        updateGuiInfoFromProtocol();
    }

    /**
     * @return the value as a Double, or null when it is not a number.
     */
    public static Double Dbl(Object value)
    {
        // Any Number is accepted, e.g. an Integer 5 gives 5.0. Anything else, null included, gives
        // null.
        return (value instanceof Number) ? Double.valueOf(((Number) value).doubleValue()) : null;
    }

    /**
     * @return the value as a whole Integer, or null when it is not a number.
     */
    public static Integer Int(Object value)
    {
        // Rounds rather than truncates: 2.4 gives 2, 2.5 gives 3 and -2.5 gives -2.
        return (value instanceof Number) ? Integer.valueOf((int) Math.round(((Number) value).doubleValue())) : null;
    }

    /**
     * @return the channel editor, once the wizard has shown a protocol.
     */
    public ChannelEditPanel getChannelEditPanel()
    {
        return m_ChannelEditPanel;
    }

    /**
     * While the 3-D parameters are linked, gives the plate map and every 3-D channel of the
     * protocol the Z stack of the current channel, when that is a 3-D channel.
     */
    public void updateLink3DParameters(AcquisitionProtocol protocol)
    {
        Wavelength current = NonProtocolModel.getInstance().getCurrentWavelength();
        // The plate map's Z parameters serve as the shared copy; the current channel is the source
        // it is filled from.
        ZDimensionParameters params = protocol.getPlateMap().getZdimensionsParameters();
        // Nothing changes while the parameters are unlinked, when there is no current channel, or
        // when the current channel uses neither 3-D image mode.
        if (!params.isLinked() || current == null || !_is3D(current))
        {
            return;
        }
        // The plate map takes the current channel's slice count, start index and step, e.g. 21
        // slices from index 10 at 0.5. Every other 3-D channel then copies those three values, so
        // all linked stacks end up equal.
        params.setNumber_of_slices(current.getNumZ_steps());
        params.setStart_index(current.getZ_start_index());
        params.setStep(current.getZ_step_um());
        for (Wavelength channel : protocol.getWavelengths())
        {
            // The identity check skips the source channel. Channels that are not 3-D keep their
            // own Z settings.
            if (channel != current && _is3D(channel))
            {
                channel.setNumZ_steps(params.getNumber_of_slices());
                channel.setZ_start_index(params.getStart_index());
                channel.setZ_step_um(params.getStep());
            }
        }
        // Sent even when no other channel changed, because the plate map may have.
        EventNotifier.notifyLink3DChanged(protocol);
    }

    private static boolean _is3D(Wavelength channel)
    {
        return ImageModeConfig.isMatchingAndValid(channel.getImageModeName(), ImageModeConfig.IMAGE_TYPE_3D)
            || ImageModeConfig.isMatchingAndValid(channel.getImageModeName(), ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION);
    }

    /**
     * Offers the wavelength manager's wavelengths: to add a channel of one, or to configure the
     * chosen channel as one.
     */
    private void _showWavelengthMenu(JButton button, boolean add)
    {
        // Saves the editor first, so a Configure item acts on the channel as last edited.
        _retrieveChannel();
        // Configure needs a chosen channel; Add does not.
        if (!add && m_Channel == null)
        {
            return;
        }
        JPopupMenu menu = new JPopupMenu();
        for (UserDefinedWavelength wavelength : BoxerConfigEngine.getSharedInstance().getUserDefinedWavelengthConfigInfo().getUserDefinedWavelengthList())
        {
            // Add items are given null where Configure items are given the chosen channel. The
            // action runs only when its item is picked.
            JMenuItem item = new JMenuItem(add ? new AddChannelAction(null, wavelength) : new ConfigureChannelAction(m_Channel, wavelength));
            item.setText(wavelength.getName());
            menu.add(item);
        }
        // The popup opens just below the button.
        menu.show(button, 0, button.getHeight());
    }

    /**
     * Takes the chosen channel out of the protocol.
     */
    private void _removeChannel()
    {
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        // -1 covers three cases: no protocol, no chosen channel, and a channel no longer in the
        // protocol. Each of them does nothing.
        int index = (protocol != null && m_Channel != null) ? protocol.getWavelengthIndex(m_Channel) : -1;
        if (index < 0)
        {
            return;
        }
        // The protocol's list is not changed in place: a copy without the channel is handed to
        // setWavelengths.
        ArrayList<Wavelength> channels = new ArrayList<>(protocol.getWavelengths());
        channels.remove(index);
        // NonProtocolModel is told the removed index before the protocol's list is replaced.
        NonProtocolModel.getInstance().adjustEdgeWidth_removeChannel(index);
        // Cleared before setWavelengths, so any channels event that follows finds no chosen
        // channel, and _listChannels falls back to the last channel.
        m_Channel = null;
        protocol.setWavelengths(channels);
    }

    /**
     * Writes the editor's values into the channel it shows, and tells the listeners.
     */
    private void _retrieveChannel()
    {
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        // Skips when there is no editor, no channel, or a channel that has left the protocol, so a
        // removed channel is never written or announced.
        if (m_ChannelEditPanel == null || m_Channel == null || protocol == null || protocol.getWavelengthIndex(m_Channel) < 0)
        {
            return;
        }
        // Muted so the channel-modified notice sent below isn't handled again by channelModified
        // here. The finally block restores listening even if writing throws.
        m_IsListening = false;
        try
        {
            m_ChannelEditPanel.retrieveChannelInfoFromGui(m_Channel);
            EventNotifier.notifyChannelModified(protocol, m_Channel);
            _putCurrentChannelOnInstrument(true);
            // The row's label or wavelengths may have changed, but the model holds the same object
            // and fires no change, so the list is repainted.
            m_ChannelList.repaint();
        }
        finally
        {
            m_IsListening = true;
        }
    }

    /**
     * Shows the channel in the editor and makes it the current channel.
     */
    private void _showChannel(Wavelength channel)
    {
        m_Channel = channel;
        if (m_ChannelEditPanel != null)
        {
            // With no channel the editor is hidden, not removed, and updateGuiInfoFromChannel
            // still receives the null.
            m_ChannelEditPanel.setVisible(channel != null);
            m_ChannelEditPanel.updateGuiInfoFromChannel(channel);
        }
        // Configure and Remove follow Add's enabled state, which lockUI and unlockUI set. Remove
        // also needs at least two listed channels, so the last channel can't be removed.
        m_ConfigureButton.setEnabled(m_AddButton.isEnabled() && channel != null);
        m_RemoveButton.setEnabled(m_AddButton.isEnabled() && channel != null && m_ChannelListModel.getSize() > 1);
        if (channel != null)
        {
            // Runs before setCurrentWavelength, so filters are pushed only if this channel was
            // already current. The exposure is left as the instrument has it.
            _putCurrentChannelOnInstrument(false);
            NonProtocolModel.getInstance().setCurrentWavelength(channel);
        }
    }

    /**
     * The chosen channel, when it is the current one, may have new filters: they go into the
     * light path. An edited exposure goes to the camera too; a channel shown again keeps the
     * exposure the instrument already has.
     */
    private void _putCurrentChannelOnInstrument(boolean withExposure)
    {
        // Identity comparison: only the Wavelength object that is the model's current one drives
        // the scanner.
        if (m_Channel != null && m_Channel == NonProtocolModel.getInstance().getCurrentWavelength())
        {
            ICScanner.getSharedInstance().setFilters(m_Channel.getExFilterName(), m_Channel.getEmFilterName());
            if (withExposure)
            {
                ICScanner.getSharedInstance().setExposureTime_sec(m_Channel.getExposure_sec());
            }
        }
    }

    /**
     * A new lens changes what the aperture rows are in Airy units: show the channel again.
     */
    @Override
    public void objectiveChange(ObjectiveEvent event)
    {
        // Only a new objective on the current protocol shows the channel again; other reasons and
        // other protocols are ignored.
        if (m_IsListening && event.isFromCurrentProtocol() && event.getReason() == ObjectiveEvent.Reason.NEW_OBJECTIVE
            && m_ChannelEditPanel != null)
        {
            m_ChannelEditPanel.updateGuiInfoFromChannel(m_Channel);
        }
    }

    /**
     * Lists the current protocol's channels and shows the one chosen before, or the first.
     */
    private void _listChannels()
    {
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        // Saved before the list is rebuilt, because clear() drops the selection.
        Wavelength chosen = m_Channel;
        // Muted so that clear, addElement and setSelectedValue don't run the selection listener's
        // save-and-show steps.
        m_IsListening = false;
        try
        {
            m_ChannelListModel.clear();
            if (protocol != null)
            {
                for (Wavelength channel : protocol.getWavelengths())
                {
                    m_ChannelListModel.addElement(channel);
                }
            }
            // When there is no chosen channel, or it is no longer listed, the last channel is
            // used, e.g. the newest one after an add. An empty list gives null.
            if (chosen == null || !m_ChannelListModel.contains(chosen))
            {
                chosen = m_ChannelListModel.isEmpty() ? null : m_ChannelListModel.getElementAt(m_ChannelListModel.getSize() - 1);
            }
            m_ChannelList.setSelectedValue(chosen, true);
        }
        finally
        {
            m_IsListening = true;
        }
        // Runs once listening is back on, updating the editor, the buttons and the current channel
        // in one step.
        _showChannel(chosen);
    }

    /**
     * The protocol's channels changed (added, removed or configured): list them again, showing a
     * new channel when one was added.
     */
    @Override
    public void channelsChange(ChannelsEvent event)
    {
        if (m_IsListening && event.isFromCurrentProtocol())
        {
            // More channels in the event than in the list means one was added. Dropping m_Channel
            // makes _listChannels show the last channel, which is the new one when it was
            // appended.
            if (event.getChannels().size() > m_ChannelListModel.getSize())
            {
                m_Channel = null;
            }
            _listChannels();
        }
    }

    /**
     * Another control made another channel of the protocol current: write the editor back into
     * the channel it showed, and show the current one.
     */
    @Override
    public void currentChannelChange(CurrentChannelEvent event)
    {
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        // Acts only when the channel differs from the one shown and belongs to the current
        // protocol.
        if (m_IsListening && event.getChannel() != m_Channel && protocol != null && protocol.getWavelengthIndex(event.getChannel()) >= 0)
        {
            // Saved before m_Channel is replaced, so the edits go into the channel the editor was
            // showing.
            _retrieveChannel();
            m_Channel = event.getChannel();
            _listChannels();
        }
    }

    /**
     * Another control changed a channel: show it again when the editor shows it.
     */
    @Override
    public void channelModified(ChannelModifiedEvent event)
    {
        if (m_IsListening && event.isFromCurrentProtocol() && event.getChannel() == m_Channel && m_ChannelEditPanel != null)
        {
            m_ChannelEditPanel.updateGuiInfoFromChannel(m_Channel);
            m_ChannelList.repaint();
        }
    }

    /**
     * @return the position of the chosen polychroic mirror on the instrument.
     */
    public int getSelectedPolychroicMirrorPosition()
    {
        // With no mirror selected, getSelectedIndex returns -1, which becomes position 0.
        return Math.max(0, m_PolychroicComboBox.getSelectedIndex());
    }

    @Override
    public void retrieveProtocolInfoFromGui()
    {
        _retrieveChannel();
    }

    /**
     * Lists the instrument's polychroic mirrors.
     */
    @Override
    public void updateGuiInfoFromProtocol()
    {
        // Read before removeAllItems, so the chosen position survives the rebuild when the new
        // list is long enough.
        int selected = getSelectedPolychroicMirrorPosition();
        ICPolychroicMirrorList mirrors = ICScanner.getSharedInstance().getICPolychroicMirrorList();
        m_PolychroicComboBox.removeAllItems();
        for (int i = 0; i < mirrors.size(); i++)
        {
            m_PolychroicComboBox.addItem(mirrors.getPolychroicMirrorAt(i).getName());
        }
        // If the old position is past the end of the new list, it is dropped, and the first item
        // that addItem selected stays chosen.
        if (selected < mirrors.size())
        {
            m_PolychroicComboBox.setSelectedIndex(selected);
        }
        ICScanner scanner = ICScanner.getSharedInstance();
        // The editor is made only once: when none exists yet, the wizard is there, and the scanner
        // lists both excitation and emission filters.
        if (m_ChannelEditPanel == null && BoxerAppWindow.getProtocolEditorWizardUI() != null && !scanner.getExFilterNameList().isEmpty()
            && !scanner.getEmFilterNameList().isEmpty())
        {
            m_ChannelPanel.remove(m_OfflineLabel);
            m_ChannelEditPanel = new ChannelEditPanel();
            // On a Z-stack edit the channel is saved first, so it holds the new stack before the
            // link copies from the current channel.
            m_ChannelEditPanel.addPropertyChangeListener("EDITZSTACK", event ->
            {
                _retrieveChannel();
                updateLink3DParameters(ProtocolConfig.getCurrentProtocol());
            });
            JPanel editor = new JPanel(new BorderLayout());
            editor.add(m_ChannelEditPanel, BorderLayout.NORTH);
            m_ChannelPanel.add(editor, BorderLayout.CENTER);
        }
        // The card shows the current channel, or the first, which a new protocol makes current;
        // the Link 3D box shows the protocol's own flag.
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        Wavelength current = NonProtocolModel.getInstance().getCurrentWavelength();
        // With no protocol or no channels, the current wavelength is kept even though it isn't
        // listed; _listChannels then settles on null.
        m_Channel = (protocol == null || protocol.getWavelengths().isEmpty() || protocol.getWavelengthIndex(current) >= 0) ? current
            : protocol.getWavelengths().get(0);
        if (protocol != null)
        {
            EventNotifier.notifyLink3DChanged(protocol);
        }
        _listChannels();
    }

    @Override
    public void lockUI()
    {
        // Disables every nested component, not only this panel's direct children.
        _setEnabled(this, false);
    }

    @Override
    public void unlockUI()
    {
        _setEnabled(this, true);
        // Reapplies the Configure and Remove rules, because enabling everything would also enable
        // Remove when only one channel is left.
        _showChannel(m_Channel);
    }

    /**
     * Walks every nested child: each child is set first, then its own children if it is a
     * Container.
     */
    private static void _setEnabled(Container container, boolean enabled)
    {
        for (Component child : container.getComponents())
        {
            child.setEnabled(enabled);
            if (child instanceof Container)
            {
                _setEnabled((Container) child, enabled);
            }
        }
    }
}
