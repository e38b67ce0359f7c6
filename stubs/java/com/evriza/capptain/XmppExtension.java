// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** An element carried inside a stanza; its value is what the intents hand on. */
public interface XmppExtension extends XmlNode {
    String getValue();
}
