/*
 * Reads settings from a DOM tree. The typed getters look up a direct child by exact name, take its
 * first text node and parse it, returning the caller's default when the child or a parsable value
 * is missing. getDocumentBuilder makes a new builder on each call from one factory, created on
 * first use and kept in a static field.
 */
package renlador.util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtils {

    /**
     * Created on the first getDocumentBuilder call and reused for every later builder.
     */
    private static DocumentBuilderFactory factory = null;

    public static DocumentBuilder getDocumentBuilder() {
        if (factory == null) {
            factory = DocumentBuilderFactory.newInstance();
            // external entities are never resolved while parsing
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException pce) {
                // If the parser rejects a feature, the trace is printed and the factory keeps its
                // default setting for that feature.
                pce.printStackTrace();
            }
        }

        DocumentBuilder builder = null;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException pce) {
            // The method then returns null, so callers need a null check.
            pce.printStackTrace();
        }
        return builder;
    }

    public static String getString(Node node, String name, String def) {
        // A child that exists but has no text node yields an empty string, not def.
        Node child = getChild(node, name);
        if (child != null) {
            return getText(child);
        } else {
            return def;
        }
    }

    public static boolean getBoolean(Node node, String name, boolean def) {
        Node child = getChild(node, name);
        if (child != null) {
            String temp = getText(child);
            // The default decides which word counts. With def true only false, in any case, gives
            // false; with def false only true gives true. Text such as yes therefore returns def
            // either way.
            if (def) {
                if (temp.equalsIgnoreCase("false"))
                    return false;
                else
                    return true;
            } else {
                if (temp.equalsIgnoreCase("true"))
                    return true;
                else
                    return false;
            }
        } else {
            return def;
        }
    }

    public static int getInt(Node node, String name, int def) {
        Node child = getChild(node, name);
        if (child != null) {
            String temp = getText(child);
            try {
                // Integer.parseInt does not trim, so text with surrounding spaces or a decimal
                // point falls back to def.
                return Integer.parseInt(temp);
            } catch (Exception e) {
            }
        }

        return def;
    }

    public static float getFloat(Node node, String name, float def) {
        Node child = getChild(node, name);
        if (child != null) {
            String temp = getText(child);
            try {
                // Float.parseFloat trims surrounding whitespace, so a padded number still parses
                // here, unlike in getInt.
                return Float.parseFloat(temp);
            } catch (Exception e) {
            }
        }

        return def;
    }

    public static String getAttribute(Node node, String name, String def) {
        // getAttributes() returns null for nodes that are not elements, so node must be an
        // element.
        Node attr = node.getAttributes().getNamedItem(name);
        if (attr != null)
            return attr.getNodeValue();
        else
            return def;
    }

    public static Node getChild(Node parent, String name) {
        // Searches only direct children, by exact, case-sensitive node name; the first match wins
        // and null means no match.
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            if (child.getNodeName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    public static String getText(Node node) {
        // Returns only the first direct text node, so CDATA sections, named #cdata-section, are
        // skipped. For text split by a comment, only the part before the comment is returned, and
        // a node with no text node gives an empty string.
        NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            if (child.getNodeName().equals("#text")) {
                return child.getNodeValue();
            }
        }
        return "";
    }
}
