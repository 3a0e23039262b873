package com.api.icsconnector.events;

import java.util.EventListener;

/**
 * Told when the instrument's state changes.
 */
public interface ICScannerListener extends EventListener
{
    /**
     * Called on the status polling thread.
     */
    void ScannerStatusChanged(ICScannerEvent event);
}
