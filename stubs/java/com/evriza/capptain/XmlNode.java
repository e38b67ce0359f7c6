// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** An XML element: its name, namespace and its XML text. */
public interface XmlNode {
    String getName();

    String getNamespace();

    String getXml();
}
