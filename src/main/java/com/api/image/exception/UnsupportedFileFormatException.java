/*
 * Checked exception with only a message, raised when a format's image class cannot be
 * instantiated.
 */
package com.api.image.exception;

/**
 * Thrown when no image class can be made for a file format.
 */
public class UnsupportedFileFormatException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public UnsupportedFileFormatException(String message)
    {
        super(message);
    }
}
