/*
 * A modal dialog, shared by the whole program, that lists the current protocol's chain in a
 * read-only text area. The text is rebuilt from ProtocolConfig each time the dialog is shown, so
 * it follows any change of protocol made between showings. Close only hides the dialog, which lets
 * the one instance be shown again.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the chain of scan protocols a review scan runs: the current protocol first, then each
 * protocol it hands on to. Protocols here name no review-scan protocol, so the chain is the
 * current protocol alone.
 */
@SuppressWarnings("serial")
public class ReviewScanProtocolChainViewerDialog extends JDialog
{
    /**
     * Created on the first getSharedInstance call and kept from then on.
     */
    private static ReviewScanProtocolChainViewerDialog s_Instance;

    private final JTextArea m_Chain = new JTextArea(8, 40);

    private ReviewScanProtocolChainViewerDialog(Frame owner)
    {
        // The dialog is modal, so setVisible(true) blocks until Close hides it.
        super(owner, "Review Scan Protocol Chain", true);
        m_Chain.setEditable(false);
        JButton close = new JButton("Close");
        // Hides the dialog instead of disposing it, so the shared instance stays usable.
        close.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel();
        buttons.add(close);
        getContentPane().add(new JScrollPane(m_Chain), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        ((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        // The dialog is sized once here, to fit the 8-row, 40-column text area.
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * @return the one chain viewer, owned by the frame the first call names
     */
    public static synchronized ReviewScanProtocolChainViewerDialog getSharedInstance(Frame owner)
    {
        // Only the first call builds the dialog, so the owner passed in later calls is ignored.
        if (s_Instance == null)
        {
            s_Instance = new ReviewScanProtocolChainViewerDialog(owner);
        }
        return s_Instance;
    }

    /**
     * Shows the chain of the current protocol when made visible.
     */
    @Override
    public void setVisible(boolean visible)
    {
        if (visible)
        {
            // The chain has one entry, numbered from 1.
            m_Chain.setText("1. " + ProtocolConfig.getCurrentProtocol().getNameP());
        }
        super.setVisible(visible);
    }
}
