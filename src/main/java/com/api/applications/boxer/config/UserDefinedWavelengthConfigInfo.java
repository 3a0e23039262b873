package com.api.applications.boxer.config;

import com.api.framework.util.Debug;
import com.api.icsconnector.data.UserDefinedWavelength;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The wavelengths of the wavelength manager: those the application defines and those the user
 * added. Each file holds wavelength elements with the attributes name, excitation and emission.
 */
public class UserDefinedWavelengthConfigInfo
{
    private List<UserDefinedWavelength> m_Wavelengths = new ArrayList<>();

    public void clearUserDefinedWavelengthList()
    {
        m_Wavelengths.clear();
    }

    /**
     * Adds the wavelengths of the application's wavelength manager file.
     */
    public void loadApplicationDefinedWavelengths()
    {
        _load(PreferenceConfigInfo.getSharedInstance().getApplicationWavelengthManagerFilePath());
    }

    /**
     * Adds the wavelengths of the user's wavelength manager file.
     */
    public void loadUserDefinedWavelengths()
    {
        _load(PreferenceConfigInfo.getSharedInstance().getUserWavelengthManagerFilePath());
    }

    /**
     * @return the wavelength of the given name, the user's before the application's, or null.
     */
    public UserDefinedWavelength getUserDefinedWavelengthByName(String name)
    {
        UserDefinedWavelength found = null;
        for (UserDefinedWavelength wavelength : m_Wavelengths)
        {
            if (wavelength.getName().equals(name))
            {
                found = wavelength;
            }
        }
        return found;
    }

    private void _load(String path)
    {
        File file = new File(path);
        if (!file.isFile())
        {
            return;
        }
        try
        {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("wavelength");
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Element element = (Element) nodes.item(i);
                m_Wavelengths.add(new UserDefinedWavelength(element.getAttribute("name"), element.getAttribute("excitation"),
                    element.getAttribute("emission")));
            }
        }
        catch (Exception e)
        {
            Debug.warn(this, "Cannot read the wavelengths of " + path, e);
        }
    }
}
