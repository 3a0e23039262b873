package com.api.applications.boxer.ui.frames.panels;

/**
 * A window that keeps the flat-field correction images of the current objective lens.
 */
public interface IFlatFieldCorrectionUI
{
    /**
     * Shows the window with its list up to date.
     */
    void open();

    /**
     * Lists again the flat-field images of the current lens and protocol channels.
     */
    void refresh();

    /**
     * The scanner can take images: the acquire buttons are enabled.
     */
    void setScannerAvailable();

    /**
     * The scanner is busy or offline: the acquire buttons are disabled.
     */
    void setScannerBusy();
}
