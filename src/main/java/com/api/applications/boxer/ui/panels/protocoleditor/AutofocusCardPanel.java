package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * The focus options card: where the first channel is in focus, from the current Z and its focus
 * offset, and the Z at which the software autofocus starts.
 */
@SuppressWarnings("serial")
public class AutofocusCardPanel extends ProtocolEditorWizardCard
{
    private JLabel m_FirstChannelZ = new JLabel();

    public AutofocusCardPanel(BoxerAppWindow mainFrame, IProtocolEditorWizardUI parentInternalFrame, String title)
    {
        super(mainFrame, parentInternalFrame, title);
        m_Description = "The Z position of the first channel, and where the software autofocus starts.";
        updateTitleAndDescription();
        m_FirstChannelZ.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        add(m_FirstChannelZ, BorderLayout.CENTER);
    }

    /**
     * Shows the current Z position of the first channel.
     */
    public void refreshFirstChannelZPositionInfo()
    {
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        if (protocol == null || protocol.getWavelengths().isEmpty())
        {
            m_FirstChannelZ.setText("No channel");
            return;
        }
        double z = NonProtocolModel.getInstance().getZPosition_cc() + protocol.getWavelengths().get(0).getFocusOffset_um();
        m_FirstChannelZ.setText(String.format("<HTML>First channel Z: %.2f \u00b5m<BR>Software autofocus starts at: %.2f \u00b5m", z,
            protocol.getSoftwareAutofocus().getInitFocus_cc()));
    }

    @Override
    public void retrieveProtocolInfoFromGui()
    {
    }

    @Override
    public void updateGuiInfoFromProtocol()
    {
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
