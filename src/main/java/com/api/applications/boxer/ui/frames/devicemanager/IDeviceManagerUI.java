package com.api.applications.boxer.ui.frames.devicemanager;

import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.config.devicemanager.Slide;

import java.io.File;

/**
 * The device manager as the plate and slide-holder editors see it: its tree of definitions and
 * the refresh after a definition was saved.
 */
public interface IDeviceManagerUI
{
    /**
     * @return the tree of plate and slide-holder definitions.
     */
    DeviceManagerTreePanel getDeviceManagerTreePanel();

    /**
     * @return the plate of the given name, or null when no plate has that name.
     */
    Plate findSelectedPlateByName(String name);

    /**
     * @return the slide holder of the given name, or null when no slide holder has that name.
     */
    Slide findSelectedSlideByName(String name);

    /**
     * Reads the definitions again after the file was saved (or a user copy removed) and selects
     * the device of the file.
     * @param code what was saved: 0 a new plate, 2 an edited or reverted plate, 3 a new slide
     *        holder, 5 a slide holder from a template or reverted.
     */
    void refresh(File file, int code);
}
