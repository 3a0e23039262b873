package com.jscape.inet.ssh;

import java.io.IOException;

/**
 * REPLACEMENT of the commercial SSH library's exception (no registry serves that library): an SSH
 * connection or transfer failed.
 */
@SuppressWarnings("serial")
public class SshException extends IOException
{
    public SshException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
