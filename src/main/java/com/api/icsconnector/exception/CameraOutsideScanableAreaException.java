/*
 * ScanManager throws it before sending any image, focus or scan command whenever
 * ICScanner.isCameraInScannableArea is false.
 */
package com.api.icsconnector.exception;

/**
 * Raised when an image is asked for while the camera is not under a loaded plate or slide.
 */
@SuppressWarnings("serial")
public class CameraOutsideScanableAreaException extends Exception
{
    public CameraOutsideScanableAreaException(String message)
    {
        super(message);
    }
}
