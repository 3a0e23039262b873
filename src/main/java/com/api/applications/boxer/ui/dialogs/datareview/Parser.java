package com.api.applications.boxer.ui.dialogs.datareview;

import com.api.framework.util.Debug;

import java.io.File;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Shows an XML file, such as an image-stack file, as a tree: one node per element, named by its
 * tag and its name or file name, with one child per attribute ("name: value") before the child
 * elements. A "guid" attribute becomes a GUIDNode.
 */
public class Parser
{
    private static final String GUID_ATTRIBUTE = "guid";

    /**
     * Creates a parser.
     */
    public Parser()
    {
    }

    /**
     * Reads the file and gives the tree a new model of it; the root is named by the file. A file
     * that cannot be read gives a root that says so.
     */
    public void parse(File file, JTree tree)
    {
        DefaultMutableTreeNode root;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element element = factory.newDocumentBuilder().parse(file).getDocumentElement();
            root = _node(element);
            root.setUserObject(file.getName());
        }
        catch (Exception e)
        {
            Debug.warn(this, "parse() - cannot read " + file, e);
            root = new DefaultMutableTreeNode(file.getName() + " cannot be read: " + e.getMessage());
        }
        tree.setModel(new DefaultTreeModel(root));
    }

    /**
     * @return the node of an element with its attributes, text and child elements
     */
    private DefaultMutableTreeNode _node(Element element)
    {
        String title = element.getTagName();
        if (element.hasAttribute("name"))
        {
            title += " " + element.getAttribute("name");
        }
        else if (element.hasAttribute("filename"))
        {
            title += " " + element.getAttribute("filename");
        }
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(title);

        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            Node attribute = attributes.item(i);
            if (attribute.getNodeName().equals(GUID_ATTRIBUTE))
            {
                node.add(new GUIDNode(attribute.getNodeValue()));
            }
            else
            {
                node.add(new DefaultMutableTreeNode(attribute.getNodeName() + ": " + attribute.getNodeValue()));
            }
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element)
            {
                node.add(_node((Element) child));
            }
            else if ((child.getNodeType() == Node.TEXT_NODE) && !child.getNodeValue().isBlank())
            {
                node.add(new DefaultMutableTreeNode(child.getNodeValue().trim()));
            }
        }
        return node;
    }
}
