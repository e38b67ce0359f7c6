// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** A named error condition the server gave (e.g. a SASL failure's "not-authorized"). */
public final class XmppErrorCondition {
    private final String name;

    public XmppErrorCondition(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
