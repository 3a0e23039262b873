package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.icsconnector.hardware.ICPolychroicMirrorList;
import com.api.icsconnector.hardware.ICScanner;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The microscopy card: the polychroic mirror the protocol images through.
 */
@SuppressWarnings("serial")
public class MicroscopyCardPanel extends ProtocolEditorWizardCard
{
    private JComboBox<String> m_PolychroicComboBox = new JComboBox<>();

    public MicroscopyCardPanel(BoxerAppWindow mainFrame, IProtocolEditorWizardUI parentInternalFrame, String title)
    {
        super(mainFrame, parentInternalFrame, title);
        m_Description = "Choose the polychroic mirror of the light path.";
        updateTitleAndDescription();
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        row.add(new JLabel("Polychroic:"));
        row.add(m_PolychroicComboBox);
        add(row, BorderLayout.CENTER);
        updateGuiInfoFromProtocol();
    }

    /**
     * @return the position of the chosen polychroic mirror on the instrument.
     */
    public int getSelectedPolychroicMirrorPosition()
    {
        return Math.max(0, m_PolychroicComboBox.getSelectedIndex());
    }

    @Override
    public void retrieveProtocolInfoFromGui()
    {
    }

    /**
     * Lists the instrument's polychroic mirrors.
     */
    @Override
    public void updateGuiInfoFromProtocol()
    {
        int selected = getSelectedPolychroicMirrorPosition();
        ICPolychroicMirrorList mirrors = ICScanner.getSharedInstance().getICPolychroicMirrorList();
        m_PolychroicComboBox.removeAllItems();
        for (int i = 0; i < mirrors.size(); i++)
        {
            m_PolychroicComboBox.addItem(mirrors.getPolychroicMirrorAt(i).getName());
        }
        if (selected < mirrors.size())
        {
            m_PolychroicComboBox.setSelectedIndex(selected);
        }
    }

    @Override
    public void lockUI()
    {
        m_PolychroicComboBox.setEnabled(false);
    }

    @Override
    public void unlockUI()
    {
        m_PolychroicComboBox.setEnabled(true);
    }
}
