// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** A stanza: id, addresses and the extensions it carries; toStanza writes it. */
public abstract class Packet {
    /** The namespace of the analytics elements. */
    static final String NS = "urn:evriza:ermin:0";

    private String id;
    private String to;
    private String from;
    private final List extensions = new ArrayList();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /** Adds an element to carry; a plain element's value is its XML. */
    public void addExtension(final XmlNode node) {
        if (node instanceof XmppExtension)
            extensions.add(node);
        else
            extensions.add(new XmppExtension() {
                public String getName() {
                    return node.getName();
                }

                public String getNamespace() {
                    return node.getNamespace();
                }

                public String getXml() {
                    return node.getXml();
                }

                public String getValue() {
                    return node.getXml();
                }
            });
    }

    /** The first extension of that name and namespace, or null. */
    public XmppExtension getExtension(String name, String namespace) {
        for (Iterator it = extensions.iterator(); it.hasNext();) {
            XmppExtension ext = (XmppExtension) it.next();
            if (name.equals(ext.getName()) && namespace.equals(ext.getNamespace()))
                return ext;
        }
        return null;
    }

    public void removeExtension(XmppExtension extension) {
        extensions.remove(extension);
    }

    public Collection getExtensions() {
        return new ArrayList(extensions);
    }

    /** The extensions' XML, in order. */
    String extensionsXml() {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = extensions.iterator(); it.hasNext();)
            sb.append(((XmppExtension) it.next()).getXml());
        return sb.toString();
    }

    /** " name='value'" when the value is set, else nothing. */
    static String attr(String name, String value) {
        return value == null ? "" : " " + name + "='" + XmlEscaper.escape(value) + "'";
    }

    /** The whole stanza as sent on the stream. */
    public abstract String toStanza();
}
