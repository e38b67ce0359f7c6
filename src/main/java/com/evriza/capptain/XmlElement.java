/*
 * Captures one XML element from a pull parser as its name, its namespace and a re-serialized
 * string of the element with its content. Parsing starts at a start tag, which is either the first
 * tag of a given string or the parser's current position. It walks events until the matching end
 * tag, rebuilding tags, attributes and escaped text along the way.
 */
package com.evriza.capptain;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlElement implements XmlNode {
	private String name;
	private String namespace;
	private String xml;
	
	public XmlElement(final String xml) throws IOException, XmlPullParserException {
		final XmlPullParser parser = XmlParserFactory.getInstance().newPullParser();
		parser.setInput(new StringReader(xml));
		parser.nextTag();
		parseElement(parser);
	}
	
	public XmlElement(final XmlPullParser parser) throws IOException, XmlPullParserException {
		parseElement(parser);
	}

	private void parseElement(final XmlPullParser parser) throws IOException, XmlPullParserException {
		name = parser.getName();
		namespace = parser.getNamespace();
		// Tracks the namespace of each open tag so that a child repeats an xmlns declaration only
		// when its namespace differs from its parent's.
		LinkedList<String> namespaceStack = new LinkedList<String>();
		StringBuilder xmlBuilder = new StringBuilder();
		while (true) {
			switch (parser.getEventType()) {
			case XmlPullParser.START_TAG:
				xmlBuilder.append("<").append(parser.getName());
				if (namespaceStack.isEmpty() ||
						!parser.getNamespace().equals(namespaceStack.getFirst())) {
					xmlBuilder.append(" xmlns='").append(parser.getNamespace()).append("'");
				}
				for (int i = 0; i < parser.getAttributeCount(); ++i) {
					xmlBuilder.append(" ").append(parser.getAttributeName(i)).append("=\"");
					xmlBuilder.append(XmlEscaper.escape(parser.getAttributeValue(i))).append("\"");
				}
				xmlBuilder.append(">");
				namespaceStack.addFirst(parser.getNamespace());
				break;
			case XmlPullParser.TEXT:
				xmlBuilder.append(XmlEscaper.escape(parser.getText()));
				break;
			case XmlPullParser.END_TAG:
				namespaceStack.removeFirst();
				xmlBuilder.append("</").append(parser.getName()).append(">");
				// Returns at the first end tag that matches the recorded name and namespace,
				// leaving the parser positioned on that tag.
				if (parser.getName().equals(name) && parser.getNamespace().equals(namespace)) {
					xml = xmlBuilder.toString();
					return;
				}
				break;
			}
			// If the document ends before a match, the loop stops and xml stays null.
			if (parser.next() == XmlPullParser.END_DOCUMENT)
				break;
		}
	}
	
	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final String getNamespace() {
		return namespace;
	}

	@Override
	public final String getXml() {
		return xml;
	}

}
