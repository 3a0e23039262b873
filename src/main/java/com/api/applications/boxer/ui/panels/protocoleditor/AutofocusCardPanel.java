/*
 * Keeps the current protocol's focus options and the card's controls in step. A click on either
 * autofocus box or on the channel combo writes all three values into the protocol at once, and
 * updateGuiInfoFromProtocol copies them back, then reports whether Auto Offset can run and redraws
 * the first channel's Z. The card also listens for objective changes, because Auto Offset is
 * allowed only while the current protocol has an objective lens. That state is sent out as an
 * event through EventNotifier. The protocol is fetched from ProtocolConfig on every call, so with
 * no protocol the controls are left as they are.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.HwafEvent;
import com.api.applications.boxer.events.ObjectiveEvent;
import com.api.applications.boxer.listeners.ObjectiveListener;
import com.api.applications.boxer.ui.components.userdefined.AutoOffsetButton;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The focus options card: which autofocus the protocol uses, Auto Offset to measure the channels'
 * focus offsets, where the first channel is in focus, from the current Z and its focus offset, and
 * the Z at which the software autofocus starts.
 */
@SuppressWarnings("serial")
public class AutofocusCardPanel extends ProtocolEditorWizardCard implements ObjectiveListener
{
    /**
     * Holds either two lines of HTML text set by refreshFirstChannelZPositionInfo or the
     * placeholder "No channel".
     */
    private JLabel m_FirstChannelZ = new JLabel();
    private JCheckBox m_LaserAutoFocus = new JCheckBox("Laser autofocus");
    private JCheckBox m_SoftwareAutoFocus = new JCheckBox("Software autofocus on channel:");
    /**
     * The items are the exact strings stored as the software autofocus focus channel. If the
     * protocol holds any other string, setSelectedItem on this non-editable combo leaves the
     * selection unchanged.
     */
    private JComboBox<String> m_FocusChannel = new JComboBox<>(new String[] { "first", "every" });

    public AutofocusCardPanel(BoxerAppWindow mainFrame, IProtocolEditorWizardUI parentInternalFrame, String title)
    {
        super(mainFrame, parentInternalFrame, title);
        m_Description = "The Z position of the first channel, and where the software autofocus starts.";
        updateTitleAndDescription();
        m_FirstChannelZ.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        JPanel options = new JPanel(new FlowLayout(FlowLayout.LEFT));
        options.add(m_LaserAutoFocus);
        options.add(m_SoftwareAutoFocus);
        options.add(m_FocusChannel);
        options.add(new AutoOffsetButton());
        JPanel body = new JPanel(new BorderLayout());
        body.add(options, BorderLayout.NORTH);
        body.add(m_FirstChannelZ, BorderLayout.CENTER);
        add(body, BorderLayout.CENTER);
        // Each control writes the whole card, so the three values always reach the protocol
        // together. setSelectedItem in updateGuiInfoFromProtocol fires the combo's listener too,
        // but by then both boxes already hold the protocol's values, so that write-back changes
        // nothing.
        m_LaserAutoFocus.addActionListener(e -> retrieveProtocolInfoFromGui());
        m_SoftwareAutoFocus.addActionListener(e -> retrieveProtocolInfoFromGui());
        m_FocusChannel.addActionListener(e -> retrieveProtocolInfoFromGui());
        // Subscribes under a literal property name, with objectiveChange below as the callback.
        EventNotifier.addPropertyListener("protocol.objectiveLensInfo", this);
    }

    /**
     * A new objective may make the focus offsets measurable.
     */
    @Override
    public void objectiveChange(ObjectiveEvent event)
    {
        _tellOffsetEnabled();
    }

    /**
     * Auto Offset needs the protocol's objective.
     */
    private void _tellOffsetEnabled()
    {
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        // NONE enables Auto Offset. NO_OBJECTIVE disables it and is also sent when no protocol is
        // current.
        EventNotifier.notifyHwafOffsetEnabled((protocol != null && protocol.getObjectiveLensInfo() != null) ? HwafEvent.DisabledReason.NONE
            : HwafEvent.DisabledReason.NO_OBJECTIVE);
    }

    /**
     * Shows the current Z position of the first channel.
     */
    public void refreshFirstChannelZPositionInfo()
    {
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        // A missing protocol and a protocol with no channels both give the placeholder, so the
        // get(0) below never meets an empty list.
        if (protocol == null || protocol.getWavelengths().isEmpty())
        {
            m_FirstChannelZ.setText("No channel");
            return;
        }
        // Adds the first channel's focus offset to the current Z from NonProtocolModel. For
        // example, a Z of 1500.00 and an offset of -2.5 give 1497.50.
        double z = NonProtocolModel.getInstance().getZPosition_cc() + protocol.getWavelengths().get(0).getFocusOffset_um();
        // Both numbers are rounded to two decimals. The software autofocus start is shown as the
        // protocol holds it, with no offset added.
        m_FirstChannelZ.setText(String.format("<HTML>First channel Z: %.2f \u00b5m<BR>Software autofocus starts at: %.2f \u00b5m", z,
            protocol.getSoftwareAutofocus().getInitFocus_cc()));
    }

    @Override
    public void retrieveProtocolInfoFromGui()
    {
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        if (protocol != null)
        {
            protocol.getLaserAutoFocus().setEnabled(m_LaserAutoFocus.isSelected());
            protocol.getSoftwareAutofocus().setEnabled(m_SoftwareAutoFocus.isSelected());
            protocol.getSoftwareAutofocus().setFocus_channel((String) m_FocusChannel.getSelectedItem());
        }
    }

    @Override
    public void updateGuiInfoFromProtocol()
    {
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        if (protocol != null)
        {
            m_LaserAutoFocus.setSelected(protocol.getLaserAutoFocus().isEnabled());
            m_SoftwareAutoFocus.setSelected(protocol.getSoftwareAutofocus().isEnabled());
            m_FocusChannel.setSelectedItem(protocol.getSoftwareAutofocus().getFocus_channel());
        }
        // Runs even with no protocol, so Auto Offset is then disabled and the label reads No
        // channel.
        _tellOffsetEnabled();
        refreshFirstChannelZPositionInfo();
    }

    @Override
    public void lockUI()
    {
    }

    @Override
    public void unlockUI()
    {
    }
}
