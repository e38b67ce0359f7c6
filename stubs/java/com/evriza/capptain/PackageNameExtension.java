// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

import android.os.Bundle;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An analytics element (startSession, activity, event, ...) of a package: its attributes (the
 * package in "packageName"), its text, its content and its params, written as
 * {@code <name xmlns='urn:evriza:ermin:0' a='v'>text<content>..</content><params>{json}</params></name>}.
 */
public final class PackageNameExtension implements XmppExtension {
    private final String name;
    private final Map attributes = new LinkedHashMap();
    private String text;
    private String content;
    private String params;

    public PackageNameExtension(String name) {
        this.name = name;
    }

    /** Sets an attribute; a null value leaves it out. */
    public void setAttribute(String key, String value) {
        if (value == null)
            attributes.remove(key);
        else
            attributes.put(key, value);
    }

    public String getAttribute(String key) {
        return (String) attributes.get(key);
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    /** The params as a JSON object; null leaves them out. */
    public void setParams(Bundle params) {
        this.params = params == null ? null : BundleSerializer.serialize(params);
    }

    public String getPackageName() {
        return getAttribute("packageName");
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return Packet.NS;
    }

    /** The text, else the content. */
    public String getValue() {
        return text != null ? text : content;
    }

    public String getXml() {
        StringBuilder sb = new StringBuilder("<").append(name).append(" xmlns='").append(Packet.NS).append("'");
        for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            sb.append(Packet.attr((String) e.getKey(), (String) e.getValue()));
        }
        if (text == null && content == null && params == null)
            return sb.append("/>").toString();
        sb.append('>');
        if (text != null)
            sb.append(XmlEscaper.escape(text));
        if (content != null)
            sb.append("<content>").append(XmlEscaper.escape(content)).append("</content>");
        if (params != null)
            sb.append("<params>").append(XmlEscaper.escape(params)).append("</params>");
        return sb.append("</").append(name).append('>').toString();
    }

    /** Reads the element the parser stands on, up to its end tag. */
    static PackageNameExtension parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        PackageNameExtension ext = new PackageNameExtension(parser.getName());
        for (int i = 0; i < parser.getAttributeCount(); i++)
            ext.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
        int depth = parser.getDepth();
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() == XmlPullParser.TEXT && parser.getDepth() == depth)
                text.append(parser.getText());
            else if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
                String child = parser.getName();
                String value = parser.nextText();
                if ("content".equals(child))
                    ext.content = value;
                else if ("params".equals(child))
                    ext.params = value;
            }
        }
        if (text.length() > 0)
            ext.text = text.toString();
        return ext;
    }
}
