/*
 * Lets the user pick the protocol's objective lens in an ObjectiveComboBox and shows the lens's
 * SAC collar setting on a SacSlider. A Set SAC button sends the slider's value to the shared
 * ScanManager for the current protocol's lens. updateGuiInfoFromProtocol passes the current
 * protocol and its lens to the slider as an ObjectiveEvent with reason NEW_SAC_COLLAR. lockUI and
 * unlockUI switch the box and the slider together.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.ObjectiveEvent;
import com.api.applications.boxer.ui.components.userdefined.ObjectiveComboBox;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.icsconnector.managers.ScanManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The objective lens card: the protocol's objective, chosen in the objective box, and the setting
 * of its spherical aberration correction (SAC) collar, with a button that turns the instrument's
 * collar to it.
 */
@SuppressWarnings("serial")
public class ObjectiveCardPanel extends ProtocolEditorWizardCard
{
    private ObjectiveComboBox m_ObjectiveComboBox;
    private JButton m_SacButton = new JButton("Set SAC");
    /**
     * Created after the button's listener is registered; the listener reads this field only when
     * the button is clicked, when the constructor has already set it.
     */
    private SacSlider m_SacSlider;

    public ObjectiveCardPanel(BoxerAppWindow mainFrame, IProtocolEditorWizardUI parentInternalFrame, String title)
    {
        super(mainFrame, parentInternalFrame, title);
        m_Description = "Choose the objective lens the protocol images with, and the setting of its SAC collar.";
        updateTitleAndDescription();
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        row.add(new JLabel("Objective:"));
        m_ObjectiveComboBox = new ObjectiveComboBox(parentInternalFrame);
        row.add(m_ObjectiveComboBox);
        JPanel content = new JPanel(new BorderLayout());
        content.add(row, BorderLayout.NORTH);
        m_SacButton.setToolTipText("Turn the objective's correction collar to the protocol's setting.");
        // The lens id and collar value are read at click time, not when the card was built, so the
        // button follows later changes to the protocol and the slider; a protocol without a lens
        // sends -1 as the lens id.
        m_SacButton.addActionListener(event -> ScanManager.getSharedInstance().setCorrectionCollarPosition(getSelectedLensId(),
            m_SacSlider.getSACCollarValue(), true));
        // The slider is given the Set SAC button it sits beside.
        m_SacSlider = new SacSlider(m_SacButton, 300);
        JPanel sac = new JPanel(new FlowLayout(FlowLayout.LEFT));
        sac.add(m_SacSlider);
        sac.add(m_SacButton);
        content.add(sac, BorderLayout.CENTER);
        add(content, BorderLayout.CENTER);
    }

    /**
     * @return the current protocol's lens id, or -1 when it has no lens.
     */
    public int getSelectedLensId()
    {
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        // Only a positive id counts as a lens: a lens with id 4 gives 4, while a lens with id 0, a
        // missing lens or a missing protocol gives -1.
        return (protocol != null && protocol.getObjectiveLensInfo() != null && protocol.getObjectiveLensInfo().getId() > 0)
            ? protocol.getObjectiveLensInfo().getId() : -1;
    }

    @Override
    public void retrieveProtocolInfoFromGui()
    {
    }

    /**
     * Shows the protocol's collar setting on the range of its lens.
     */
    @Override
    public void updateGuiInfoFromProtocol()
    {
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        if (protocol != null && protocol.getObjectiveLensInfo() != null)
        {
            // Does nothing when there is no protocol or it has no lens, so the slider keeps
            // whatever it last showed.
            m_SacSlider.objectiveChange(new ObjectiveEvent(this, protocol, protocol.getObjectiveLensInfo(), ObjectiveEvent.Reason.NEW_SAC_COLLAR));
        }
    }

    @Override
    public void lockUI()
    {
        // Disables the objective box and hands locking of the collar controls to the slider;
        // unlockUI undoes both.
        m_ObjectiveComboBox.setEnabled(false);
        m_SacSlider.lockUI();
    }

    @Override
    public void unlockUI()
    {
        m_ObjectiveComboBox.setEnabled(true);
        m_SacSlider.unlockUI();
    }
}
