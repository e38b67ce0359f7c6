// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

import java.io.IOException;

/** The stanza stream failed: a stream error, an error condition, or an I/O cause. */
public final class XmppStreamException extends IOException {
    private final XmppErrorCondition condition;
    private final XmppStreamError streamError;

    public XmppStreamException(String message, XmppErrorCondition condition, XmppStreamError streamError,
            Throwable cause) {
        super(message, cause);
        this.condition = condition;
        this.streamError = streamError;
    }

    public XmppErrorCondition getErrorCondition() {
        return condition;
    }

    public XmppStreamError getStreamError() {
        return streamError;
    }
}
