/*
 * Checked exception carrying only a message, raised when reading or processing an image file's
 * pixels fails.
 */
package com.api.image.exception;

/**
 * Thrown when an image file could not be processed.
 */
public class ErrorProcessingFileException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public ErrorProcessingFileException(String message)
    {
        super(message);
    }
}
