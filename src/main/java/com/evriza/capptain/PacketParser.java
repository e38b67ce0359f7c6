/*
 * Turns the XML at the pull parser's position into a request object, passing I/O and XML errors on
 * to the caller.
 */
package com.evriza.capptain;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public interface PacketParser {
    XmlRequest parse(XmlPullParser parser) throws IOException, XmlPullParserException;
}
