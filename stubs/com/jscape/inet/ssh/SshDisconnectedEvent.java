package com.jscape.inet.ssh;

import java.util.EventObject;

/**
 * REPLACEMENT of the commercial SSH library's event (no registry serves that library): the Ssh
 * session that is the source has disconnected.
 */
@SuppressWarnings("serial")
public class SshDisconnectedEvent extends EventObject
{
    public SshDisconnectedEvent(Ssh source)
    {
        super(source);
    }
}
