package com.api.applications.boxer.config.devicemanager;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.framework.util.Debug;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * The plate and slide-holder definitions: one .xplt file each, a Plate or SlideHolder element
 * with a name, in the factory and the user plate-definition folders.
 */
public class PlateConfig
{
    public static final String FILE_EXTENSION = ".xplt";

    /**
     * @return the device of the given name, the user's definition before the factory's, or null.
     */
    public static IDevice findDevice(String name)
    {
        Map<String, IDevice> devices = new LinkedHashMap<>();
        PreferenceConfigInfo preferences = PreferenceConfigInfo.getSharedInstance();
        for (String folder : new String[] { preferences.getApplicationPlateDefinitionDir(), preferences.getUserPlateDefinitionDir() })
        {
            File[] files = new File(folder).listFiles((dir, file) -> file.endsWith(FILE_EXTENSION));
            for (File file : (files != null) ? files : new File[0])
            {
                IDevice device = _read(file);
                if (device != null)
                {
                    devices.put(device.getName(), device);
                }
            }
        }
        return devices.get(name);
    }

    private static IDevice _read(File file)
    {
        try
        {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            String name = root.getAttribute("name");
            return root.getTagName().equals("SlideHolder") ? new Slide(name) : new Plate(name);
        }
        catch (Exception e)
        {
            Debug.warn("Cannot read the plate definition " + file, e);
            return null;
        }
    }
}
