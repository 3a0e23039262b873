package com.jscape.inet.ssh;

import java.util.EventObject;

/**
 * REPLACEMENT of the commercial SSH library's event (no registry serves that library): one chunk of
 * output of the remote shell, as it arrived.
 */
@SuppressWarnings("serial")
public class SshDataReceivedEvent extends EventObject
{
    private final String m_Data;

    public SshDataReceivedEvent(Ssh source, String data)
    {
        super(source);
        m_Data = data;
    }

    /**
     * @return the received text.
     */
    public String getData()
    {
        return m_Data;
    }
}
