/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.api.applications.boxer.adapters.iatia.exception;

/**
 * Raised when the phase or DIC image engine fails.
 */
@SuppressWarnings("serial")
public class IatiaImagingException extends Exception
{
    public IatiaImagingException(String message)
    {
        super(message);
    }
}
