package com.api.applications.boxer.ui.frames.panels;

/**
 * The service console window, which hosts the service toolbar and panels.
 */
public interface IServiceConsoleUI
{
    /**
     * Shows the console.
     */
    void open();
}
