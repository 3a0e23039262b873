package com.jscape.inet.ssh;

import java.util.EventObject;

/**
 * REPLACEMENT of the commercial SSH library's event (no registry serves that library): the Ssh
 * session that is the source has connected.
 */
@SuppressWarnings("serial")
public class SshConnectedEvent extends EventObject
{
    public SshConnectedEvent(Ssh source)
    {
        super(source);
    }
}
