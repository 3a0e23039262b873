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

/**
 * The plate and slide-holder definitions: one .xplt file each, in the factory and the user
 * plate-definition folders. A Plate element gives name, bottomThickness, opticalBottomThickness,
 * rows, columns, wellOriginX, wellOriginY, wellSpacingX and wellSpacingY; a SlideHolder element
 * gives name, bottomThickness, opticalBottomThickness, slides, firstCenterX, firstCenterY and
 * slideSpacingX; all in micrometres.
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
        return new ArrayList<>(devices.values());
    }

    /**
     * @return the device of the given name, or null.
     */
    public static IDevice findDevice(String name)
    {
        for (IDevice device : getDevices())
        {
            if (device.getName().equals(name))
            {
                return device;
            }
        }
        return null;
    }

    private static IDevice _read(File file)
    {
        try
        {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            String name = root.getAttribute("name");
            IDevice device;
            if (root.getTagName().equals("SlideHolder"))
            {
                device = new Slide(name, _um(root, "bottomThickness"), _um(root, "opticalBottomThickness"), Integer.parseInt(root.getAttribute("slides")), _um(root, "firstCenterX"), _um(root, "firstCenterY"),
                    _um(root, "slideSpacingX"));
            }
            else
            {
                device = new Plate(name, _um(root, "bottomThickness"), _um(root, "opticalBottomThickness"), Integer.parseInt(root.getAttribute("rows")), Integer.parseInt(root.getAttribute("columns")),
                    _um(root, "wellOriginX"), _um(root, "wellOriginY"), _um(root, "wellSpacingX"), _um(root, "wellSpacingY"));
            }
            if (root.hasAttribute("bottomHeight"))
            {
                device.setBottom(_um(root, "bottomHeight"), root.hasAttribute("refractiveIndex") ? _um(root, "refractiveIndex") : device.getRefractiveIndex());
            }
            return device;
        }
        catch (Exception e)
        {
            Debug.warn("Cannot read the plate definition " + file, e);
            return null;
        }
    }

    private static double _um(Element element, String attribute)
    {
        return Double.parseDouble(element.getAttribute(attribute));
    }
}
