/*
 * Checked exception with only a message, signalling that memory for image data could not be
 * obtained.
 */
package com.api.image.exception;

/**
 * Thrown when memory for image data could not be allocated.
 */
public class FailedToAllocateMemoryException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public FailedToAllocateMemoryException(String message)
    {
        super(message);
    }
}
