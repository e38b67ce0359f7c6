// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

import org.xmlpull.v1.XmlPullParser;

/** Reads an extension from the parser standing on its start tag. */
public interface XmppExtensionParser {
    XmppExtension parse(XmlPullParser parser);
}
