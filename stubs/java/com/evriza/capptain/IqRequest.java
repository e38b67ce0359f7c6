// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** The ping iq. */
public final class IqRequest extends XmlRequest {
    public String toXml() {
        return "<ping xmlns='urn:xmpp:ping'/>";
    }
}
