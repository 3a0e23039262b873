package com.jscape.inet.ssh;

import java.util.EventListener;

/**
 * REPLACEMENT of the commercial SSH library's listener (no registry serves that library): told
 * when an Ssh session connects, receives shell output and disconnects.
 */
public interface SshListener extends EventListener
{
    void connected(SshConnectedEvent event);

    void dataReceived(SshDataReceivedEvent event);

    void disconnected(SshDisconnectedEvent event);
}
