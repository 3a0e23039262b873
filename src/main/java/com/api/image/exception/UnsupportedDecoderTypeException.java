/*
 * Checked exception with only a message, for an image that the requested kind of decoder cannot
 * read.
 */
package com.api.image.exception;

/**
 * Thrown when an image cannot be read through the requested kind of decoder.
 */
public class UnsupportedDecoderTypeException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public UnsupportedDecoderTypeException(String message)
    {
        super(message);
    }
}
