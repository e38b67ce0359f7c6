// Small working replacement of the embedded analytics SDK's reach XML reader.
package com.evriza.capptain.android.sdk.reach;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the elements of the reach namespace (from a namespace aware DOM) that reach contents use.
 */
final class ReachXml {

    static final String NS = "urn:evriza:ermin:reach:0";

    private ReachXml() {
    }

    /** An attribute of the element, null when it has none. */
    static String getAttribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * The first child element of the reach namespace with the given local name whose "type"
     * attribute is the given type; an element without a type matches any type, and a null type
     * matches any element. Null when there is none.
     */
    static Element getElement(Element parent, String name, String type) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && NS.equals(n.getNamespaceURI())
                    && name.equals(n.getLocalName())) {
                Element e = (Element) n;
                if (type == null || !e.hasAttribute("type") || type.equals(e.getAttribute("type")))
                    return e;
            }
        }
        return null;
    }

    /** The text of the element getElement finds, null when there is none. */
    static String getText(Element parent, String name, String type) {
        Element e = getElement(parent, name, type);
        return e == null ? null : e.getTextContent();
    }

    /** A boolean attribute of the element ("true" or "false"), the default when it is absent. */
    static boolean getBoolean(Element element, String name, boolean defaultValue) {
        String value = getAttribute(element, name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /** The "name" attribute of an element node, null when it has none. */
    static String getName(Node node) {
        return getAttribute((Element) node, "name");
    }
}
