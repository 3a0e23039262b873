/*
 * Finds, reads and sorts the .xplt device definitions kept in two folders, the application's and
 * the user's, both named by the shared PreferenceConfigInfo. Every public lookup goes through the
 * private _read, which parses one file with the JDK DOM parser and unwraps a PlateList. It then
 * builds a Slide or a Plate from the element's tag and lets the device read its own attributes.
 * Nothing is cached, so each call to getDevices or findDevice lists and parses every file again.
 */
package com.api.applications.boxer.config.devicemanager;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.framework.util.Debug;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The plate and slide-holder definitions: one .xplt file each, in the factory and the user
 * plate-definition folders. The file's element (alone, or inside a PlateList element) is a Plate
 * or a SlideHolder, whose attributes give the definition (see AbstractDevice.getAttributes),
 * lengths in micrometres.
 */
public class PlateConfig
{
    public static final String FILE_EXTENSION = ".xplt";

    /**
     * @return every defined device, by name; a user definition replaces a factory one.
     */
    public static List<IDevice> getDevices()
    {
        Map<String, IDevice> devices = new LinkedHashMap<>();
        PreferenceConfigInfo preferences = PreferenceConfigInfo.getSharedInstance();
        // The application folder is read first and the user folder second, so a user file with the
        // same device name overwrites the factory entry. LinkedHashMap keeps that entry at the
        // position where the factory one was first inserted.
        for (String folder : new String[] { preferences.getApplicationPlateDefinitionDir(), preferences.getUserPlateDefinitionDir() })
        {
            // listFiles returns null when the folder is missing or cannot be listed, which the
            // next line turns into an empty array. Files within one folder come in whatever order
            // the file system gives, and a later file with a repeated name wins.
            File[] files = new File(folder).listFiles((dir, file) -> file.endsWith(FILE_EXTENSION));
            for (File file : (files != null) ? files : new File[0])
            {
                IDevice device = _read(file, true);
                if (device != null)
                {
                    devices.put(device.getName(), device);
                }
            }
        }
        return new ArrayList<>(devices.values());
    }

    /**
     * @return the device of the given name, or null.
     */
    public static IDevice findDevice(String name)
    {
        for (IDevice device : getDevices())
        {
            // The match is case-sensitive, and a null name matches nothing, so null is returned
            // for it.
            if (device.getName().equals(name))
            {
                return device;
            }
        }
        return null;
    }

    /**
     * @return the folder the user's definitions are written to.
     */
    public static String getUserRepositoryPath()
    {
        return PreferenceConfigInfo.getSharedInstance().getUserPlateDefinitionDir();
    }

    /**
     * @return the file of the same name in the user's definition folder.
     */
    public static File asUserFile(File file)
    {
        // Only the file name is kept, so a file from either folder maps to its counterpart,
        // whether or not that file exists.
        return new File(getUserRepositoryPath(), file.getName());
    }

    /**
     * @return the file of the same name in the factory definition folder.
     */
    public static File asApplicationFile(File file)
    {
        return new File(PreferenceConfigInfo.getSharedInstance().getApplicationPlateDefinitionDir(), file.getName());
    }

    /**
     * @param warn whether a file that cannot be read is logged.
     * @return the plate the file defines, or null when it defines none or cannot be read.
     */
    public static Plate readPlate(File file, boolean warn)
    {
        IDevice device = _read(file, warn);
        return (device instanceof Plate) ? (Plate) device : null;
    }

    /**
     * @param warn whether a file that cannot be read is logged.
     * @return the slide holder the file defines, or null when it defines none or cannot be read.
     */
    public static Slide readSlide(File file, boolean warn)
    {
        IDevice device = _read(file, warn);
        return (device instanceof Slide) ? (Slide) device : null;
    }

    /**
     * @return "Plates" or "Slide Holders", what the file defines, or null when it defines neither.
     */
    public static String whatIsIt(File file)
    {
        IDevice device = _read(file, false);
        if (device == null)
        {
            return null;
        }
        // _read only ever builds a Slide or a Plate, so any device that is not a Slide is reported
        // as a plate.
        return (device instanceof Slide) ? "Slide Holders" : "Plates";
    }

    private static IDevice _read(File file, boolean warn)
    {
        try
        {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            if (root.getTagName().equals("PlateList"))
            {
                // getElementsByTagName("*") lists all descendant elements in document order, so
                // item 0 is the first element inside PlateList and any further definitions are
                // ignored. An empty PlateList stays the root and is rejected below.
                NodeList children = root.getElementsByTagName("*");
                root = (children.getLength() > 0) ? (Element) children.item(0) : root;
            }
            AbstractDevice device;
            if (root.getTagName().equals("SlideHolder"))
            {
                device = new Slide(null);
            }
            else if (root.getTagName().equals("Plate"))
            {
                device = new Plate(null);
            }
            else
            {
                return null;
            }
            // Attributes are read into a freshly built device, so its starting values are the
            // constructor's; for example, a SlideHolder starts with Slide's Glass substrate.
            device.setAttributes(root);
            device.setFileConfiguration(file.getAbsolutePath());
            return device;
        }
        catch (Exception e)
        {
            // Parser, I/O and attribute errors all end here, so a bad file always yields null;
            // warn only decides whether the error is logged.
            if (warn)
            {
                Debug.warn("Cannot read the plate definition " + file, e);
            }
            return null;
        }
    }
}
