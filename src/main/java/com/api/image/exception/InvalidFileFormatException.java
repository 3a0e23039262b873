/*
 * Checked exception with only a message, for input whose layout or pixel type does not suit the
 * operation.
 */
package com.api.image.exception;

/**
 * Thrown when a file or image does not have the layout or pixel type an operation needs.
 */
public class InvalidFileFormatException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public InvalidFileFormatException(String message)
    {
        super(message);
    }
}
