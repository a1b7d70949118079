/*
 * Parses an XML file once into a DOM tree and answers read-only queries that copy element
 * attributes into Properties maps, one map per element. Tag lookups search the whole document
 * through getElementsByTagName in document order and return the first match, the first match with
 * a given attribute value, or all matches. Path queries instead walk down from the root element
 * one level per segment. getPropertiesListByPath turns a string like "root/a/b:name=x" into three
 * parallel lists, and getPropertiesList(List, List, List) does the walk.
 */
package com.jaltevel.util.configuration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.oro.text.perl.Perl5Util;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds one parsed document for its whole life; nothing reassigns doc after the constructor, so a
 * changed file needs a new instance.
 */
public class XMLConfiguration {
    private DOMParser parser = null;
    private Document doc = null;
    /**
     * Used only to split path strings; the pattern "/\\//" is Perl syntax for a literal slash.
     */
    private Perl5Util perl = new Perl5Util();

    /**
     * configFile is passed to Xerces as a system identifier, so it may be a file path or a URI;
     * malformed XML raises SAXException and an unreadable source raises IOException.
     */
    public XMLConfiguration(String configFile) throws SAXException, IOException {
        parser = new DOMParser();
        // do not resolve external entities
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.parse(configFile);
        doc = parser.getDocument();
    }

    /**
     * Callers pass only element nodes reached by the traversal, whose attribute map is not null.
     */
    private Properties getAttsAsProps(Node node) {
        Properties props = new Properties();
        NamedNodeMap atts = node.getAttributes();
        for (int j = 0; j < atts.getLength(); j++) {
            props.setProperty(atts.item(j).getNodeName(), atts.item(j).getNodeValue());
        }

        return props;
    }

    /**
     * Returns the root element, or null for a null document.
     */
    private Node getFirstChildElement(Document doc) {
        if (doc == null) { return null; }

        Node node = doc.getFirstChild();
        // Text, comments and processing instructions before the root are skipped.
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }

