/*
 * Builds an AppInfo extension from the appid and packageName attributes of the parser's current
 * element, reading only attributes and not moving the parser.
 */
package com.evriza.capptain;

import org.xmlpull.v1.XmlPullParser;

public final class AppInfoParser implements XmppExtensionParser {
    public AppInfoParser() {}

    @Override
    public XmppExtension parse(XmlPullParser parser) {
        return new AppInfo(parser.getAttributeValue(null, "appid"), parser
                .getAttributeValue(null, "packageName"));
    }
}
