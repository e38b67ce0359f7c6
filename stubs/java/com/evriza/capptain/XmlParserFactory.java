// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** Gives the namespace-aware pull parser factory the XML pieces read with. */
public final class XmlParserFactory {
    private static XmlPullParserFactory instance;

    private XmlParserFactory() {
    }

    public static synchronized XmlPullParserFactory getInstance() throws XmlPullParserException {
        if (instance == null) {
            instance = XmlPullParserFactory.newInstance();
            instance.setNamespaceAware(true);
        }
        return instance;
    }
}