        return node;
    }
    /**
     * Returns the first element child, or null when node is null or has no element children; this
     * is how the path walk steps down one level.
     */
    private Node getFirstChildElement(Node node) {
        if (node == null) { return null; }

        node = node.getFirstChild();
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }

        return node;
    }

    /**
     * node must not be null, since getNextSibling is called on it unguarded; returns null after
     * the last element sibling.
     */
    private Node getNextSiblingElement(Node node) {
        node = node.getNextSibling();
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }

        return node;
    }

    /**
     * Matches elements at any depth, so when several share the tag only the first in document
     * order is read; an absent tag throws instead of returning an empty map.
     */
    public Properties getProperties(String elementTagName) throws NonexistentElementException {
        Properties props = new Properties();

        NodeList elements = doc.getElementsByTagName(elementTagName);

        if (elements.getLength() == 0) {
            throw new NonexistentElementException(
                    "Element [" + elementTagName + "] not found within current document."
            );
        }

        NamedNodeMap atts = elements.item(0).getAttributes();
        for (int i = 0; i < atts.getLength(); i++) {
            props.put(atts.item(i).getNodeName(), atts.item(i).getNodeValue());
        }

        return props;
    }

    /**
     * Picks the first element in document order whose compAttr equals compValue exactly, skipping
     * elements without that attribute; for <pool name="a"/><pool name="b"/>, the arguments (pool,
     * name, b) stop the scan at index 1.
     */
    public Properties getProperties(String elementTagName, String compAttr, String compValue) throws NonexistentElementException {
        Properties props = new Properties();

        // Stays -1 when no element matches, which throws below.
        int node = -1;
        NodeList elements = doc.getElementsByTagName(elementTagName);

        if (elements.getLength() == 0) {
            throw new NonexistentElementException(
                    "Element [" + elementTagName + "] not found within current document."
            );
        }

        for (int i = 0; i < elements.getLength(); i++) {
            Node attr = elements.item(i).getAttributes().getNamedItem(compAttr);
            if (attr != null && attr.getNodeValue().equals(compValue)) {
                node = i;
                break;
            }
        }

        // Reached only when the tag exists but no attribute matched, so the message names the
        // filter as well.
        if (node == -1) {
            throw new NonexistentElementException(
                    "Element [" + elementTagName + "] with " + compAttr + "=" + compValue
                            + " not found within current document."
            );
        }

        NamedNodeMap atts = elements.item(node).getAttributes();
        for (int i = 0; i < atts.getLength(); i++) {
            props.put(atts.item(i).getNodeName(), atts.item(i).getNodeValue());
        }

        return props;
    }

    /**
     * Elements from unrelated branches land in one list, since the search ignores nesting.
     */
    public List getPropertiesList(String elementTagName) throws NonexistentElementException {
        List list = new ArrayList();
        Properties props = null;

        NodeList elements = doc.getElementsByTagName(elementTagName);

        if (elements.getLength() == 0) {
            throw new NonexistentElementException(
                    "Element [" + elementTagName + "] not found within current document."
            );
        }

        for (int i = 0; i < elements.getLength(); i++) {
            NamedNodeMap atts = elements.item(i).getAttributes();
            props = new Properties();
            for (int j = 0; j < atts.getLength(); j++) {
                props.put(atts.item(j).getNodeName(), atts.item(j).getNodeValue());
            }
            list.add(props);
        }

        return list;
    }

    // path segments are separated by '/', each optionally of the form "tag:attr=value"
    public List getPropertiesListByPath(String path) throws NonexistentElementException {
        // A segment of the form "tag:attr=value" filters on that attribute. A segment with no
        // colon or several colons is taken whole as the tag name. A comparison that does not split
        // into two parts on '=' gets empty strings, meaning no filter. For "root/a/b:name=x" the
        // lists become [root, a, b], ["", "", name] and ["", "", x].
        List nodes = new ArrayList();

        // The first segment must name the root element, because the walk begins by comparing the
        // root itself.
        perl.split(nodes, "/\\//", path);

        int size = nodes.size();
        List tagTree = new ArrayList(size);
        List compAttr = new ArrayList(size);
        List compValue = new ArrayList(size);

        for (int i = 0; i < size; i++) {
            String node = (String) nodes.get(i);

            if (node == null) { throw new NullPointerException(node + " in " + tagTree.toString());}

            List parts = new ArrayList(2);
            perl.split(parts, "/\\:/", node);

            if (parts.size() != 2) {
                tagTree.add(node);
                compAttr.add("");
                compValue.add("");
            } else {
                String comp = (String) parts.get(1);
                String tag = (String) parts.get(0);
                tagTree.add(tag);

                parts.clear();
                perl.split(parts, "/=/", comp);
                if (parts.size() != 2) {
                    compAttr.add("");
                    compValue.add("");
                } else {
                    String name = (String) parts.get(0);
                    String value = (String) parts.get(1);
                    compAttr.add(name);
                    compValue.add(value);
                }
            }
        }

        return getPropertiesList(tagTree, compAttr, compValue);
    }

    /**
     * At every level but the last, the first matching sibling is entered through its first element
     * child; at the last level, all matching siblings are collected. compAttr and compValue are
     * read in step with tagTree and need at least as many entries. A level with no match leaves
     * currentNode null, so the remaining loops do nothing and a wrong path yields an empty list
     * rather than an exception.
     */
    public List getPropertiesList(List tagTree, List compAttr, List compValue) throws NonexistentElementException {
        List list = new ArrayList();
        boolean lastTag = false;
        String tag = null;
        String cmp = null;
        String val = null;
        int tagSize = tagTree.size();

        Node currentNode = getFirstChildElement(doc);

        for (int tagNum = 0; tagNum < tagSize; tagNum++) {
            tag = tagTree.get(tagNum).toString();
            cmp = compAttr.get(tagNum).toString();
            val = compValue.get(tagNum).toString();

            // Only the last level collects results; earlier levels just choose where to descend.
            if (tagNum == tagSize - 1) { lastTag = true; }

            if ("".equals(cmp)) {
                while (currentNode != null) {
                    if (currentNode.getNodeName().equals(tag)) {
                        if (!lastTag) {
                            currentNode = getFirstChildElement(currentNode);
                            // The break skips the sibling advance below, so the next level's scan
                            // starts at the child just reached rather than past it.
                            break;
                        } else {
                            Properties props = getAttsAsProps(currentNode);
                            list.add(props);
                        }
                    }

                    currentNode = getNextSiblingElement(currentNode);
                }
            } else {
                // Labelled so that a match found inside the attribute loop also ends the sibling
                // scan.
                by_comp:
                while (currentNode != null) {
                    if (currentNode.getNodeName().equals(tag)) {
                        NamedNodeMap atts = currentNode.getAttributes();
                        if (atts != null) {
                            for (int j = 0; j < atts.getLength(); j++) {
                                String name = atts.item(j).getNodeName();
                                String value = atts.item(j).getNodeValue();
                                if (name.equals(cmp) && value.equals(val)) {
                                    if (!lastTag) {
                                        currentNode = getFirstChildElement(currentNode);
                                        break by_comp;
                                    } else {
                                        Properties props = getAttsAsProps(currentNode);
                                        list.add(props);
                                    }
                                }
                            }
                        }
                    }
                    currentNode = getNextSiblingElement(currentNode);
                }
            }
        }

        return list;
    }


    /**
     * Parses the first argument's file or a fixed default, exits with status 1 if parsing fails,
     * then prints one unfiltered and one name-filtered path query.
     */
    public static void main(String[] args) {
        XMLConfiguration xc = null;
        try {
            xc = new XMLConfiguration(args.length > 0 ? args[0] : "C:/!dev/ice/properties/ICE.xml");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (SAXException se) {
            se.printStackTrace();
        }
        if (xc == null) { System.exit(1); }

        String path = "ICE/development/threads/threadpool";
        List pools = xc.getPropertiesListByPath(path);

        path = "ICE/development/threads/threadpool:name=EWO_PRIORITY_IN";
        List pool = xc.getPropertiesListByPath(path);

        System.out.println("pools: " + pools);
        System.out.println("size: " + pools.size());
        System.out.println("\t[0]: " + pools.get(0));
        System.out.println("\t[1]: " + pools.get(1));
        System.out.println("pool: " + pool);
        System.out.println("size: " + pool.size());
        System.out.println("\t[0]" + pool.get(0));

    }

    /**
     * Prints a node's name, then a label for its DOM node type; a null node prints nothing.
     */
    private void printNodeInfo(Node currentNode) {
        if (currentNode == null) {
            return;
        }
        System.out.println(currentNode.getNodeName());

        switch (currentNode.getNodeType()) {
            case Node.ATTRIBUTE_NODE: {
                System.out.println("Node.ATTRIBUTE_NODE");
                break;
            }
            case Node.CDATA_SECTION_NODE: {
                System.out.println("Node.CDATA_SECTION_NODE");
                break;
            }
            case Node.COMMENT_NODE: {
                System.out.println("Node.COMMENT_NODE");
                break;
            }
            case Node.DOCUMENT_FRAGMENT_NODE: {
                System.out.println("Node.DOCUMENT_FRAGMENT_NODE");
                break;
            }
            case Node.DOCUMENT_NODE: {
                System.out.println("Node.DOCUMENT_NODE");
                break;
            }
            case Node.DOCUMENT_TYPE_NODE: {
                System.out.println("Node.DOCUMENT_TYPE_NODE");
                break;
            }
            case Node.ELEMENT_NODE: {
                System.out.println("Node.ELEMENT_NODE");
                break;
            }
            case Node.ENTITY_REFERENCE_NODE: {
                System.out.println("Node.ENTITY_REFERENCE_NODE");
                break;
            }
            case Node.NOTATION_NODE: {
                System.out.println("Node.NOTATION_NODE");
                break;
            }
            case Node.PROCESSING_INSTRUCTION_NODE: {
                System.out.println("Node.PROCESSING_INSTRUCTION_NODE");
                break;
            }
            case Node.TEXT_NODE: {
                System.out.println("Node.TEXT_NODE");
                break;
            }
        }
    }
}
