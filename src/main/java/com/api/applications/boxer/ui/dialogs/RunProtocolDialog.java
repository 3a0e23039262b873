/*
 * A modal dialog that shows the image-stack destination from the preferences, lets the user name
 * the run's folder through a DataNamingFolderPanel, and starts the scan when Run is pressed. On
 * Run the annotation is checked and cleaned, the stack folder is built from the base folder, the
 * protocol name, the annotation and the folder style, and then ScanManager starts the scan. The
 * dialog closes whether the scan starts or fails; a failure to start because of IOException is
 * logged and shown in an error message.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.ui.panels.DataNamingFolderPanel;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.utils.AnnotationValidation;
import com.api.framework.util.Debug;
import com.api.icsconnector.exception.CameraOutsideScanableAreaException;
import com.api.icsconnector.managers.ScanManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks where a run of the protocol writes its image stack (the image-stack folder of the
 * preferences, named by the DataNamingFolderPanel), then starts the run.
 */
@SuppressWarnings("serial")
public class RunProtocolDialog extends JDialog
{
    private final AcquisitionProtocol m_Protocol;
    /**
     * Built with true; the panel names both the annotation and the folder style used for the run.
     */
    private final DataNamingFolderPanel m_NamingPanel = new DataNamingFolderPanel(true);
    private final JButton m_RunButton = new JButton("Run");

    public RunProtocolDialog(BoxerAppWindow owner, AcquisitionProtocol protocol)
    {
        super(owner, "Run " + protocol.getNameP(), true);
        m_Protocol = protocol;
        // Tells the naming panel that this run is not for a review-scan protocol.
        m_NamingPanel.setReviewScanProtocol(false);
        // The destination path is read once, when the dialog is built, so a preference changed
        // while it is open is not shown.
        JLabel destination = new JLabel("Destination: " + _baseFolder().getAbsolutePath());
        destination.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        // Run reads the naming panel only when pressed, so its values are those in place at that
        // moment.
        m_RunButton.addActionListener(e -> _run());
        JPanel buttons = new JPanel();
        buttons.add(m_RunButton);
        buttons.add(cancel);
        getContentPane().add(destination, BorderLayout.NORTH);
        getContentPane().add(m_NamingPanel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // With no default button, Enter in the annotation field does not press Run, so the field's
        // own check runs instead.
        getRootPane().setDefaultButton(null);
        pack();
        setLocationRelativeTo(owner);
        // Called after pack so that the annotation field has focus once the dialog is shown.
        m_NamingPanel.giveAnnotationFocus();
    }

    /**
     * Each call reads the preference again; both the label and _run use it.
     */
    private static File _baseFolder()
    {
        return new File(BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo().getUserImageStackDestinationDir());
    }

    /**
     * Checks the annotation as Enter in its field does, with the same dialogs, and returns it as
     * AnnotationValidation cleans it (Enter leaves a too-long one as typed).
     */
    private String _annotation()
    {
        // Depends on the naming panel using a BorderLayout with a container in NORTH that holds
        // the annotation field; any other layout throws a ClassCastException here.
        Container annotationRow = (Container) ((BorderLayout) m_NamingPanel.getLayout()).getLayoutComponent(BorderLayout.NORTH);
        // postActionEvent fires each text field's action listeners as Enter would, so the user
        // sees the same validation dialogs before the run starts.
        for (Component part : annotationRow.getComponents())
        {
            if (part instanceof JTextField)
            {
                ((JTextField) part).postActionEvent();
            }
        }
        // The false flag is passed on to AnnotationValidation as it stands, and what comes back is
        // the cleaned annotation used for both the folder and the prefix.
        return new AnnotationValidation(m_NamingPanel.getAnnotation(), false).getModifiedAnnotation();
    }

    /**
     * Starts the run into the named folder and closes; a scan that cannot start is reported.
     */
    private void _run()
    {
        // Checked once, so the folder name and the prefix get the same annotation.
        String annotation = _annotation();
        // The folder is built under the preference folder, not the label's value, which is a path
        // computed earlier.
        File folder = ScanManager.getStackFolder(_baseFolder(), m_Protocol.getNameP(), annotation, m_NamingPanel.getFolderStyle());
        try
        {
            // The annotation is passed as the prefix only when the panel asks for the plate ID to
            // be prepended; otherwise null is passed.
            ScanManager.getSharedInstance().startScan(m_Protocol, folder, m_NamingPanel.isPrependPlateID() ? annotation : null, false);
            // Closes only once startScan has returned without throwing.
            dispose();
        }
        catch (IOException e)
        {
            Debug.warn(this, "Cannot run " + m_Protocol.getNameP(), e);
            // The modal dialog is closed before the error message opens.
            dispose();
            // The exception's message is shown to the user alongside the log entry.
            BoxerAppWindow.getSharedInstance().displayErrorMessage("Run Protocol", "Cannot run the protocol: " + e.getMessage());
        }
        catch (CameraOutsideScanableAreaException e)
        {
            // the user was told by the scanner layer
            dispose();
        }
    }
}
