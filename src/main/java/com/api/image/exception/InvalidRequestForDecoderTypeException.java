/*
 * Checked exception with only a message, for a request that does not match what the decoder type
 * provides.
 */
package com.api.image.exception;

/**
 * Thrown when a decoder is asked for data in a form it does not decode.
 */
public class InvalidRequestForDecoderTypeException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public InvalidRequestForDecoderTypeException(String message)
    {
        super(message);
    }
}
