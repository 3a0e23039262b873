package com.api.scripting;

import java.util.List;

/**
 * The settings of a protocol as scripts see them.
 */
public interface IJySettings
{
    /**
     * @return the scanner
     */
    IJyScanner getScanner();

    /**
     * @return the plate or slide holder
     */
    IJyDevice getDevice();

    /**
     * @return the fields of each well, in the order of the field offsets
     */
    List<IJyField> getFields();

    /**
     * @return the indices of the fields scanned in the well
     */
    List<Integer> getIncludedFields(IJyWell well);

    /**
     * @return the camera
     */
    IJyCamera getCamera();

    /**
     * @return a channel for each wavelength of the protocol
     */
    List<IJyChannel> getChannels();

    /**
     * @return the time schedule
     */
    IJyTimeSchedule getTimeSchedule();

    /**
     * @return the settings of the review scan's protocol, or null when there is none
     */
    IJySettings getReviewScanSettings();

    /**
     * Writes this object to the log, indented by the given number of spaces.
     */
    void print(int indent);
}
