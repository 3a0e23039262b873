package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.components.userdefined.ObjectiveComboBox;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The objective lens card: the protocol's objective, chosen in the objective box.
 */
@SuppressWarnings("serial")
public class ObjectiveCardPanel extends ProtocolEditorWizardCard
{
    private ObjectiveComboBox m_ObjectiveComboBox;

    public ObjectiveCardPanel(BoxerAppWindow mainFrame, IProtocolEditorWizardUI parentInternalFrame, String title)
    {
        super(mainFrame, parentInternalFrame, title);
        m_Description = "Choose the objective lens the protocol images with.";
        updateTitleAndDescription();
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        row.add(new JLabel("Objective:"));
        m_ObjectiveComboBox = new ObjectiveComboBox(parentInternalFrame);
        row.add(m_ObjectiveComboBox);
        add(row, BorderLayout.CENTER);
    }

    /**
     * @return the current protocol's lens id, or -1 when it has no lens.
     */
    public int getSelectedLensId()
    {
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        return (protocol != null && protocol.getObjectiveLensInfo() != null && protocol.getObjectiveLensInfo().getId() > 0)
            ? protocol.getObjectiveLensInfo().getId() : -1;
    }

    @Override
    public void retrieveProtocolInfoFromGui()
    {
    }

    @Override
    public void updateGuiInfoFromProtocol()
    {
    }

    @Override
    public void lockUI()
    {
        m_ObjectiveComboBox.setEnabled(false);
    }

    @Override
    public void unlockUI()
    {
        m_ObjectiveComboBox.setEnabled(true);
    }
}
