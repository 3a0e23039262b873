/*
 * Reads the instrument's state once, when the dialog is constructed, and shows it as read-only
 * text: the configured scanner host and port with its online state, the camera geometry, the
 * excitation filter names, each lens's id and name, and the stage's scan bounds. The text is never
 * refreshed, so new values need a new dialog.
 */
package com.api.applications.boxer.ui.dialogs.service;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.hardware.ICSlide;
import com.api.icsconnector.managers.ScanManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the settings of the instrument the program is connected to, as read from it: connection,
 * camera, filter wheels, lenses and the stage's scannable area.
 */
@SuppressWarnings("serial")
public class InstrumentSettingsDialog extends JDialog
{
    public InstrumentSettingsDialog()
    {
        setTitle("Instrument Settings");
        // Disposed on close rather than hidden, so each opening builds a new instance and reads
        // the instrument's values again.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // The whole description is built by _describe before any component exists, so the scanner
        // and configuration singletons must be ready before construction.
        JTextArea text = new JTextArea(_describe());
        text.setName("settings");
        text.setEditable(false);
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(closeButton);
        getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // With a preferred size set, pack() sizes the dialog to 480 by 400, and the scroll pane
        // absorbs longer text.
        setPreferredSize(new Dimension(480, 400));
        pack();
    }

    private static String _describe()
    {
        BoxerApplicationConfigInfo settings = BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo();
        ICScanner scanner = ICScanner.getSharedInstance();
        ICCamera camera = scanner.getCamera();
        ICSlide slide = scanner.getSlide();
        StringBuilder text = new StringBuilder();
        // Host and port come from the application configuration, while the online or offline state
        // is a live query to ScanManager.
        text.append("Scanner: ").append(settings.getScannerHostname()).append(':').append(settings.getScannerPort())
            .append(ScanManager.getSharedInstance().isOnLine() ? " (online)" : " (offline)").append('\n');
        text.append("Camera: ").append(camera.getColumns()).append(" x ").append(camera.getRows()).append(" pixels of ")
            .append(camera.getCCDPixelSizeX_um()).append(" \u00b5m, maximum value ").append(camera.getMaxDigitalValue()).append('\n');
        // An empty filter list leaves nothing after the colon.
        text.append("Excitation filters: ").append(String.join(", ", scanner.getExFilterNameList())).append('\n');
        text.append("Lenses:");
        // Each lens adds " id (name)", so two lenses give a line such as "Lenses: 1 (a) 2 (b)";
        // with no lenses the line reads only "Lenses:".
        for (ICLen lens : scanner.getICLenList().getLensList())
        {
            text.append(' ').append(lens.getId()).append(" (").append(lens.getName()).append(')');
        }
        text.append('\n');
        // Bounds are rounded to whole micrometres by %.0f, and %n ends the line with the
        // platform's line separator rather than '\n'.
        text.append(String.format("Scannable area: x %.0f to %.0f, y %.0f to %.0f, z %.0f to %.0f \u00b5m%n", slide.getScanBoundMinX_sc(),
            slide.getScanBoundMaxX_sc(), slide.getScanBoundMinY_sc(), slide.getScanBoundMaxY_sc(), slide.getScanBoundMinZ_sc(),
            slide.getScanBoundMaxZ_sc()));
        return text.toString();
    }
}
