/*
 * Builds a DOM document through a cursor, m_Open, that starts at the document node. element
 * appends a child and moves the cursor into it, attribute sets a value on the cursor, and end
 * moves the cursor back to the parent. Each element call must be paired with an end. attribute
 * casts the cursor to Element, so calling it while only the document is open throws
 * ClassCastException. write serializes the whole tree to a file.
 */
package com.api.applications.boxer.data.xml;

import com.api.applications.boxer.config.devicemanager.AbstractDevice;
import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.config.devicemanager.Slide;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds an XML document element by element, each call returning the writer: element opens a
 * child of the open element, attribute sets one on it, end closes it; write saves the document.
 */
public class XmlWriter
{
    private final Document m_Document;
    /**
     * Where new elements and attributes go; it is the document itself while no element is open.
     */
    private Node m_Open;

    public XmlWriter()
    {
        try
        {
            m_Document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch (ParserConfigurationException e)
        {
            throw new IllegalStateException(e);
        }
        // Starting at the document makes the first element the root. A DOM document accepts only
        // one element child, so a second top-level element is refused by appendChild.
        m_Open = m_Document;
    }

    /**
     * Opens a new element inside the open one.
     */
    public XmlWriter element(String name)
    {
        // appendChild returns the appended node, which moves the cursor into the new element.
        m_Open = m_Open.appendChild(m_Document.createElement(name));
        return this;
    }

    /**
     * Sets an attribute of the open element.
     */
    public XmlWriter attribute(String name, String value)
    {
        ((Element) m_Open).setAttribute(name, value);
        return this;
    }

    /**
     * Adds the device's definition, a Plate or SlideHolder element, inside the open element.
     * @param withFile whether the element also names the device's definition file.
     */
    public XmlWriter elementPlate(IDevice device, boolean withFile)
    {
        // A Slide gets a SlideHolder element and any other device a Plate element. The end() at
        // the close of this method returns the cursor to where it was.
        element((device instanceof Slide) ? "SlideHolder" : "Plate");
        // A device that is not an AbstractDevice fails this cast with ClassCastException;
        // attributes are added in the map's iteration order.
        for (Map.Entry<String, String> attribute : ((AbstractDevice) device).getAttributes().entrySet())
        {
            attribute(attribute.getKey(), attribute.getValue());
        }
        // Added only when requested and known; setAttribute replaces a same-named value, so this
        // "file" overrides any "file" taken from the map.
        if (withFile && device.getFileConfiguration() != null)
        {
            attribute("file", device.getFileConfiguration());
        }
        return end();
    }

    /**
     * Closes the open element.
     */
    public XmlWriter end()
    {
        // Ending at the document node sets the cursor to null, since a document has no parent.
        m_Open = m_Open.getParentNode();
        return this;
    }

    /**
     * Saves the document, indented, in UTF-8.
     */
    public void write(File file) throws IOException
    {
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // Writes the whole tree wherever the cursor is; elements still open are already part
            // of the tree.
            transformer.transform(new DOMSource(m_Document), new StreamResult(file));
        }
        catch (TransformerException e)
        {
            // Transformer failures become IOException, so callers handle a single exception type.
            throw new IOException("Cannot write " + file, e);
        }
    }
}
