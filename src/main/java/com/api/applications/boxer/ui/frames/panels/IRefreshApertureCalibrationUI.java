package com.api.applications.boxer.ui.frames.panels;

/**
 * A window of the confocal aperture calibration.
 */
public interface IRefreshApertureCalibrationUI
{
    /**
     * Shows the window, up to date.
     */
    void open();

    /**
     * Shows how the calibration is going.
     */
    void setProcessInfoMessage(String msg);

    /**
     * Shows why the calibration failed.
     */
    void setProcessInfoErrorMessage(String msg);
}
