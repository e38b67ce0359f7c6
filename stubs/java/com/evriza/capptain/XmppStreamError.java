// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** A stream error sent by the server, by its code (the condition element's name). */
public final class XmppStreamError {
    private final String code;

    public XmppStreamError(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
